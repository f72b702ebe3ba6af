/*
 * Command-line client that looks up the service finder registered with the lookup service at the
 * host in argv[0], optionally adds a locator to it, and then prints the finder's locators, its
 * registrars and its service lists. With only two arguments the locator is ignored, since both
 * argv[1] and argv[2] are needed to add one.
 */
package client;

import java.util.Arrays;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceMatches;
import net.jini.core.lookup.ServiceRegistrar;
import net.jini.core.lookup.ServiceTemplate;

import servicefinder.RemoteServiceFinder;

/**
 * Example client: finds the finder through the lookup service at HOST and prints what it knows.
 * Given LOCATOR and MINUTES it first adds that locator to the finder for that many minutes.
 */

public class FinderClient
{
    public static void main(String[] argv) throws Exception
    {
        String host = argv[0];
        ServiceRegistrar registrar = new LookupLocator("jini://" + host).getRegistrar();
        ServiceTemplate template = new ServiceTemplate(null,
            new Class[] { RemoteServiceFinder.class }, null);
        // Integer.MAX_VALUE lets items hold every match, so totalMatches and items.length agree.
        ServiceMatches matches = registrar.lookup(template, Integer.MAX_VALUE);
        System.out.println("Finders found: " + matches.totalMatches);
        // Only the first finder is used; with no match items is empty and this throws
        // ArrayIndexOutOfBoundsException.
        RemoteServiceFinder finder = (RemoteServiceFinder)matches.items[0].service;

        if (argv.length > 2)
            finder.addLocator(argv[1], Long.parseLong(argv[2]));

        System.out.println("Locators: " + Arrays.asList(finder.getLocators()));
        System.out.println("Registrars: " + Arrays.asList(finder.getRegistrars()));
        System.out.println("Registrar for " + host + ": " + finder.getRegistrar(host));
        print("Services", finder.getServices());
        print("Services for " + host, finder.getServices(host));
    }

    /**
     * Prints the count, then each item's ID, proxy and attribute list, one per line.
     */
    static void print(String title, ServiceItem[] items)
    {
        System.out.println(title + ": " + items.length);
        for (int n = 0; n < items.length; n++)
            System.out.println("  " + items[n].serviceID + " " + items[n].service + " "
                + Arrays.asList(items[n].attributeSets));
    }
}
