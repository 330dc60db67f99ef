package netapp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/** Reads and edits /etc/hosts, one HostsEntry a line. */
public class EtcHosts {
	public static String filename = "/etc/hosts";

	/**
	 * A missing file reads as no entries, so setHostAddr then writes a file that holds only the
	 * new line.
	 */
	private static Vector read() throws IOException {
		Vector entries = new Vector();
		BufferedReader r;
		try {
			r = new BufferedReader(new FileReader(filename));
		} catch (java.io.FileNotFoundException e) {
			return entries;
		}
		String line;
		while ((line = r.readLine()) != null)
			entries.addElement(new HostsEntry(line));
		r.close();
		return entries;
	}

	private static HostsEntry find(Vector entries, String name) {
		for (int i = 0; i < entries.size(); i++) {
			HostsEntry e = (HostsEntry)entries.elementAt(i);
			// Lines with no host names, such as comments and blank lines, never match.
			if (e.hostNames != null && e.hasName(name))
				return e;
		}
		return null;
	}

	/** The address of the host name, or null if /etc/hosts does not name it. */
	public static String getHostByName(String name) throws IOException {
		// The file is read again on each call; nothing is cached.
		HostsEntry e = find(read(), name);
		return e == null ? null : e.ipAddress;
	}

	public static void setHostAddr(String addr, String name) throws IOException {
		setHostAddr(addr, name, null, null);
	}

	/** Gives the host name the address, on its own line or a new one at the end. */
	public static void setHostAddr(String addr, String name, String alias, String comment)
		throws IOException
	{
		// Only the first line that names the host is changed; later ones are kept as they are.
		Vector entries = read();
		HostsEntry e = find(entries, name);
		if (e == null) {
			entries.addElement(new HostsEntry(addr, name, alias, comment));
		} else {
			e.setAddress(addr);
			// The alias and comment of an existing line are set even when they are null, as the
			// two-argument form passes them.
			e.setAlias(alias);
			e.setComment(comment);
		}
		// The whole file is rewritten from the parsed entries, each through getLine.
		PrintWriter w = new PrintWriter(new FileWriter(filename));
		for (int i = 0; i < entries.size(); i++)
			w.println(((HostsEntry)entries.elementAt(i)).getLine());
		w.close();
		// PrintWriter hides write errors, so they are checked only after close.
		if (w.checkError())
			throw new IOException("error writing " + filename);
	}
}
