package netapp.servlets.util;

import java.io.IOException;
import java.util.Enumeration;

import netapp.util.NestedPairs;
import netapp.util.Pairs;
import netapp.util.Registry;
import netapp.util.RegistryItem;

/**
 * The values of a sequence of API calls (the pages of a wizard), nested over the
 * defaults. They are kept in the registry between calls, under
 * getTransactionLocation() + cookie + "." + obj + ".".
 */
public abstract class Transaction extends NestedPairs {
	private String m_cookie;
	private String m_obj;

	public abstract String getTransactionLocation();

	private String prefix(String obj) {
		// e.g. location "L.", cookie "c1", obj "Setup" gives "L.c1.Setup.".
		return getTransactionLocation() + m_cookie + "." + obj + ".";
	}

	/** Takes up the values stored under the cookie for the object. */
	public Transaction(Pairs parent, String obj, String cookie) {
		super(parent);
		m_obj = obj;
		m_cookie = cookie;
		String prefix = prefix(obj);
		String walk = Registry.walkinit(prefix);
		try {
			RegistryItem item;
			// The prefix is stripped, so stored values come back under the names they were set by,
			// in this level over the parent's.
			while ((item = Registry.walknextitem(walk)) != null)
				super.set(item.key.substring(prefix.length()), item.value);
		} catch (IOException e) {
			// nothing stored yet
		} finally {
			// The walk is ended even when it fails.
			Registry.walkend(walk);
		}
	}

	/** Saves the values of this transaction (not its parent's) in the registry. */
	public void store() {
		String prefix = prefix(m_obj);
		try {
			// Only this level's names, so the parent's defaults are not copied to the registry.
			for (Enumeration e = getNamesNoRecursion(); e.hasMoreElements();) {
				String name = (String)e.nextElement();
				Registry.set(prefix + name, getNoRecursion(name));
			}
			// One commit after all the sets.
			Registry.commit();
		} catch (IOException e) {
			// Turned unchecked, so store declares no IOException.
			throw new RuntimeException("cannot store the transaction: " + e.getMessage());
		}
	}

	/** Drops the values kept for the object under this cookie. */
	public void removeAll(String obj) {
		try {
			Registry.deleteTree(prefix(obj));
			Registry.commit();
		} catch (IOException e) {
			throw new RuntimeException("cannot remove the transaction: " + e.getMessage());
		}
		// The local table is cleared only for this transaction's own object; for others only the
		// registry entries go.
		if (obj.equals(m_obj))
			table.clear();
	}
}
