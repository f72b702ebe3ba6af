package services;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.event.EventRegistration;
import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;
import net.jini.core.lease.Lease;
import net.jini.core.lease.UnknownLeaseException;
import net.jini.core.lookup.ServiceEvent;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.DiscoveryListener;
import net.jini.discovery.LookupLocatorDiscovery;
import net.jini.lease.LeaseRenewalManager;

import servicefinder.RemoteServiceFinder;

/**
 * This class is a specialized Jini Service that can find other Jini services
 * available on the network.  The finder obtains a RemoteEvent when a service
 * in one of the lookup services it has access to is changed or goes away.
 * It provides access to the locators with which it is associated, the
 * lookup services to which they are bound, and the services to which those
 * lookup services, in turn, point.
 */

public class ServiceFinderImpl extends UnicastRemoteObject implements
    RemoteServiceFinder, DiscoveryListener, RemoteEventListener
{
    // The LUDM used by this implementation

    protected LookupLocatorDiscovery discovery;

    // A record of the services per registrar (keyed by address)

    protected HashMap serviceMap = new HashMap();

    // A record of the leases per registrar (keyed by address)

    protected HashMap leaseMap = new HashMap();

    // A record of canonical names mapped to original names

    protected HashMap aliasMap = new HashMap();

    // A manager for the leases

    protected static LeaseRenewalManager leaseManager = new LeaseRenewalManager();

    // Indication of the transitions to be notifed on

    protected final int TRANSITIONS = ServiceRegistrar.TRANSITION_MATCH_NOMATCH |
        ServiceRegistrar.TRANSITION_NOMATCH_MATCH | ServiceRegistrar.TRANSITION_MATCH_MATCH;

    /**
     * Pass a LUDM to the finder.
     * Lookup services that appear later are automatically detected by
     * the finder.  When a lookup service is discarded, the finder removes
     * it from consideration.
     */

    public void addDiscovery(LookupLocatorDiscovery discovery)
    {
        // Replaces any earlier discovery. addLocator, removeLocator and the getters need this to
        // have been called first.
        this.discovery = discovery;

        /* Set this as listener to the auto discovery */

        this.discovery.addDiscoveryListener(this);
    }

    /**
     * Handle a notification of a new or re-found lookup service.
     */

    public void discovered(DiscoveryEvent e)
    {
        // Create an empty template

        Class[] classes = new Class[0];
        // A null ID with no types and no attributes matches every service in the registrar.
        ServiceTemplate template = new ServiceTemplate(null, classes, null);

        // Loop through the registrars

        ServiceRegistrar[] registrars = e.getRegistrars();

        for (int n = 0; n < registrars.length; n++)
        {
            ServiceRegistrar registrar = registrars[n];
            System.out.println("Discovered LUS with ServiceID " + registrar.getServiceID().toString());

            // Get all the services for this registrar

            ServiceItem[] serviceItems = null;

            String origHost;
            String host;

            try
            {
                // Asks for every match. The registrar may still return fewer items than
                // totalMatches.
                ServiceMatches serviceMatches = registrar.lookup(template, Integer.MAX_VALUE);
                serviceItems = serviceMatches.items;
            }
            catch (RemoteException ex)
            {
                ex.printStackTrace();
                // Only this registrar is skipped; the others in this event are still handled.
                continue;
            }

            // Get the locator used to find the registrar and get its address

            try
            {
                LookupLocator locator = registrar.getLocator();
                origHost = locator.getHost();
                // aliasMap keys are canonical names from addLocator and its values are the names
                // the caller passed in, so the registrar's host is canonicalized first. Services
                // are therefore filed under the caller's name, which is the key
                // getServices(String) and removeLocator use.
                host = (String)aliasMap.get(canonicalAddress(origHost));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                continue;
            }

            // Add it to the map

            System.out.println("Adding host " + origHost + " " + host);
            synchronized (ServiceFinderImpl.this)
            {
                serviceMap.put(host.intern(), serviceItems);
            }

            // Print out the items

            for (int m = 0; m < serviceItems.length; m++)
            {
                System.out.println("  with service " + serviceItems[m].service);
                System.out.println("  and service ID " + serviceItems[m].serviceID);
            }

            // Notify us when a service is added, removed or replaced

            EventRegistration reg = null;
            try
            {
                // TRANSITIONS names all three transitions, so additions, removals and changes are
                // all reported.
                reg = registrar.notify(template, TRANSITIONS, (RemoteEventListener)toStub(this),
                    null, Lease.ANY);

                // Renew the lease

                Lease lease = reg.getLease();
                // The static manager renews the event lease with no end until it is cancelled in
                // removeLocator.
                leaseManager.renewUntil(lease, Long.MAX_VALUE, null);

                // And record the lease

                synchronized (ServiceFinderImpl.this)
                {
                    // Keyed like serviceMap so that removeLocator can find and cancel this lease
                    // by locator name.
                    leaseMap.put(host, lease);
                }

                System.out.println("notifed id " + reg.getID());
            }
            catch (RemoteException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handle notification that the specific lookup service was removed
     */

    public void discarded(DiscoveryEvent e)
    {
        ServiceRegistrar[] registrars = e.getRegistrars();

        for (int n = 0; n < registrars.length; n++)
        {
            ServiceRegistrar registrar = registrars[n];

            String host = null;
            String canonicalHost = null;

            try
            {
                LookupLocator locator = registrar.getLocator();
                // Canonicalized once, as aliasMap keys are, for the lookup and the removal below
                canonicalHost = canonicalAddress(locator.getHost());
                host = (String)aliasMap.get(canonicalHost);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                continue;
            }

            // Registrars with no alias entry were not added through addLocator and are ignored.
            if (host == null)
                continue;

            System.out.println("Removing host " + host);
            synchronized (ServiceFinderImpl.this)
            {
                serviceMap.remove(host.intern());
                aliasMap.remove(canonicalHost.intern());
            }
        }
    }

    /**
     * Handle notifications from the registrars which the finder knows about.
     * The registrar's canonical host distinguishes between multiple
     * registrars which may be listed on the network.
     */

    public void notify(RemoteEvent evt) throws
        java.rmi.RemoteException,
        UnknownEventException
    {
        try
        {
	    ServiceEvent sevt = (ServiceEvent)evt;
	    int transition = sevt.getTransition();

	    // Disambiguate which registrar this is referring to

	    ServiceRegistrar registrar = (ServiceRegistrar)evt.getSource();
	    // The registrar that raised the event. Its host is canonicalized and mapped back through
	    // aliasMap to the name discovered() filed its services under.
	    String host = (String)aliasMap.get(canonicalAddress(registrar.getLocator().getHost()));

	    System.out.println("Registrar from " + host);
	    System.out.println("Service's ID " + sevt.getServiceID().toString());
	    System.out.println("transition " + transition);

	    // Each transition becomes a remove, add or replace on that host's array. Other values
	    // change nothing.
	    switch (transition)
	    {
	        case ServiceRegistrar.TRANSITION_MATCH_NOMATCH:
	            System.out.println("match -> nomatch");
	            removeService(host.intern(), sevt.getServiceID());
		    break;

	        case ServiceRegistrar.TRANSITION_NOMATCH_MATCH:
	            System.out.println("nomatch -> match");
	            addService(host.intern(), sevt.getServiceItem());
		    break;

                case ServiceRegistrar.TRANSITION_MATCH_MATCH:
	            System.out.println("match -> match");
	            replaceService(host.intern(), sevt.getServiceItem());
		    break;
	    }

	    System.out.println(evt.toString());

	    // For a match-to-nomatch transition the event carries no item.
	    if (sevt.getServiceItem() == null)
	        System.out.println("now null");
	    else
	    {
	        Object service = sevt.getServiceItem().service;
	        System.out.println("Service is " + service.toString());
	    }
        }
	catch (Exception e)
	{
	    // Every failure is logged and swallowed, so the registrar never gets UnknownEventException
	    // from this listener and keeps sending events.
	    e.printStackTrace();
	}
    }

    /**
     * Add a service to the set of services for this lookup service
     */

    public synchronized void addService(String host, ServiceItem item)
    {
        // Extracting the array atomically avoids the probability of
	// a ConcurrentModificationException

        // While the entry is out of the map, a reader of this host sees no services.
        // getServices(String) returns an empty array in that window.
        ServiceItem[] items = (ServiceItem[])serviceMap.remove(host.intern());

        // No entry means the host was never discovered, so the item is dropped.
        if (items == null)
        {
            System.err.println("no services for host " + host);
            return;
        }

        // Create a new array and add the service of interest

        int length = items.length;
        // A fresh array is built so that arrays already handed out never change. For example, 3
        // items become 4, with the new item at index 3.
        ServiceItem[] newItems = new ServiceItem[length + 1];

        for (int n = 0; n < length; n++)
            newItems[n] = items[n];

        newItems[length] = item;

        // Replace the new array atomically

        serviceMap.put(host.intern(), newItems);
    }

    /**
     * Remove a service from the set of services for this lookup service
     */

    public synchronized void removeService(String host, ServiceID id)
    {
        // Extracting the array atomically avoids the probability of
	// a ConcurrentModificationException

        ServiceItem[] items = (ServiceItem[])serviceMap.remove(host.intern());

        // Create a new array and add all the services except the one of interest

        int length = items.length;
        // One slot shorter. For example, removing B from [A,B,C] copies A, stops at n=1, then
        // shifts C into index 1.
        ServiceItem[] newItems = new ServiceItem[Math.max(length - 1, 0)];

        // Find the item to remove

        int n;

        for (n = 0; n < length; n++)
        {
            if (items[n].serviceID.equals(id))
            {
                System.out.println("Removing service");
                break;
	    }

            // Stops at length-1 because newItems has one fewer slot. The last item is only placed
            // by the shift below.
            if (n < length - 1)
                newItems[n] = items[n];
        }

        // n reaches length only when no ID matched.
        if (n == length)
	{
	    System.out.println("Couldn't find item to remove");

	    // Put the unchanged array back

	    serviceMap.put(host.intern(), items);
	    return;
	}

        for (; n < length - 1; n++)
            newItems[n] = items[n + 1];

        // Replace the new array atomically

        serviceMap.put(host.intern(), newItems);
    }

    /**
     * Replace a service in the set of services for this lookup service
     */

    public synchronized void replaceService(String host, ServiceItem item)
    {
        // Extracting the array atomically avoids the probability of
	// a ConcurrentModificationException

        ServiceItem[] items = (ServiceItem[])serviceMap.remove(host.intern());

        // Replace the item

        int length = items.length;

        for (int n = 0; n < length; n++)
        {
            if (items[n].serviceID.equals(item.serviceID))
	    {
                System.out.println("Replacing service");
	        // Unlike add and remove, this changes the stored array in place. Every item with a
	        // matching ID is replaced.
	        items[n] = item;
            }
        }

        // Replace the new array atomically

        serviceMap.put(host.intern(), items);
    }

    /**
     * General Constructor
     */

    public ServiceFinderImpl() throws RemoteException
    {
        // Exports the object for RMI. Fails with RemoteException if the export fails.
        super();
    }

    /**
      * Add a lookup locator, specified by locatorURL
      */

    public void addLocator(String locatorURL)
      throws java.rmi.RemoteException
    {
        // Find the canonical address of the locator URL

        String canonical = canonicalAddress(locatorURL);
        // A name that cannot be resolved is skipped quietly rather than reported as an exception.
        if (canonical == null)
        {
            System.out.println("No canonical address for " + locatorURL);
            return;
        }
        System.out.println("Adding original " + locatorURL + " canonical " + canonical);

        LookupLocator[] locators = null;

	synchronized (ServiceFinderImpl.this)
	{
	    // Recorded before the locator is added so the alias exists when discovered() runs for it.
	    aliasMap.put(canonical.intern(), locatorURL);
	}

        try
        {
            locators = new LookupLocator[] { new LookupLocator("jini://" + locatorURL) };
        }
        catch (MalformedURLException e)
        {
            // Converted so that the error fits the remote interface's throws clause.
            throw new java.rmi.RemoteException(e.toString());
        }

        discovery.addLocators(locators);
    }

    /**
      * Add a lookup locator, specified by locatorURL, to auto-remove it after
      * a time
      */

    public void addLocator(String locatorURL, long timeout)
      throws java.rmi.RemoteException
    {
        addLocator(locatorURL);

        // Now remove the locator after timeout minutes

        if (timeout != Long.MAX_VALUE)
	{
	    // timeout is in minutes. Long.MAX_VALUE means never remove.
	    RemoveLocator remove = new RemoveLocator(this, locatorURL, timeout);
	    remove.start();
	}
    }

    /**
      * Remove a lookup locator, specified by locatorURL
      */

    public void removeLocator(String locatorURL)
      throws java.rmi.RemoteException
    {
        // Find the locator object

        LookupLocator[] locators = discovery.getLocators();
        int n;

        for (n = 0; n < locators.length; n++)
	{
            if (locatorURL.equals(locators[n].getHost()))
	    {
                discovery.removeLocators(new LookupLocator[] { locators[n] });
		break;
	    }
	}
        if (n == locators.length)
	{
	    System.out.println("Locator not removed " + locatorURL);
	    return;
	}

        // If a lease exists, cancel it now

        Lease lease = null;

        synchronized (ServiceFinderImpl.this)
	{
            // Lease keys come from aliasMap values, which are the original names given to
            // addLocator.
            lease = (Lease)leaseMap.remove(locatorURL);
	}

        if (lease == null)
            return;

        try
        {
            // An UnknownLeaseException means the lease is already gone, so it is ignored.
            lease.cancel();
        }
        catch (UnknownLeaseException e)
        {
        }
    }

    /**
     * Get the locators which are in use
     */

    public LookupLocator[] getLocators()
    {
        System.out.println("Finding locators");
        LookupLocator[] locators = discovery.getLocators();
        for (int n = 0; n < locators.length; n++)
	    System.out.println("Locator: " + locators[n].toString());

	return locators;
    }

    public ServiceRegistrar[] getRegistrars()
    {
        return discovery.getRegistrars();
    }

    public ServiceRegistrar getRegistrar(String host)
    {
        ServiceRegistrar[] registrars = discovery.getRegistrars();

        for (int n = 0; n < registrars.length; n++)
        {
            LookupLocator locator = null;

	    try
	    {
	        locator = registrars[n].getLocator();
	    }
	    catch (RemoteException e)
	    {
	        e.printStackTrace();
		return null;
	    }

	    // Exact string match on the locator host, with no canonicalization.
	    if (locator.getHost().equals(host))
	        return registrars[n];
        }

	return null;
    }

    /**
     * Get all the services for this finder.
     */

    public ServiceItem[] getServices()
      throws java.rmi.RemoteException
    {
        Vector items = new Vector();

	// Copied under the lock so serviceMap cannot change during the iteration.
	synchronized (ServiceFinderImpl.this)
	{
            Collection values = serviceMap.values();
            Iterator iterator = values.iterator();

            while (iterator.hasNext())
            {
                ServiceItem[] serviceItems = (ServiceItem[])iterator.next();

		for (int n = 0; n < serviceItems.length; n++)
            	    items.add(serviceItems[n]);
            }
	}
        System.out.println("Service vector found");

	// Turns the untyped Vector into the typed array the interface returns.
	Object[] objs = items.toArray();
	ServiceItem[] serviceItems = new ServiceItem[objs.length];
	for (int n = 0; n < objs.length; n++)
	    serviceItems[n] = (ServiceItem)objs[n];

        System.out.println("Service array found");
        return serviceItems;
    }

    /**
     * Get all the services for this registrar
     */

    public ServiceItem[] getServices(String locatorURL)
      throws java.rmi.RemoteException
    {
        System.out.println("locator " + locatorURL);
        // Read without the lock. The key must be the original locator name. During an add or
        // remove the entry is briefly absent and the result is empty.
        ServiceItem[] items = (ServiceItem[])serviceMap.get(locatorURL.intern());
        System.out.println("Items" + items);
        if (items == null)
            return new ServiceItem[0];

        return items;
    }

    /**
     * Thread to remove a locator after a timeout
     */

    static class RemoveLocator extends Thread
    {
	String locator;
	long timeout;

	private final ServiceFinderImpl finder;

        public RemoveLocator(ServiceFinderImpl finder, String locator, long timeout)
	{
	    this.finder = finder;
	    this.locator = locator;
	    this.timeout = timeout;
	}

        public void run()
	{
	    try
	    {
	        // Minutes to milliseconds, so 5 becomes 300,000 ms. An interrupt only wakes the thread
	        // early, and the locator is still removed.
	        sleep(timeout * 60 * 1000);
	    }
	    catch (InterruptedException e)
	    {
	    }
	    try
	    {
	        finder.removeLocator(locator);
	    }
	    catch (java.rmi.RemoteException e)
	    {
	    }
	}
    }

    /**
     * Get a canonical name for a hostname
     */

    public String canonicalAddress(String address)
    {
        InetAddress addr1 = null;

        try
        {
            // Forward lookup, then a reverse lookup of the IP. Different names for one machine
            // thus end in the same string.
            addr1 = InetAddress.getByName(address);
        }
        catch (UnknownHostException e)
        {
            return null;
        }

        String ip = addr1.getHostAddress();

        InetAddress addr2 = null;

        try
        {
            addr2 = InetAddress.getByName(ip);
        }
        catch (UnknownHostException e)
        {
            return null;
        }

        // If the reverse lookup fails, the IP text is returned instead.
        return addr2.getHostName();
    }
}
