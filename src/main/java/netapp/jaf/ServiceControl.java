package netapp.jaf;

/**
 * Base class of the objects through which Jaf controls a service. AppSpace
 * finds the class by the name installed for the service, makes one with the
 * no-argument constructor, calls init once with the service name, then start
 * and stop as the service is enabled and disabled; destroy ends the service.
 */
public abstract class ServiceControl
{
    /**
     * Called once, before any start, with the name the service is installed under.
     */
    public abstract boolean init(String service);

    public abstract void start();

    public abstract void stop();

    /**
     * Ends the service; no start follows.
     */
    public abstract void destroy();

    /**
     * Returns the value of the named property, e.g. "enable".
     */
    public abstract String getProperty(String name);
}
