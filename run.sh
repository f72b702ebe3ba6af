#!/bin/bash
# Starts the lookup service, the finder or the example client from the build in target/.
# Build first with: mvn package
cd "$(dirname "$0")"
LIB=target/lib
JINI=$LIB/jsk-platform.jar:$LIB/jsk-lib.jar:$LIB/reggie-dl.jar
FLAGS="-Xbootclasspath/a:target/stubs -Djava.security.policy=config/policy.all"

case "$1" in
    lookup)
        exec java $FLAGS --add-exports java.base/sun.security.provider=ALL-UNNAMED \
            -cp $LIB/start.jar:$JINI com.sun.jini.start.ServiceStarter config/start-reggie.config ;;
    finder)
        exec java $FLAGS -Djava.rmi.server.codebase=file:$PWD/target/classes/ \
            -Dlookup.host="${2:-localhost}" -cp target/classes:$JINI services.Server ;;
    client)
        exec java $FLAGS -cp target/classes:$JINI client.FinderClient "${@:2}" ;;
    *)
        echo "usage: $0 lookup | finder [HOST] | client HOST [LOCATOR MINUTES]" >&2
        exit 2 ;;
esac
