/*
 * Stand-in for the RMI activation interface that Java 17 removed. Apache River's ServiceStarter
 * still names it. Appended with -Xbootclasspath/a.
 */
package java.rmi.activation;

/**
 * Declares nothing, unlike the JDK interface with its methods and SYSTEM_PORT.
 */
public interface ActivationSystem
{
}
