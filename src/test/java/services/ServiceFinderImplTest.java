/*
 * Tests ServiceFinderImpl in two ways: through the remote stub of the finder that a Server
 * registers, and through local instances that are created and fed events directly. The static
 * registrar and finder are set up once and shared, so services that one test registers also appear
 * in the finder's lists seen by the others. Every wait goes through LookupService.await, because
 * discovery and registrar events arrive asynchronously.
 */
package services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceRegistration;
import net.jini.discovery.DiscoveryEvent;
import net.jini.discovery.LookupLocatorDiscovery;
import net.jini.lookup.entry.Name;

import servicefinder.RemoteServiceFinder;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceFinderImplTest
{
    static ServiceRegistrar registrar;
    static RemoteServiceFinder finder;

    @BeforeClass
    public static void startFinder() throws Exception
    {
        registrar = LookupService.registrar();
        new Server();
        finder = (RemoteServiceFinder)LookupService.finders().items[0].service;
        // At least two entries are expected on localhost: the lookup service itself and the
        // finder, which the first test looks for by ID.
        LookupService.await(() -> finder.getServices("localhost").length >= 2);
        // discovered() asks the registrar for events just after it files the list
        Thread.sleep(2000);
    }

    /**
     * Linear search by service ID; it returns null when the ID is absent, which the await
     * conditions use to detect removal.
     */
    static ServiceItem find(ServiceItem[] items, ServiceID id)
    {
        for (int n = 0; n < items.length; n++)
            if (items[n].serviceID.equals(id))
                return items[n];
        return null;
    }

    @Test
    public void answersRemoteCallsThroughTheStubALookupReturns() throws Exception
    {
        // The lookup must return the exported RMI stub, not the implementation object.
        assertTrue(finder instanceof ServiceFinderImpl_Stub);
        LookupLocator[] locators = { new LookupLocator("jini://localhost") };
        assertArrayEquals(locators, finder.getLocators());
        assertEquals(registrar.getServiceID(), finder.getRegistrar("localhost").getServiceID());

        ServiceID self = LookupService.finders().items[0].serviceID;
        for (ServiceItem[] items : new ServiceItem[][] { finder.getServices(), finder.getServices("localhost") })
        {
            assertNotNull(find(items, registrar.getServiceID()));
            assertTrue(find(items, self).service instanceof ServiceFinderImpl_Stub);
        }

        // An unresolvable host under the reserved .invalid domain must leave the locator list
        // unchanged.
        finder.addLocator("no-such-host.invalid", 1);
        assertArrayEquals(locators, finder.getLocators());
    }

    @Test
    public void followsAddChangeAndRemoveOfARegistration() throws Exception
    {
        // The registration goes straight to the registrar with a 60000 ms lease, so the finder can
        // learn of it only through events.
        ServiceRegistration reg = registrar.register(new ServiceItem(null, "added", null), 60000);
        ServiceID id = reg.getServiceID();
        LookupService.await(() -> find(finder.getServices("localhost"), id) != null);

        // The item goes from no attributes to one, which lets the next wait tell the changed item
        // apart from the old one.
        reg.addAttributes(new Entry[] { new Name("changed") });
        LookupService.await(() -> find(finder.getServices("localhost"), id).attributeSets.length == 1);
        assertEquals(new Name("changed"), find(finder.getServices("localhost"), id).attributeSets[0]);

        // Cancelling the lease removes the service, and the finder must then drop it from the
        // host's list.
        reg.getLease().cancel();
        LookupService.await(() -> find(finder.getServices("localhost"), id) == null);
    }

    @Test
    public void filesEventsUnderTheNameTheLocatorWasAddedWith() throws Exception
    {
        ServiceFinderImpl aliased = new ServiceFinderImpl();
        aliased.addDiscovery(new LookupLocatorDiscovery(null));
        aliased.addLocator("127.0.0.1", Long.MAX_VALUE);
        LookupService.await(() -> aliased.getServices("127.0.0.1").length > 0);

        ServiceRegistration reg = registrar.register(new ServiceItem(null, "aliased", null), 60000);
        LookupService.await(() -> find(aliased.getServices("127.0.0.1"), reg.getServiceID()) != null);
        reg.getLease().cancel();
        LookupService.await(() -> find(aliased.getServices("127.0.0.1"), reg.getServiceID()) == null);

        // Removing the locator must clear both the locator list and the services filed under that
        // name.
        aliased.removeLocator("127.0.0.1");
        assertEquals(0, aliased.getLocators().length);
        LookupService.await(() -> aliased.getServices("127.0.0.1").length == 0);
    }

    @Test
    public void filesARegistrarThatNamesItsHostOtherwise() throws Exception
    {
        // The registrar's locator says 127.0.0.1, whose canonical name is localhost
        ServiceRegistrar numeric = (ServiceRegistrar)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { ServiceRegistrar.class }, (proxy, method, args) -> method.getName().equals("getLocator")
                ? new LookupLocator("jini://127.0.0.1") : method.invoke(registrar, args));
        ServiceFinderImpl local = new ServiceFinderImpl();
        local.aliasMap.put(local.canonicalAddress("localhost"), "localhost");

        // discovered and discarded are called directly, without any real discovery.
        local.discovered(new DiscoveryEvent(this, new ServiceRegistrar[] { numeric }));
        assertNotNull(find(local.getServices("localhost"), registrar.getServiceID()));
        ((Lease)local.leaseMap.get("localhost")).cancel();
        local.discarded(new DiscoveryEvent(this, new ServiceRegistrar[] { numeric }));
        assertEquals(0, local.getServices("localhost").length);
    }

    @Test
    public void keepsTheServiceListInOrder() throws Exception
    {
        ServiceFinderImpl local = new ServiceFinderImpl();
        ServiceItem[] items = new ServiceItem[3];
        for (int n = 0; n < 3; n++)
            items[n] = new ServiceItem(new ServiceID(0, n), "service " + n, null);

        // Adding to a host that has no list yet is ignored, so nothing appears.
        local.addService("unknown", items[0]);
        assertEquals(0, local.getServices("unknown").length);

        // An empty array starts the host's list, and each addService then appends, keeping
        // insertion order.
        local.serviceMap.put("host", new ServiceItem[0]);
        for (int n = 0; n < 3; n++)
            local.addService("host", items[n]);
        assertEquals(Arrays.asList(items), Arrays.asList(local.getServices("host")));

        // An ID that is not in the list leaves all three entries in place.
        local.removeService("host", new ServiceID(0, 9));
        assertEquals(3, local.getServices("host").length);
        local.removeService("host", items[1].serviceID);
        assertEquals(Arrays.asList(items[0], items[2]), Arrays.asList(local.getServices("host")));

        // The replacement matches by service ID and keeps the old item's position at the end.
        ServiceItem replacement = new ServiceItem(items[2].serviceID, "replaced", null);
        local.replaceService("host", replacement);
        assertEquals(Arrays.asList(items[0], replacement), Arrays.asList(local.getServices("host")));
    }
}
