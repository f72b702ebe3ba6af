package services;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

import servicefinder.RemoteServiceFinder;

/**
 * Starts the real lookup service once for the tests, with "run.sh lookup", and stops it when the
 * test JVM ends. The tests run in target/, so JiniFinder.id is written there.
 */

class LookupService
{
    static Process process;

    /**
     * Synchronized so tests calling this at once start only one lookup process.
     */
    static synchronized ServiceRegistrar registrar() throws Exception
    {
        if (process == null)
        {
            // A new lookup service knows no ID that an earlier run stored
            new File("JiniFinder.id").delete();
            File log = new File("lookup.log");
            log.delete();
            // The script is one level up because the tests run in target/.
            process = new ProcessBuilder("bash", "../run.sh", "lookup")
                .redirectErrorStream(true).redirectOutput(log).start();
            // Kills the lookup service when the test JVM ends, even if a test fails.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // The exists() check keeps readAllBytes from throwing before the process creates the
            // log.
            await(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("started Reggie"));
        }
        return new LookupLocator("jini://localhost").getRegistrar();
    }

    static ServiceMatches finders() throws Exception
    {
        ServiceTemplate template = new ServiceTemplate(null, new Class[] { RemoteServiceFinder.class }, null);
        return registrar().lookup(template, Integer.MAX_VALUE);
    }

    /**
     * Waits up to 30 seconds for an asynchronous discovery or event to show.
     */
    static void await(Callable<Boolean> condition) throws Exception
    {
        // 300 tries of 100 ms make the 30 seconds; the final call lets a condition met during the
        // last sleep still pass.
        for (int n = 0; n < 300 && !condition.call(); n++)
            Thread.sleep(100);
        if (!condition.call())
            throw new AssertionError("timed out");
    }
}
