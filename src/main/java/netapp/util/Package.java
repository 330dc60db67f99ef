package netapp.util;

import java.io.IOException;

/**
 * <code>Package</code> tracks the setup state of a named, versioned
 * package in the options registry.
 */
public abstract class Package {
    
    // The top level of the hierarchy in the
    // options registry - all packages will be
    // beneath here.
    protected static String REGISTRY_BASE = "options.package.";

    protected String m_name;
    protected String m_version;
    protected boolean m_verbose = false;

    public void setVerbose(boolean v) {m_verbose = v;};
    /**
     * Logs at LOG_INFO, and only when verbose is set.
     */
    public void message(String msg) {if (m_verbose) ONTAP.syslog(netapp.util.ONTAP.LOG_INFO, msg);}

    // Assemble the key for use in the registry based on the package and version names associated with
    // the package.
    protected String registryKey() {
	// For example, name "foo" and version "1.0" give "options.package.foo.1.0".
	// registryKey("done") gives "options.package.foo.1.0.done".
	String key = REGISTRY_BASE + m_name + "." + m_version;
	return key;
    }
    protected String registryKey(String attribute) {
	return registryKey() + ((attribute != null) ? ("." + attribute) : (""));
    }

    // Convenience functions to get called later on
    // This is basically the core of this class
    public boolean isSetup() {
	boolean retval = false;
	String setup = null;
	try {
	    setup = Registry.get(registryKey("done"));
	} catch (Exception e) {
	    setup = null;
	}
	
	// Only "on" or "true" count as set up. A missing value, any other value, or a registry error
	// all mean not set up.
	if ( setup != null && ( setup.equals("on") || setup.equals("true") ) )
	    retval = true;
	return retval;
    }

    // Always valid unless overriden
    public boolean canBeSetup() {
	return true;
    }
    // Always valid UNLESS overriden
    public boolean canBeUnSetup() {
	return true;
    }

    // Short hand for calling applications
    public boolean needsToBeSetup() {
	return canBeSetup() && !isSetup();
    }
    

    // Set the registry key 'done' to the given value
    public void recordSetupComplete(String value) {
	try {
	    Registry.set(registryKey("done"), value);
	    // The value is committed right after it is set. An IOException is logged at LOG_ERR and
	    // not rethrown, so callers cannot see the failure.
	    Registry.commit();
	} catch (IOException ioe) {
	    ONTAP.syslog(ONTAP.LOG_ERR, "Can't complete setup of " + m_name + " version " + m_version);
	}
    }
    public void recordSetupComplete() {
	recordSetupComplete("on");
    }

    // Things to be overriden in children classes for actual implementation.
    public abstract boolean setup();
    public abstract boolean unsetup();

    public Package(String package_name, String version) {
	m_name = package_name;
	m_version = version;
    }
}
