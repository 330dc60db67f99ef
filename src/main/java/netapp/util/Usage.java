package netapp.util;

import java.io.IOException;

/** <B>Usage</B> counts usage.
 *
 * This provides a set of static methods for recording
 * usage by various components of the system.  It's a counter.
 * All the counters are kept in the Registry.
 *
 * This class is especially careful about
 * exceptions.  In the event of a problem, which would
 * only be a real problem with the registry, there isn't
 * much anyone could do about it and so the routine
 * simply continues.
*/
public class Usage {
    // Prefixes on components named in Usage records
    public static final String API_PREFIX = "state.usage.api.";
    public static final String MML_PREFIX = "state.usage.mml.";

    public static void recordApi(String component, String fun, String server) {
	// Example: recordApi("c", "f", "s") counts under "state.usage.api.c.f.s".
	String key = API_PREFIX + component + "." + fun + "." + server;
	incrementUsage(key);
    }

    public static void recordMML(String command) {
	String key = MML_PREFIX + command;
	incrementUsage(key);
    }

    /**
     * A missing, unreadable or non-numeric count restarts at 1. Failures never reach the caller.
     */
    private static void incrementUsage(String key) {
	String count;
	try {
	    count = Registry.get(key);
	} catch (IOException io) {
	    count = null;
	}
	if (count == null) {
	    count = "0";
	}
	int x;
	try {
	    x = Integer.parseInt(count);
	} catch (Exception ex) {
	    x = 0;
	}
	x++;
	// If set or commit fails the error is dropped, and the count may not advance.
	try {
	    Registry.set(key, Integer.toString(x));
	    // Commits after every increment, so each recorded call is persisted on its own.
	    Registry.commit();
	} catch (IOException io) {
	    // can't do a thing
	}
    }

    /*-------------------------------------------------------------------------*/

    // unit test.
    public static void main(String args[]) {
	if (args.length == 3) {
	    recordApi(args[0], args[1], args[2]);
	} else if (args.length == 1) {
	    recordMML(args[0]);
	} else {
	    System.out.println("Bad usage");
	}
    }

    private Usage() { }
}
