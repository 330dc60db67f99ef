package netapp.jaf;

import java.util.Hashtable;

import netapp.util.ONTAP;

/**
 * The Java Application Framework (JAF) does many things. In general,
 * it provides a framework within which java programs get to know
 * their state and glue themselves into the UNIX-like environment of
 * ONTAP. This includes stuff like system startup, shutdown, telnet
 * communication, logins, command line parsing, socket house keeping,
 * session management etc.
 */
public final class Jaf extends Thread 
{
    // Array of two hashtables for multiprocessor suppport.
    static final int HOSTS = 2;
    /**
     * Index 0 holds the local host's AppSpaces and index 1 the partner's, chosen by
     * ONTAP.isCfLocalHost.
     */
    static Hashtable[] appSpaces;

    // Debug level for Jaf.
    static int debug = 0;

    // The thread that keeps Jaf alive.
    private static Jaf instance = new Jaf();

    /**
     * Populate the etc.install.* namespace with parsed information about
     * various installed packages on this filer.
     */
    private static void populate() {
	if (debug > 0)
	    System.err.println("Jaf: populating etc.install.* namespace");

  	// parse must run before translate.
  	JafParser p = new JafParser();
  	p.parse();
  	p.translate();
    }

    /**
     * Give back cached object for the other filer in the cluster.
     */
    private static void giveback() {
	// Only the partner's cache is cleared. On the local host this does nothing.
	if (ONTAP.isCfLocalHost() == true)
	  return;

	if (debug > 0)
	    System.err.println("Jaf: giveback");
	// Dropping these AppSpaces discards their loaders and any service controls they hold.
	appSpaces[1].clear();
    }

    /**
     * Main routine. Options come first; the remaining arguments are
     * the command name followed by its arguments.
     */
    public static void main(String arg[])
    {
	int i;
	boolean parse = false;
	boolean unload = false;
	boolean givebk = false;
	String unloadPackage = null;

	// The loop advances i inside its body, because some options consume a following argument.
	for (i = 0; i < arg.length; ) {
	    String a = arg[i];

	    // No options after the command. Commands take care of themselves.
	    if (a.startsWith("-") != true)
		break;

	    ++i;

	    if (a.equals("-unload")) {
		if (i >= arg.length) {
		    System.err.println("Jaf: missing argument for option: " + a);
		    return;
		}
		unloadPackage = arg[i++];
		unload = true;
	    }
	    else if (a.equals("-parse")) {
		parse = true;
	    }
	    else if (a.equals("-giveback")) {
		givebk = true;
	    }
	    else if (a.equals("-debug")) {
		if (i >= arg.length) {
		    System.err.println("Jaf: missing argument for option: " + a);
		    return;
		}
		try {
		    // A non-numeric level silently resets debug to 0.
		    debug = Integer.parseInt(arg[i++]);
		}
		catch (NumberFormatException e) {
		    debug = 0;
		}
		System.out.println("Jaf: debug level=" + debug);
	    }
	    else {
		System.err.println("Jaf: unrecongnized option " + a);
		return;
	    }
	}

	if (givebk == true)
	    giveback();

	if (parse == true)
	    populate();

	if (unload == true) {
	    // When debug is on, the "unloaded" message below is also printed after a "not found"
	    // message.
	    if ((AppSpace.unloadAppSpace(unloadPackage) != true) && (debug > 0))
		System.err.println("Jaf: AppSpace object for package " + 
				   unloadPackage + " not found.");
	    if (debug > 0)
		System.err.println("Jaf: AppSpace object for package " + 
				   unloadPackage + " unloaded.");
	}

	// The administrative options are handled exclusively, and any command after them is ignored.
	if ((givebk == true) || (parse == true) || (unload == true))
	    return;

	/**
	 * Time to see if there is any command to be executed. First
	 * we see if there is user command to be executed or not.
	 */
	if (i >= arg.length)
	    return;

	// Arguments to the command.
	String[] comm_arg;

	if (debug > 0) {
	    int j = i;
	    System.err.print("Jaf: arguments - ");
	    while (j < arg.length)
		System.err.print(arg[j++] + " ");
	    System.err.print("\n");
	}

	// Get a new AppSpace object for the command and execute the
	// command in it.
	AppSpace appSpace = AppSpace.getAppSpaceByCommand(arg[i]);
	if (appSpace == null) {
	    System.err.println(arg[i] + " is not installed.");
	    return;
	}

	// Convoluted, since Java doesn't give a function
	// to delete an element from an array.
	comm_arg = new String[arg.length - 1 - i];
	for (int j = i + 1; j < arg.length; j++)
	    comm_arg[j - i - 1] = arg[j];

	if (debug > 0)
	    System.out.println("Jaf: executing command " + arg[i]);
	appSpace.execute(arg[i], comm_arg);
    }

    /**
     * Returns the result of invoking the option validator, or null if
     * no option validator exists.
     */
    public static String validateOption(String option, String arg)
    {
	AppSpace appSpace = AppSpace.getAppSpaceByOption(option);
	if (appSpace == null)
	    return null;

	return appSpace.validateOption(option, arg);
    }

    /**
     * Sends an enable or disable command to the ServiceControl object
     * for the given Service. When destroy is false, we are starting or
     * shutting down a service while maintaining to the idea that the
     * service is enabled in some way. When destroy is true, we are
     * trying to disable the service entirely.
     *
     * This method looks up the state of the appropriate ServiceControl
     * object and if it doesn't exist, then it creates one.
     */
    public static boolean serviceEnable(String service, boolean enable, boolean destroy)
    {
	AppSpace appSpace = AppSpace.getAppSpaceByService(service);
	if (appSpace == null)
	    return false;

	return appSpace.serviceEnable(service, enable, destroy);
    }

    /**
     * Return the value of the property for the given service.
     */
    public static String serviceGet(String service, String property)
    {
	AppSpace appSpace = AppSpace.getAppSpaceByService(service);
	if (appSpace == null)
	    return null;

	return appSpace.serviceGet(service, property);
    }

    /**
     * Returns the result of performing an SNMP GET using the registered
     * module. Returns null if the module is not installed or the
     * module handler fails.
     */
    public static Object snmpGet(String module, String[] args)
    {
	AppSpace appSpace = AppSpace.getAppSpaceBySnmp(module);
	if (appSpace == null)
	    return null;

	return appSpace.snmpGet(module, args);
    }

    /**
     * Keeps the jaf thread alive by sleeping forever.
     */
    public void run() 
    {
	while (true) {
	    try {
		// An interrupt is swallowed and the thread goes back to sleep, so it never exits.
		sleep(Integer.MAX_VALUE);
	    }
	    catch (Exception e) {
	    }
	}
    }

    private Jaf() 
    {
	super("jaf");

	// Initialize the hashtables of registered appspaces.
	appSpaces = new Hashtable[HOSTS];
	for (int j = 0; j < HOSTS; j++)
	    appSpaces[j] = new Hashtable();

	// Turn Jaf on. 
	start();
    }
}
