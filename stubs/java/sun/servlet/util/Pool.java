/*
 * Replacement of outside code (the servlet kit's object pool), written from
 * its callers in netapp.servlet: a thread-safe pool of reusable objects of one
 * class, made by name with the class's public no-argument constructor.
 */
package sun.servlet.util;

import java.util.Vector;

public class Pool {

	private String className;
	private Vector free = new Vector();

	public Pool(String className) {
		this.className = className;
	}

	/** Returns a pooled object, or a new one when none is free. */
	public synchronized Object alloc() {
		if (free.size() > 0) {
			Object o = free.lastElement();
			free.removeElementAt(free.size() - 1);
			return o;
		}
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Pool: cannot make " + className + ": " + e);
		}
	}

	/** Gives an object back to the pool for reuse. */
	public synchronized void free(Object o) {
		free.addElement(o);
	}
}
