/*
 * Forwards service finder calls from a client to a remote server object through the RemoteRef
 * supplied at construction. Each public method puts its arguments in an Object array and calls
 * ref.invoke with a Method resolved once in the static initializer and a fixed long constant. It
 * then casts the result to the declared return type. Runtime and remote exceptions are rethrown as
 * they are, and any other checked exception is wrapped in UnexpectedException. The static Method
 * and Class fields are shared state filled in during class initialization, before any instance
 * exists.
 */
package services;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import net.jini.core.discovery.LookupLocator;
import net.jini.core.event.RemoteEvent;
import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceRegistrar;

import servicefinder.RemoteServiceFinder;

public final class ServiceFinderImpl_Stub extends RemoteStub implements RemoteServiceFinder, RemoteEventListener, Remote {

    /**
     * Fixed so that stub instances serialized to clients stay readable for as long as the field
     * layout is unchanged.
     */
    private static final long serialVersionUID = 2L;

    private static Method addLocatorMethod;

    private static Method getLocatorsMethod;

    private static Method getRegistrarMethod;

    private static Method getRegistrarsMethod;

    private static Method getServicesMethod;

    private static Method getServicesByNameMethod;

    private static Method notifyMethod;
    /**
     * These Class fields are filled lazily inside the static block by the null checks, so each
     * class is loaded once and reused by the later lookups.
     */
    static Class classServiceFinder;
    static Class classString;
    static Class classRemoteEventListener;
    static Class classRemoteEvent;

    static {

        try {

            // Lookups are made on servicefinder.ServiceFinder, not on the RemoteServiceFinder
            // interface this class implements, and the name and parameter types must match exactly
            // or getMethod throws.
            addLocatorMethod =

            (classServiceFinder !=null ? classServiceFinder : (classServiceFinder = loadClass("servicefinder.ServiceFinder"))).getMethod("addLocator", new Class[] {

                classString !=null ? classString : (classString = loadClass("java.lang.String")), Long.TYPE
            });

            getLocatorsMethod =
            (classServiceFinder !=null ? classServiceFinder : (classServiceFinder = loadClass("servicefinder.ServiceFinder"))).getMethod("getLocators", new Class[] {});

            getRegistrarMethod =
            (classServiceFinder !=null ? classServiceFinder : (classServiceFinder = loadClass("servicefinder.ServiceFinder"))).getMethod("getRegistrar",
            new Class[] {classString !=null ? classString : (classString = loadClass("java.lang.String")) });

            getRegistrarsMethod =

            (classServiceFinder !=null ? classServiceFinder : (classServiceFinder = loadClass("servicefinder.ServiceFinder"))).getMethod("getRegistrars",
            new Class[] {});

            getServicesMethod =
            (classServiceFinder !=null ? classServiceFinder : (classServiceFinder = loadClass("servicefinder.ServiceFinder"))).getMethod("getServices",
            new Class[] {});

            // This has the same name as getServicesMethod and is told apart only by its single
            // String parameter, which keeps the two overloads on separate remote operations.
            getServicesByNameMethod =

            (classServiceFinder !=null ? classServiceFinder : (classServiceFinder = loadClass("servicefinder.ServiceFinder"))).getMethod("getServices",
            new Class[] {classString !=null ? classString : (classString = loadClass("java.lang.String")) });

            // notify is resolved on RemoteEventListener because this stub also forwards remote
            // events to the server object.
            notifyMethod =

            (classRemoteEventListener !=null ? classRemoteEventListener : (classRemoteEventListener = loadClass("net.jini.core.event.RemoteEventListener"))).getMethod("notify",
            new Class[] {classRemoteEvent !=null ? classRemoteEvent : (classRemoteEvent = loadClass("net.jini.core.event.RemoteEvent")) });
        }

        catch (NoSuchMethodException ex) {

            // Turning the failure into an Error makes the first use of this class fail outright
            // and leaves the class unusable, instead of single methods failing later.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * RemoteStub keeps ref, and every method below uses it as the transport for invoke.
     */
    public ServiceFinderImpl_Stub(RemoteRef ref) {

        super(ref);
    }

    public void addLocator(String locatorURL, long timeout) throws RemoteException {

        try {

            // The primitive timeout is boxed because invoke takes Object arguments; the long
            // constant identifies this operation to the server and must stay paired with
            // addLocatorMethod.
            ref.invoke(this, addLocatorMethod, new Object[] {locatorURL, new Long(timeout) }, -4477637756600129206L);

        }

        catch (RuntimeException e) {

            // RuntimeException is caught first so unchecked failures pass through unwrapped
            // instead of falling into the generic Exception branch below.
            throw e;

        }

        catch (RemoteException e) {

            throw e;

        }

        catch (Exception e) {

            // Any checked exception that is neither remote nor runtime is wrapped here so the
            // method keeps its declared throws clause.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class loadClass(String className) {

        try {

            return Class.forName(className);
        }

        catch (ClassNotFoundException e) {
            // Rethrowing as an Error lets the static initializer call this method without handling
            // a checked exception; the original message is kept.
            throw new NoClassDefFoundError(e.getMessage());

        }
    }

    public LookupLocator[] getLocators() throws RemoteException {

        try {

            // Methods with no parameters pass null instead of an empty argument array.
            Object result = ref.invoke(this, getLocatorsMethod, null, 4048833407572033207L);

            // If the server returns some other type, the cast throws ClassCastException, and the
            // RuntimeException branch rethrows it unchanged.
            return (LookupLocator[]) result;

        }

        catch (RuntimeException e) {

            throw e;

        }

        catch (RemoteException e) {

            throw e;

        }

        catch (Exception e) {

            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public ServiceRegistrar getRegistrar(String host) throws RemoteException {

        try {

            // The host string is sent without checks, and validation is left to the server.
            Object result = ref.invoke(this, getRegistrarMethod, new Object[] {host }, -4394389087088283864L);

            return (ServiceRegistrar) result;

        }

        catch (RuntimeException e) {

            throw e;
        }

        catch (RemoteException e) {
            throw e;

        }

        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public ServiceRegistrar[] getRegistrars() throws RemoteException {

        try {

            Object result = ref.invoke(this, getRegistrarsMethod, null, 3170521397116389751L);

            return (ServiceRegistrar[]) result;

        }

        catch (RuntimeException e) {

            throw e;

        }

        catch (RemoteException e) {

            throw e;
        }

        catch (Exception e) {

            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public ServiceItem[] getServices() throws RemoteException {

        try {

            Object result = ref.invoke(this, getServicesMethod, null, 4554285907090072673L);

            return (ServiceItem[]) result;

        }

        catch (RuntimeException e) {

            throw e;

        }

        catch (RemoteException e) {

            throw e;

        }

        catch (Exception e) {

            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public ServiceItem[] getServices(String locatorURL) throws RemoteException {

        try {

            // The locator name is sent as is; a null name is passed through to the server.
            Object result = ref.invoke(this, getServicesByNameMethod, new Object[] {locatorURL }, -902395202572710078L);

            // A null result from the server is returned as null, because casting null never fails.
            return (ServiceItem[]) result;

        }
        catch (RuntimeException e) {
            throw e;

        }

        catch (RemoteException e) {

            throw e;
        }

        catch (Exception e) {

            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void notify(RemoteEvent ev) throws RemoteException, UnknownEventException {

        try {

            // The catch order matters here: UnknownEventException must come before Exception so it
            // reaches the caller as itself rather than wrapped in UnexpectedException.
            ref.invoke(this, notifyMethod, new Object[] {ev }, 1042791172444620860L);

        }

        catch (RuntimeException e) {

            throw e;
        }

        catch (RemoteException e) {
            throw e;

        }

        catch (UnknownEventException e) {

            throw e;

        }

        catch (Exception e) {

            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
