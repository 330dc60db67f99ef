package netapp.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/** Edits and runs /etc/rc, the commands the appliance runs at boot. */
public class EtcRc {
	public static String filename = "/etc/rc";

	/**
	 * A missing file reads as no lines, and write then creates it.
	 */
	static Vector read() throws IOException {
		Vector lines = new Vector();
		BufferedReader r;
		try {
			r = new BufferedReader(new FileReader(filename));
		} catch (java.io.FileNotFoundException e) {
			return lines;
		}
		String line;
		while ((line = r.readLine()) != null)
			lines.addElement(line);
		r.close();
		return lines;
	}

	static void write(Vector lines) throws IOException {
		PrintWriter w = new PrintWriter(new FileWriter(filename));
		for (int i = 0; i < lines.size(); i++)
			w.println((String)lines.elementAt(i));
		w.close();
		// PrintWriter hides write errors; checkError after close reports them.
		if (w.checkError())
			throw new IOException("error writing " + filename);
	}

	private static String firstWord(String line) {
		StringTokenizer st = new StringTokenizer(line);
		return st.hasMoreTokens() ? st.nextToken() : "";
	}

	/** True if the line, enabled or commented out with a leading '#', starts with the words. */
	private static boolean matches(String line, String prefix) {
		// One leading '#' is dropped, so a commented-out line still matches and can be replaced.
		// The prefix must end at white space or at the end of the line: "ifconfig e0" does not
		// match "ifconfig e0a".
		line = line.trim();
		if (line.startsWith("#"))
			line = line.substring(1);
		return line.startsWith(prefix) && (line.length() == prefix.length()
			|| Character.isWhitespace(line.charAt(prefix.length())));
	}

	/** Index of the first line whose first word is one of the words, or -1. */
	private static int findWord(Vector lines, String words, int from) {
		for (int i = from; i < lines.size(); i++) {
			String w = firstWord((String)lines.elementAt(i));
			// The spaces on both sides make this a whole-word match, so "vif" does not match
			// "vifs". An empty word list matches nothing.
			if (w.length() > 0 && (" " + words + " ").indexOf(" " + w + " ") >= 0)
				return i;
		}
		return -1;
	}

	/**
	 * Puts the line in place of the first line that starts with the words replace (an empty
	 * line removes that one). If there is none and addIt is set, the line goes after the first
	 * line starting with one of the words of after and the lines like it or the new line that
	 * follow it, but before any line starting with one of the words of before; with no such
	 * line it goes at the end if atEnd is set, at the top otherwise.
	 */
	public static void setLine(String line, String replace, String after, String before,
		boolean atEnd, boolean addIt) throws IOException
	{
		Vector lines = read();
		// Only the first matching line is replaced or removed.
		for (int i = 0; i < lines.size(); i++) {
			if (matches((String)lines.elementAt(i), replace)) {
				if (line.equals(""))
					lines.removeElementAt(i);
				else
					lines.setElementAt(line, i);
				write(lines);
				return;
			}
		}
		// Nothing matched, so the file is left unwritten when there is nothing to add.
		if (!addIt || line.equals(""))
			return;
		insert(lines, line, after, before, atEnd);
		write(lines);
	}

	private static void insert(Vector lines, String line, String after, String before,
		boolean atEnd)
	{
		int pos = findWord(lines, after, 0);
		if (pos >= 0) {
			// Lines like the new one are those whose first word is in after or is the new line's
			// first word. For an ifconfig line this gives "hostname vif ifconfig ifconfig"; a
			// commented-out one adds "#ifconfig".
			String like = after + " " + firstWord(line);
			// Steps only past the run of lines right after the found line, which ends at the first
			// line whose first word is not in like. For example, with [hostname h, vif create ...,
			// ifconfig e0 ..., route add ...], a new ifconfig line goes at index 3.
			while (++pos < lines.size() && findWord(lines, like, pos) == pos)
				;
		} else {
			pos = atEnd ? lines.size() : 0;
		}
		// A line of before that comes earlier than pos wins, so the new line never lands after it.
		int b = findWord(lines, before, 0);
		if (b >= 0 && b < pos)
			pos = b;
		lines.insertElementAt(line, pos);
	}

	/** Sets the ifconfig line of the interface; the line of an interface that is not to be up is commented out. */
	public static void setIfconfigLine(boolean up, String iface, String line) throws IOException {
		// The commented-out form still replaces the interface's line, since matches ignores one
		// leading '#'.
		setLine(up ? line : "#" + line, "ifconfig " + iface, "hostname vif ifconfig", "", true, true);
	}

	public static void removeIfconfigLine(String iface) throws IOException {
		// With addIt false and an empty line, this only removes an existing line.
		setLine("", "ifconfig " + iface, "", "", false, false);
	}

	/** Sets (or with an empty cmd removes) the "vif create <policy> <name> ..." line of the vif. */
	public static void setVifLine(String name, String cmd, boolean atEnd, boolean addIt)
		throws IOException
	{
		Vector lines = read();
		for (int i = 0; i < lines.size(); i++) {
			StringTokenizer st = new StringTokenizer((String)lines.elementAt(i));
			// The third token, the policy, is read but not compared, so any policy matches.
			if (st.countTokens() >= 4 && st.nextToken().equals("vif")
				&& st.nextToken().equals("create") && st.nextToken() != null
				&& st.nextToken().equals(name)) {
				if (cmd.equals(""))
					lines.removeElementAt(i);
				else
					lines.setElementAt(cmd, i);
				write(lines);
				return;
			}
		}
		if (!addIt || cmd.equals(""))
			return;
		// Vif lines go after hostname and vif lines, but before the first ifconfig line.
		insert(lines, cmd, "hostname vif", "ifconfig", atEnd);
		write(lines);
	}

	/** Rewrites the hostname, vif and ifconfig lines from the options in the registry. */
	public static void updateFromRegistry() throws IOException {
		String hostname = Registry.get(NetworkInterface.HOSTNAME_KEY);
		// With no hostname key, the hostname line is left as it is.
		if (hostname != null)
			setLine("hostname " + hostname, "hostname", "", "", false, true);
		Vector vifs = names("options.vif.");
		for (int i = 0; i < vifs.size(); i++) {
			String vif = (String)vifs.elementAt(i);
			String links = Registry.get("options.vif." + vif + ".links");
			String policy = Registry.get("options.vif." + vif + ".xmitpolicy");
			// A vif missing either key is left alone. For vif0, links "e0,e1" and policy "multi"
			// give "vif create multi vif0 e0 e1".
			if (links != null && policy != null)
				setVifLine(vif, "vif create " + policy + " " + vif + " "
					+ links.replace(',', ' '), true, true);
		}
		Vector ifs = names(NetworkInterface.OPTIONS_IF_PREFIX);
		for (int i = 0; i < ifs.size(); i++) {
			String iface = (String)ifs.elementAt(i);
			NetworkInterface ni = new NetworkInterface(iface, true);
			// Every interface in the registry gets an enabled line.
			setIfconfigLine(true, iface, ni.commandForRc());
		}
	}

	/** The names one level below the registry prefix. */
	private static Vector names(String prefix) throws IOException {
		Vector v = new Vector();
		String cookie = Registry.walkinit(prefix);
		String key;
		while ((key = Registry.walknext(cookie)) != null) {
			// With the prefix "options.vif.", the key "options.vif.vif0.links" gives "vif0". A
			// repeated name is listed once.
			String name = key.substring(prefix.length());
			if (name.indexOf('.') > 0)
				name = name.substring(0, name.indexOf('.'));
			if (!v.contains(name))
				v.addElement(name);
		}
		Registry.walkend(cookie);
		return v;
	}

	/** Runs the commands of /etc/rc on the console, one line at a time. */
	public static void run() throws IOException {
		Vector lines = read();
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String)lines.elementAt(i)).trim();
			// Blank lines and '#' lines are skipped; the rest run in file order, each trimmed.
			if (line.length() > 0 && !line.startsWith("#"))
				ONTAP.systemGrab(line);
		}
	}
}
