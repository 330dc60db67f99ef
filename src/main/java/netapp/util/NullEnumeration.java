/*
 * Gives an Enumeration that is empty from the start: hasMoreElements always answers false, and
 * nextElement always throws NoSuchElementException.
 */
package netapp.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** <B>NullEnumeration</B>
 * An Enumeration with no elements.
 */
public class NullEnumeration implements Enumeration {

    public boolean hasMoreElements() {
	return false;
    }

    public Object nextElement() {
	throw new NoSuchElementException();
    }
}
