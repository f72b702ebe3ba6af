package servicefinder;

import java.rmi.Remote;

/**
 * Interface to ServiceFinderImpl
 *
 */

public interface RemoteServiceFinder extends ServiceFinder, Remote
{
}
