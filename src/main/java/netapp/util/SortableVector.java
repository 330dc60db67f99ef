package netapp.util;

import java.util.Vector;

/** <B>SortableVector</B>
 * A Vector of Strings that can sort itself in place.
 */
public class SortableVector extends Vector {

    public void sort() {
	String[] s = new String[size()];
	// Every element must be a String, or copyInto throws ArrayStoreException.
	copyInto(s);
	Sorter.sort(s);
	for (int i = 0; i < s.length; i++)
	    setElementAt(s[i], i);
    }
}
