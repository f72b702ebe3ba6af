/*
 * Stand-in for the RMI activation class that Java 17 removed. Apache River 2.2.3 still names it
 * as a class literal, so it only has to exist. Appended with -Xbootclasspath/a.
 */
package java.rmi.activation;

/**
 * Empty here; the JDK class had an Activator constructor and activate().
 */
public class ActivationID
{
}
