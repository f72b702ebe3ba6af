package servicefinder;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;

/**
 * Lookup-service view shared by the local finder and its remote proxy. Every method may throw
 * RemoteException when it is called through RMI.
 */
public interface ServiceFinder
{
    /**
      * Add a lookup locator, specified by locatorURL
      */

    public void addLocator(String locatorURL, long timeout)
      throws java.rmi.RemoteException;

    /**
     * Get the locators which are in use
     */

    public LookupLocator[] getLocators()
      throws java.rmi.RemoteException;

    /**
     * Get all the services for this finder.
     */

    public ServiceItem[] getServices()
      throws java.rmi.RemoteException;

    /**
     * Get all the services for a particular locator
     */

    public ServiceItem[] getServices(String locatorURL)
      throws java.rmi.RemoteException;

    /**
     * Returns the registrars currently found through the finder's locators.
     */
    public ServiceRegistrar[] getRegistrars()
      throws java.rmi.RemoteException;

    /**
     * Returns null when no registrar's locator host equals host.
     */
    public ServiceRegistrar getRegistrar(String host)
      throws java.rmi.RemoteException;
}
