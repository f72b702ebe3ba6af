/*
 * Starts a Server against the shared lookup service and checks two things: that the finder it
 * registers discovers that same lookup service, and that a second Server reuses its service ID
 * instead of adding another registration.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

import servicefinder.RemoteServiceFinder;

import org.junit.Test;

public class ServerTest
{
    @Test
    public void registersWithTheLookupServiceAndDiscoversIt() throws Exception
    {
        ServiceRegistrar registrar = LookupService.registrar();
        new Server();

        RemoteServiceFinder finder = (RemoteServiceFinder)LookupService.finders().items[0].service;
        // Discovery is asynchronous, so the test waits for the registrar to appear before
        // comparing IDs.
        LookupService.await(() -> finder.getRegistrars().length == 1);
        assertEquals(registrar.getServiceID(), finder.getRegistrars()[0].getServiceID());
    }

    @Test
    public void keepsOneServiceIdAcrossRegistrations() throws Exception
    {
        LookupService.registrar();
        new Server();
        // The count is taken after one Server exists, because the other test may already have
        // registered one in this JVM.
        int finders = LookupService.finders().totalMatches;

        Server again = new Server();
        assertNotNull(again.serviceID);
        // An unchanged count shows that the second Server replaced the registration rather than
        // adding one.
        assertEquals(finders, LookupService.finders().totalMatches);
        ServiceTemplate template = new ServiceTemplate(again.serviceID, null, null);
        assertNotNull(LookupService.registrar().lookup(template));
    }
}
