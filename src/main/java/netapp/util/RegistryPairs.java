/*
 * Exposes the local registry as a Pairs layer: names, with any "reg." prefix removed, are read and
 * written through Registry, and a parent Pairs, if set, fills in values and names the registry
 * lacks.
 */
package netapp.util;

import java.io.IOException;
import java.util.Enumeration;

public class RegistryPairs extends NestedPairs {

    public String get(String name)
    {
	String value = null;
	if (name.startsWith("reg."))
	    name = name.substring(4);
	try {
	    value = Registry.get(name);
	} catch (IOException e) {
	    // A failed read counts as a missing key, so the parent is asked instead.
	    value = null;
	} catch(java.lang.NoClassDefFoundError e) {
	    ONTAP.syslog(ONTAP.LOG_ERR, "Java detected a NoClassDefFoundError. This could be caused by updating the Java class (zip) files and not rebooting.");
	    // Logged, then rethrown so callers still see the error.
	    throw e;
	}
	if (value==null) {
	    if (this.parent() != null)
		value = this.parent().get(name);
	}
	return value;
    }

    public void set(String name, String value)
    {
	// Null names or values are ignored, and a failed write is dropped silently.
	if (value==null || name==null) return;
	if (name.startsWith("reg."))
	    name = name.substring(4);
	try {
	    Registry.set(name, value);
	} catch (IOException e) {
	}
    }

    public Enumeration getNames() {
        return getNames("");
    }

    public SortableVector getNamesVector(String prefix) {
        SortableVector v = new SortableVector();
	String cookie = Registry.walkinit(prefix);
	while (true) {
	    String name;
	    try {
		name = Registry.walknext(cookie);
	    } catch (IOException e) {
		name = null;
	    }
	    if (name == null)
		break;
	    v.addElement(name);
	}
	
	// Add any names from the parent that are not in the list yet.
	if (this.parent() != null) {
	    // Parent names are appended only when absent, so registry names come first and each name
	    // appears once.
	    Enumeration e = this.parent().getNames(prefix);
	    while (e.hasMoreElements()) {
		String name = (String)e.nextElement();
		if (!v.contains(name))
		    v.addElement(name);
	    }
	}
        return v;
    }

    public RegistryPairs()
    {
	this(null, null);
    }

    public RegistryPairs(Pairs parent)
    {
	this(parent, null);
    }

    public RegistryPairs(Pairs parent, String name)
    {
	super(parent, name);
    }
}
