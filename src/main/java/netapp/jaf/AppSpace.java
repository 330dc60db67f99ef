package netapp.jaf;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netapp.util.ONTAP;
import netapp.util.Registry;
import netapp.util.SimpleLoader;

/**
 * Helper class for Jaf to support a named application space.
 * Each application space is an instance of this class. Application
 * instances represent an execution environment for a collection of
 * user commands. Executing the same command in two different
 * instances of an application will kick off the same program for both
 * instances but will get two different outcomes; the program will be
 * given two different collections of objects with which it can configure
 * the user commands.
 */
class AppSpace
{
    /**
     * To avoid having clashes between SNMP module names, service
     * names, CLI option names, and Web module names, we use a
     * different name space in the registry for each application
     * interface type.
     */
    final static String REG_ROOT = "etc.installed.";
    final static String REG_OPTION = REG_ROOT + "option.";
    final static String REG_SNMP = REG_ROOT + "snmp.";
    final static String REG_COMMAND = REG_ROOT + "command.";
    final static String REG_SERVICE = REG_ROOT + "service.";
    final static String REG_PACKAGE = REG_ROOT + "package.";

    /**
     * Jar files contain attributes with each entry. The attribute
     * allocated for classname is suffixed by this character, which
     * is illegal as part of a normal classname.
     */
    final static String ATTRIBUTE_MARKER = "!";

    // Classes should be loaded through this classloader.
    private ClassLoader classloader;

    // List of registered ServiceControl objects of this appspace.
    private Hashtable serviceControls;

    /**
     * Load a class through the classloader associated with this
     * application space.
     */
    private Class loadClass(String classname) throws ClassNotFoundException {
	// A null classloader means the package uses "noclassloader", and its classes must be visible
	// on the JVM classpath.
	if (classloader == null)
	    return Class.forName(classname);
	else
	    return Class.forName(classname, false, classloader);
    }

    /**
     * Look up properties for a package. If the package is not installed
     * or is not currently serviceable, return null. An AppSpace object
     * represents an execution environment for commands from the given
     * package.
     */
    static AppSpace getAppSpace(String packageName) 
    {
	// Slot 0 caches AppSpaces for the local host and slot 1 for the partner. The same package name
	// can therefore have two independent AppSpaces, and each one keeps its own service controls.
	int index = ONTAP.isCfLocalHost() ? 0 : 1;
	// The lookup and the insert both run under one lock on the table. Two threads asking for the
	// same package therefore get the same AppSpace and never create two.
	synchronized (Jaf.appSpaces[index]) {
	    // If an AppSpace object already exists, returns that object.
	    AppSpace appSpace = (AppSpace) Jaf.appSpaces[index].get(packageName);
	    if (appSpace != null) {
		return appSpace;
	    }

	    // No existing AppSpace object. Create a new AppSpace object.
	    if (Jaf.debug > 0)
		System.err.println("Jaf: creating a new AppSpace for package " +
				   packageName);

	    // Get classpath and SimpleLoader from the AppSpace entry.
	    String reg_package = REG_PACKAGE + packageName;
	    // Attributes are stored under "<key>.<attribute>!". For package "foo" the classpath is
	    // read from "etc.installed.package.foo.classpath!".
	    String classpath = getAttribute(reg_package, "classpath");

	    // If there is no classpath, try and use the default
	    // classpath used by JAF.
	    if (classpath == null) {
		// Without a classpath attribute, the package falls back to the JVM classpath, with
		// classes.zip entries filtered out.
		classpath = getDefaultClassPath();

		// No classpath. So give up.
		if (classpath == null)
		    return null;
	    }

	    SimpleLoader loader;
	    if (Jaf.debug > 0)
		System.err.println("Jaf: classpath=" + classpath);

	    // No "noclassloader" attribute means that we will use a
	    // special classloader to load classes.
	    if (getAttribute(reg_package, "noclassloader") == null) {
		// Create a loader object for loading the classes from
		// the information already retrieved.
		loader = new SimpleLoader(classpath, Jaf.debug > 1);
	    } 
	    else {
		// Class loading for the package will be done through the
		// primordial(built-in in the java launcher) class loader.
		// Note that calling Class.forname() will throw a "not found"
		// exception if the package classes are not in the final
		// java.class.path.
		if (Jaf.debug > 0)
		    System.err.println("Jaf: using primordial classloader for " +
				       "package " + packageName);
		// A null loader makes loadClass fall through to Class.forName.
		loader = null;
	    }

	    // The constructor cannot return null, so the null check after it never succeeds.
	    appSpace = new AppSpace(loader);
	    if (appSpace == null) {
		/* Syslog message needed. */
		return null;
	    }

	    // Add the AppSpace object to the collection.
	    Jaf.appSpaces[index].put(packageName, appSpace);

	    return appSpace;
	}
    }

    /**
     * Return an AppSpace object configured with properties of the
     * given user command. An AppSpace object represents an execution
     * environment for the given command.
     */
    static AppSpace getAppSpaceByCommand(String command) {
	// Get the package name for this command.
	String reg_command = REG_COMMAND + command;
	// A command maps to a package through its "package" attribute. An unregistered command returns
	// null, which the caller reports as not installed.
	String packageName = getAttribute(reg_command, "package");
	if (packageName == null)
	    return null;

	return getAppSpace(packageName);
    }

    /**
     * Return an AppSpace object configured with properties of the
     * given CLI command option. An AppSpace object represents an
     * execution environment for this option.
     */
    static AppSpace getAppSpaceByOption(String option) {
	// Get the package name for this option.
	String reg_option = REG_OPTION + option;
	String packageName = getAttribute(reg_option, "package");
	if (packageName == null)
	    return null;

	return getAppSpace(packageName);
    }

    /**
     * Return an AppSpace object configured with properties of the
     * named service. An AppSpace object represents an execution
     * environment for the given service.
     */
    static AppSpace getAppSpaceByService(String service) {
	// Get the package name for this service.
	String reg_service = REG_SERVICE + service;
	String packageName = getAttribute(reg_service, "package");
	if (packageName == null)
	    return null;

	return getAppSpace(packageName);
    }

    /**
     * Return an AppSpace object configured with properties of the
     * named snmp module. An AppSpace object represents an execution
     * environment for the given module.
     */
    static AppSpace getAppSpaceBySnmp(String module) {
	// Get the package name for this module.
	String reg_snmp = REG_SNMP + module;
	String packageName = getAttribute(reg_snmp, "package");
	if (packageName == null)
	    return null;

	return getAppSpace(packageName);
    }

    /**
     * Get rid of an AppSpace so that spare resources are returned to
     * the system. Returns true if the AppSpace object for the
     * specified package was successfully unloaded otherwise false.
     */
    static boolean unloadAppSpace(String packageName) {
	// This must pick the same slot as getAppSpace, otherwise it removes from the wrong table. Once
	// the entry is removed, the next lookup builds a fresh AppSpace with a new loader, and the
	// service controls held by the old one are lost.
	int index = ONTAP.isCfLocalHost() ? 0 : 1;
	synchronized (Jaf.appSpaces[index]) {
	    if (Jaf.appSpaces[index].remove(packageName) != null)
		return true;
	}
	return false;
    }

    /**
     * Execute the command with the argument list. This method relies
     * on the convention that the command class has a static
     * main(String[]) method.
     */
    void execute(String command, String[] args) {
	// Get the classname to be instantiated.
	String reg_command = REG_COMMAND + command;
	// The class name is the plain value of the registry key, unlike attributes, which carry the
	// "!" marker.
	String classname = getClass(reg_command);
	if (classname == null) {
	    System.err.println("Jaf: class not specified to execute " +
			       "command=" + command);
	    return;
	}
	String methodname = "main";

	try {
	    // The String[] class is resolved through the same loader, so the signature lookup matches
	    // main(String[]).
	    Class[] c_params = {
		loadClass("[Ljava.lang.String;")
	    };
	    Object[] params = { args };
	    Class cl = loadClass(classname);
	    Method method = cl.getMethod(methodname, c_params);
	    // A null receiver works only because main is static. Every failure is logged and
	    // swallowed, so the caller cannot see whether the command succeeded.
	    method.invoke(null, params);
	} 
	catch (Exception e) {
	    handleExceptions(e, classname, methodname);
	}
    }

    /**
     * Execute the option validator appropriate for this command option.
     */
    String validateOption(String option, String arg) {
	// Get the classname for the command option.
	String reg_option = REG_OPTION + option;
	String classname = getClass(reg_option);
	if (classname == null) {
	    System.err.println("Jaf: class not specified to validate " +
			       "option=" + option);
	    return null;
	}
	String methodname = "validateOption";

	try {
	    Class[] c_params = {
		loadClass("java.lang.String"),
		loadClass("java.lang.String")
	    };
	    Object[] params = { option, arg };
	    Class cl = loadClass(classname);
	    Method method = cl.getMethod(methodname, c_params);
	    // This invokes a static validateOption(String, String). A null result can mean either that
	    // the validator returned null or that it failed.
	    return (String) method.invoke(null, params);
	} 
	catch (Exception e) {
	    handleExceptions(e, classname, methodname);
	    return null;
	}
    }

    /**
     * Handle and SNMP get request associated with this snmp module.
     */
    Object snmpGet(String module, String[] parms) {

	// Get the classname for the snmp module.
	String reg_snmp = REG_SNMP + module;
	String classname = getClass(reg_snmp);
	if (classname == null) {
	    System.err.println("Jaf: class not specified to handle SNMP " +
			       "GET for module=" + module);
	    return null;
	}
	String methodname = "snmpGet";

	try {
	    Class[] c_params = {
		loadClass("[Ljava.lang.String;")
	    };
	    Object[] params = { parms };
	    Class cl = loadClass(classname);
	    Method method = cl.getMethod(methodname, c_params);
	    // This invokes a static snmpGet(String[]), and a null result on failure is
	    // indistinguishable from a null answer.
	    return method.invoke(null, params);
	} 
	catch (Exception e) {
	    handleExceptions(e, classname, methodname);
	    return null;
	}
    }

    /**
     * Retrieve the named property for the service from the ServiceControl
     * object for the given Service. If the ServiceControl has not been
     * instantiated, Jaf knows that the service is disabled when
     * retrieving the `enable' property.
     */
    String serviceGet(String service, String property) {

	Object control = null;

	// Get the classname for the service to be controlled.
	String reg_service = REG_SERVICE + service;
	String classname = getClass(reg_service);
	if (classname == null) {
	    System.err.println("Jaf: service control class not " +
			       "specified for service=" + service);
	    return null;
	}

	// A service that has never been enabled in this AppSpace reports "off" for "enable" and an
	// empty string for any other property, without loading its class.
	if (serviceControls == null)
	    return (property.equals("enable")) ? "off" : "";

	control = serviceControls.get(service);
	if (control == null)
	    return (property.equals("enable")) ? "off" : "";

	String methodname = "getProperty";

	try {
	    Class[] c_params = {
		loadClass("java.lang.String")
	    };
	    Object[] params = { property };

	    // Get the serviceControl class.
	    Class cl = loadClass(classname);

	    if (Jaf.debug > 0)
		System.err.println("Jaf: retreiving service property=" +
				   property);

	    // Get the method to execute within that class.
	    Method method = cl.getMethod(methodname, c_params);

	    if (Jaf.debug > 0)
		System.err.println("Jaf: invoking method=" + methodname + 
				   " in class=" + classname);

	    // Execute the method and get the string value of the property.
	    return (String) method.invoke(control,params);
	} 
	catch (Exception e) {
	    handleExceptions(e, classname, methodname);
	    return null;
	}
    }

    /**
     * Sends an enable or disable command to the ServiceControl object
     * for the given Service. When destroy is false, we are starting or
     * shutting down a service while maintaining to the idea that the
     * service is enabled in some way. When destroy is true, we are
     * trying to disable the service entirely.
     *
     * This method looks up the appropriate ServiceControl object,
     * instantiating one if needed, and calls its start method when
     * enabling.
     * 
     * Note that this function updates the state of the services
     * configuration on disk.
     */
    boolean serviceEnable(String service, boolean enable, boolean destroy) {
	// A successful stop with destroy set does not change the persisted setting. Any failure always
	// persists "off", even when the request was to enable.
	if (serviceControl(service, enable, destroy)) {
	    if (!destroy)
		setServicePersistence(service, (enable ? "on" : "off"));
	    return true;
	}
	else {
	    setServicePersistence(service, "off");
	    return false;
	}
    }

    /**
     * This method is responsible for managing ServiceControl objects
     * within an appspace.
     */
    private synchronized boolean serviceControl(String service, boolean enable, 
						boolean destroy) {
	Object control = null;

	// Get the classname for the service
	String reg_service = REG_SERVICE + service;
	String classname = getClass(reg_service);
	if (classname == null) {
	    System.err.println("Jaf: service control class not " +
			       "specified for service=" + service);
	    return false;
	}

	if (enable) {
	    // Object doesn't exists, have to instantiate up a new one.
	    if (serviceControls == null)
		serviceControls = new Hashtable();

	    control = serviceControls.get(service);
 	    // An existing control is reused, and start is called again on every enable.
 	    if (control == null) {
		control = createServiceControl(service, classname);
		// If init fails or the object is of the wrong type, nothing is cached and false is
		// returned.
		if (control == null)
		    return false;
		serviceControls.put(service, control);
	    }

	    // A start failure is reported to the caller.
	    if (!invokeVoidMethod(control, classname, "start"))
		return false;
	}
	else {
	    // Disabling a service that has no control object counts as success.
	    if (serviceControls == null)
		return true;

	    control = serviceControls.get(service);
	    if (control == null)
		return true;

	    // XXX - Deal with stop failure.
	    invokeVoidMethod(control, classname, "stop");

	    // XXX - Deal with destroy failure.
	    if (destroy) {
		invokeVoidMethod(control, classname, "destroy");
		serviceControls.remove(service);
	    }
	}
	return true;
    }

    /**
     * Try and invoke a specific method in a specific class with
     * specified object, and return whether it completed without throwing.
     */
    private boolean invokeVoidMethod(Object obj, String classname, String methodname) {
	try {
	    Class cl = loadClass(classname);
	    Method method = cl.getMethod(methodname, null);

	    if (Jaf.debug > 0)
		System.err.println("Jaf: invoking method=" + methodname + 
				   " in class=" + classname);

	    method.invoke(obj, null);
	    return true;
	}
	catch (Exception e) {
	    handleExceptions(e, classname, methodname);
	    return false;
	}
    }

    /**
     * Instantiate a ServiceControl object for the given classname and
     * call a specified initialization function.
     */
    private Object createServiceControl(String service, String classname) {
	String methodname = "init";

	try {
	    Class[] c_params = {
		loadClass("java.lang.String")
	    };
	    Object[] params = { service };

	    // Get the serviceControl class.
	    Class cl = loadClass(classname);

	    if (Jaf.debug > 0)
		System.err.println("Jaf: instantiating object " + classname);

	    /**
	     * Create an instance of the class. Create it through the
	     * classloader only so that the instance will be a member of
	     * the right namespace. We also check that the object
	     * implements the ServiceControl interface. Otherwise we
	     * don't really know which methods to call.
	     */
	    Object obj = cl.newInstance();
	    String interface_name = "netapp.jaf.ServiceControl";
	    // The interface is loaded through the same loader as the service class, so isInstance
	    // compares types within one namespace.
	    Class interfaceClass = loadClass(interface_name);
	    if (!(interfaceClass.isInstance(obj))) {
		System.err.println("Jaf: class=" + classname + " is not an " + 
				   "instance of " + interface_name);
		return null;
	    }

	    // Get the method to execute within that class.
	    Method method = cl.getMethod(methodname, c_params);

	    if (Jaf.debug > 0)
		System.err.println("Jaf: invoking method=" + methodname + 
				   " in class=" + classname);

	    // Let the method decide whether the object is unhappy
	    // or not with its initialization.
	    if (((Boolean) method.invoke(obj, params)).booleanValue() == true)
		return obj;
	}
	catch (Exception e) {
	    handleExceptions(e, classname, methodname);
	}
	return null;
    }

    /**
     * Write into the registry the state of this service. This is
     * necessary to maintain upwards compatibility as well as to 
     * provide persistence.
     */
    private void setServicePersistence(String service, String setting)
    {
	// The persisted key lives in the "options.service." namespace, not under etc.installed.
	String key = "options.service." + service + ".enable";
	try {
	    Registry.set(key, setting);
	    // Commit runs after every single set. An IOException from either call is logged to syslog
	    // and otherwise ignored.
	    Registry.commit();
	}
	catch (IOException e) {
	    ONTAP.syslog(ONTAP.LOG_ERR, "IOException while setting key=" + key +
			 " to value=" + setting);
	}
    }

    /**
     * Reads the system properties and computes the default classpath
     * required to run Jaf commands without additional jar files. This
     * excludes the classes.zip file.
     */
    private static String getDefaultClassPath() 
    {
	try {
	    String classPath = System.getProperty("java.class.path");
	    // If java.class.path is unset, this throws, which the catch turns into a null result.
	    StringBuffer buf = new StringBuffer(classPath.length());
	    // Leave out the standard java lib classes.
	    StringTokenizer st = new StringTokenizer(classPath, ":");
	    while (st.hasMoreTokens()) {
		String classpath_elem = st.nextToken();
		// Any element whose path contains "classes.zip" is dropped. For "a.jar:/x/classes.zip:b"
		// the result is "a.jar:b:", with a trailing colon.
		if (classpath_elem.indexOf("classes.zip") != -1) {
		    continue;
		}
		buf.append(classpath_elem);
		buf.append(':');
	    }
	    return buf.toString();
	}
	catch (Exception e) {
	    // The class path could not be read.
	    return null;
	}
    }

    /**
     * Exception handling useful on both the dynamic load stages and
     * the invokation stages.
     */
    private void handleExceptions(Exception e, String classname, 
				  String methodname)
    {
	if (e instanceof ClassNotFoundException) {
	    System.err.println("Jaf: class not found while loading and " +
			       "resolving class=" + classname + ". Message=" +
			       e.getMessage());
	}
	else if (e instanceof NoSuchMethodException) {
	    System.err.println("Jaf: no such method=" + methodname + 
			       " in class=" + classname + ". Message=" +
			       e.getMessage());
	}
	else if (e instanceof InvocationTargetException) {
	    System.err.println("Jaf: exception thrown by method=" + methodname + 
			       " in class=" + classname + ". Printing " +
			       "both stack traces");
	    // For an InvocationTargetException, both the wrapper's stack trace and the trace of the
	    // exception thrown by the invoked method are printed.
	    e.printStackTrace();
	    ((InvocationTargetException) e).getTargetException().printStackTrace();
	} 
	else {
	    System.err.println("Jaf: exception=" + e + " caught while invoking " +
			       "method=" + methodname + " in class=" + classname + 
			       ". Message=" + e.getMessage());
	    e.printStackTrace();
	}
    }

    // XXX - Probably should move all of the following to Registry.
    static String getClass(String key) {
	return Registry.getAndLogError(key, null);
    }

    /**
     * Some entries in the registry need to have attributes associated
     * with them. We use the convention that an attribute is associated
     * with a registry entry by making a separate namespace entry for it.
     * Attributes are marked by the special ATTRIBUTE_MARKER character
     * appended to the key name.
     */
    static String getAttribute(String key, String attribute) {
	return Registry.getAndLogError(key + "." + attribute
				       + ATTRIBUTE_MARKER, 
				       null);
    }

    // Test if the given option is valid or not.
    static boolean isValidOptionName(String option) {
	/**
	 * The option key does not depend on the sort of option being
         * parsed i.e snmp, http, cli. All we care about is the full
         * option name.
	 */
	String reg_option = REG_OPTION + option;
	// An option counts as valid exactly when its "package" attribute exists. The class and
	// validator are not checked.
	String packageName = getAttribute(reg_option, "package");
	if (packageName == null)
	    return false;

	return true;
    }

    private AppSpace(ClassLoader classloader) {
	this.classloader = classloader;
    }
}
