package services;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.discovery.LookupLocatorDiscovery;
import net.jini.lease.LeaseRenewalManager;
import net.jini.lookup.ServiceIDListener;

import servicefinder.ServiceFinder;

/**
 * Registers a ServiceFinderImpl with a lookup service and keeps it running
 */

public class Server implements ServiceIDListener
{
    /**
     * Used both as the unicast lookup host the finder registers with and as the locator the finder
     * watches. Set with the system property lookup.host.
     */
    public static final String LOCALHOST = System.getProperty("lookup.host", "lookup-host.example");
    protected ServiceID serviceID = null;

    public static void main(String[] argv)
    {
        Server server = new Server();
        final Object keepAlive = new Object();

        synchronized (keepAlive)
        {
            try
            {
                // The main thread parks here so the process stays up while the finder serves
                // remote calls and renews leases. An interrupt ends main.
                keepAlive.wait();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public Server()
    {
        // Set before any RMI or Jini call so that classes downloaded with remote proxies can be
        // loaded.
        System.setSecurityManager(new RMISecurityManager());
        DataInputStream din = null;

        try
        {
            din = new DataInputStream(new FileInputStream("JiniFinder.id"));
            // On the first run the file is missing. Any read failure leaves serviceID null.
            serviceID = new ServiceID(din);
            din.close();
        }
        catch (Exception e)
        {
        }

        // Create a new remote server

        ServiceFinderImpl finder = null;

        try
        {
            finder = new ServiceFinderImpl();
       }
       catch (RemoteException e)
       {
           System.err.println(e.toString());
           System.exit(1);
       }

        // Register the finder with an LUS

        registerFinder(finder);

        // Add a LookupLocatorDiscovery to the finder

        LookupLocatorDiscovery discovery = new LookupLocatorDiscovery(null);
        // Must come before addLocator, which hands its locator to this discovery object.
        finder.addDiscovery(discovery);

        // Add a LookupLocator

        try
        {
            // Long.MAX_VALUE keeps the locator for good, because no removal thread is started.
            finder.addLocator(LOCALHOST, Long.MAX_VALUE);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            // Exit code 2 separates this failure from the code 1 exits during setup.
            System.exit(2);
        }
    }

    /**
     * Stores the assigned ID in the file the constructor reads on the next start. Write errors are
     * ignored.
     */
    public void serviceIDNotify(ServiceID serviceID)
    {
        System.out.println("got service ID " + serviceID.toString());
        DataOutputStream dout = null;

        try
        {
            dout = new DataOutputStream(new FileOutputStream("JiniFinder.id"));
            serviceID.writeBytes(dout);
            dout.flush();
            dout.close();
        }
        catch (Exception e)
        {
        }
    }

    public void registerFinder(ServiceFinder finder)
    {
        LookupLocator lookup = null;
        ServiceRegistrar registrar = null;

        // Create a unicast lookup locator

        try
        {
            lookup = new LookupLocator("jini://" + LOCALHOST);
        }
        catch (MalformedURLException e)
        {
            System.err.println("lookup failed: " + e.toString());
            System.exit(1);
        }

        // Find a registrar

        try
        {
            registrar = lookup.getRegistrar();
        }
        catch (IOException e)
        {
            System.err.println("Registrar search failed: " + e.toString());
            System.exit(1);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            System.err.println("Registrar search failed: " + e.toString());
            System.exit(1);
        }

        // Register the service; the lease is renewed below
        // The ServiceID of an earlier start is given here; null lets the registrar assign one

        ServiceItem item = new ServiceItem(serviceID, finder, null);

        ServiceRegistration reg = null;
        try
        {
            // The registrar is handed the finder's RMI stub, not a copy of the finder
            item.service = RemoteObject.toStub((Remote)finder);
            // Asks for a 10,000,000 ms lease, about 2.8 hours. The registrar may grant less.
            reg = registrar.register(item, 10000000);
        }
        catch (RemoteException e)
        {
            System.err.println("Register exception: " + e.toString());
            System.exit(1);
        }

        // The manager keeps renewing the lease after this method returns, so the reference is not
        // kept.
        @SuppressWarnings("unused")
        LeaseRenewalManager manager = new LeaseRenewalManager(reg.getLease(), Long.MAX_VALUE, null);

        serviceIDNotify(reg.getServiceID());

        System.out.println("Finder registered with service id " + reg.getServiceID());
    }
}
