package netapp.util;

import java.io.IOException;

/**
 * All storage is behind the native methods; the Java code adds defaults, walks and self-tests.
 */
public class Registry {

    public native static void load(String dir) throws IOException;

    /** commit registry changes */
    public static void commit() throws IOException
    {
    	commit(null);
    }

    public native static void commit(String suffix) throws IOException;
    
    public native static String get(String key) throws IOException;

    public static String get(String key, String defaultValue) throws IOException
    {
	String value = get(key);
	// Only a missing key (null) takes the default; an empty value is kept.
	if (value == null) value = defaultValue;
	return value;
    }

    public static String getAndLogError(String key, String defaultValue)
    {
	String value = null;
	try {
	    value = get(key, defaultValue);
	} catch (IOException e) {
	    // The error is logged and not thrown; value stays null, so the default below applies.
	    ONTAP.syslog(ONTAP.LOG_ERR, "IOException while getting key=" + key +
			 " exception=" + e.toString());
	}
	if (value == null) value = defaultValue;
	return value;
    }

    public native static void set(String key, String val) throws IOException;

    /**
     * Set the given key and value, returning any warning string.  If
     * this method does not fail, a null is returned from this
     * method if there is no warning.  If the protocol fails this
     * method will throw an IOException rather than return no warning.
     * @param key the key specifier.
     * @param val the value to give the specified key.
     * @return a warning describing any problems with setting the
     * provided key to the value provided, or a null if there were no
     * problems.
     */
    public static String setAndGetWarning(String key, String val) throws IOException {
	try {
            // Goes through the registry shell command at advanced privilege so its printed output
            // can be returned as the warning. Empty output counts as no warning.
            String warning = ONTAP.systemGrab(new String[] { "registry", "set", key, val }, ONTAP.SH_PRIV_ADVANCED);
            if (warning != null && !warning.equals("")) {
                return warning;
            }
            return null;
        } catch (Exception e) {
	    // ONTAP.systemGrab() throws "Exception", convert to IOException.
            throw new IOException(e.getMessage());
        }
    }

    public native static void delete(String key) throws IOException;

    public static void deleteTree(String prefix) throws IOException
    {
	String key, cookie;
	cookie = walkinit(prefix);
	// Deletes each key as the walk returns it.
	while ((key = walknext(cookie)) != null) {
	    delete(key);
	}
    }

    public native static String walkinit(String prefix);
    public native static String walknext(String cookie) throws IOException;
    public static RegistryItem walknextitem(String cookie) throws IOException {
	String key = walknext(cookie);
	if (key == null) {
	    return null;
	} else {
	    // The value comes from a separate get call per key.
	    String val = get(key);
	    return new RegistryItem(key, val);
	}
    }
    public native static void walkend(String cookie);

    public static void main(String[] args)
    {
	try {
	    String call = "basic";
	    // "utf8" deletes each test key after checking it, "utf8keep" leaves them, and anything
	    // else runs the basic test.
	    if (args.length >= 1) call = args[0];
	    if (call.equals("utf8"))
		test_utf8(false);
	    else if (call.equals("utf8keep"))
		test_utf8(true);
	    else
		test_basic();
	} catch (IOException e) {
	    System.out.println("Registry.main caught IOException e=" + e.getMessage());
	    e.printStackTrace();
	} catch (Exception e) {
	    System.out.println("Registry.main caught Exception e=" + e.getMessage());
	    e.printStackTrace();
	}
    }

    private static void test_utf8(boolean keep) throws IOException
    {
	System.out.println("Registry test utf8 - Begin");
	// some basic sanity tests before testing everything
	set("state.debug.utf8.one", "one");
	set("state.debug.utf8.two", "two\u0222xxx");

	// test utf8 conversions
	for (int n=1; n < 65536; n++) {
	    // Covers every 16-bit char value from 1 to 65535, surrogate halves included, in both key
	    // and value.
	    char ch = (char)n;
	    String key="state.debug.utf8." + Integer.toString(n) + "." + ch;
	    String body="val" + ch ;
	    // "val" plus one char is always 4 chars.
	    if (body.length() != 4)
		System.out.println("Registry test utf8 - Unexpected length?");
	    set(key, body);
	    // Each value must read back exactly as written.
	    if (!body.equals(get(key))) {
		System.out.println("Registry test utf8 - FAIL at n=" + n);
	    }
	    if (!keep) delete(key);
	}
	System.out.println("Registry test utf8 - End");
    }

    private static void test_basic() throws IOException
    {
	System.out.println("Registry test main - Begin");
	String x;
	x = get("xyzzy");
	System.out.println("Registry before get=" +x);
	set("xyzzy", "that");
	x = get("xyzzy");
	System.out.println("Registry after get=" +x);

	set("xyzzy.this", "one");
	set("xyzzy.that", "two");
	set("xyzzy.them", "two");

	{
	    String cookie, key;
	    System.out.println("Registry before deleting");
	    // Prefix "x" lists every key starting with x, the xyzzy keys among them.
	    cookie = walkinit("x");
	    System.out.println("cookie="+cookie);
	    while ((key = walknext(cookie)) != null) {
		String val;
		if ((val = get(key)) == null) {
		    System.out.println(key+" returns null?");
		    break;
		} else {
		    System.out.println(key+"="+val);
		}
	    }
	    // The trailing dot limits the delete to keys under "xyzzy.", so "xyzzy" itself stays.
	    deleteTree("xyzzy.");
	    System.out.println("Registry after deleting");
	    cookie = walkinit("x");
	    System.out.println("cookie="+cookie);
	    while (true) {
		String val;
		if ((key = walknext(cookie)) == null) break;
		if ((val = get(key)) == null) {
		    System.out.println(key+" returns null?");
		    break;
		} else {
		    System.out.println(key+"="+val);
		}
	    }
	}
	System.out.println("Registry test main - End");
    }
}
