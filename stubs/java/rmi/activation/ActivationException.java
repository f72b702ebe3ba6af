/*
 * Stand-in for the RMI activation exception that Java 17 removed. Apache River's ServiceStarter
 * still names it. Appended with -Xbootclasspath/a.
 */
package java.rmi.activation;

public class ActivationException extends Exception
{
    /**
     * Only this constructor here; the JDK class also had no-argument and message-only ones.
     */
    public ActivationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
