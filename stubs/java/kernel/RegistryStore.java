// Stand-in for the appliance's kernel: the registry, a sorted key/value store that the natives of
// netapp.util.Registry bridge to. It lives in memory and is saved to <dir>/registry (the dir given
// to load, normally /etc, the root volume's etc/). Until load is called it is memory only. Some
// keys make the host act when set (see set); status.vols.<v>.* sizes are read off /vol (kernel.cmd.df).
package kernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import netapp.jaf.Jaf;

public class RegistryStore {

	private static TreeMap map = new TreeMap();
	private static String dir = null;		// where load read the registry; null = memory only
	private static Hashtable walks = new Hashtable();	// cookie -> String[] {prefix, last key}
	private static int nextCookie = 1;

	/** Reads <dir>/registry (empty when the file is missing), then notes what the machine has. */
	public static synchronized void load(String d) throws IOException {
		if (d == null)
			d = "/etc";
		if (!new File(d).isDirectory())
			throw new IOException(d + ": no such directory");
		TreeMap m = new TreeMap();
		File f = new File(d, "registry");
		if (f.exists()) {
			Properties p = new Properties();
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			m.putAll(p);
		}
		// nor a licence key that a file brings (see set)
		m.subMap("options.license.", "options.license/").clear();
		map = m;
		dir = d;
		seed();
	}

	/** Saves to <dir>/registry, or <dir>/registry<suffix> when a suffix is given. */
	public static synchronized void commit(String suffix) throws IOException {
		if (dir == null)
			return;
		File f = new File(dir, "registry" + (suffix == null ? "" : suffix));
		File tmp = new File(dir, f.getName() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			StringBuffer b = new StringBuffer();
			for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry e = (Map.Entry) i.next();
				b.setLength(0);
				escape(b, (String) e.getKey(), true);
				b.append('=');
				escape(b, (String) e.getValue(), false);
				b.append('\n');
				out.write(b.toString().getBytes("ISO-8859-1"));
			}
		} finally {
			out.close();
		}
		if (!tmp.renameTo(f))
			throw new IOException("cannot write " + f);
	}

	public static synchronized String get(String key) {
		return (String) map.get(key);
	}

	public static void set(String key, String val) throws IOException {
		if (key == null)
			throw new IOException("null key");
		// the stand-in has no licence to check a key against: it refuses every licence key
		if (key.startsWith("options.license."))
			return;
		// root's password (the admin API's setup): the host sets it, the registry keeps no clear text
		if (key.equals("options.password.root")) {
			if (val != null)
				kernel.cmd.passwd.set("root", val);
			return;
		}
		synchronized (RegistryStore.class) {
			if (val == null)
				map.remove(key);
			else
				map.put(key, val);
		}
		// options.NAME.enable of an installed service: the host starts or stops it through Jaf, as the
		// kernel does, whoever sets the key (the console's options, JafUtil, the admin API)
		String svc = key.length() > 15 && key.startsWith("options.") && key.endsWith(".enable")
			? key.substring(8, key.length() - 7) : null;
		if (svc == null || val == null || get("etc.installed.service." + svc) == null)
			return;
		String v = val.toLowerCase();
		if (v.matches("on|1|yes|true|off|0|no|false"))
			Jaf.serviceEnable(svc, v.matches("on|1|yes|true"), false);
	}

	public static synchronized void delete(String key) {
		if (key != null)
			map.remove(key);
	}

	public static String walkinit(String prefix) {
		// a walk over all of status.vols. (NDMP's file-system query) finds the sizes df shows now
		if (prefix == null || "status.vols.".startsWith(prefix))
			kernel.cmd.df.keep();
		return walk(prefix);
	}

	private static synchronized String walk(String prefix) {
		String cookie = "walk" + (nextCookie++);
		walks.put(cookie, new String[] { prefix == null ? "" : prefix, null });
		return cookie;
	}

	/** The next key after the last one returned that starts with the walk's prefix; null ends the walk. */
	public static synchronized String walknext(String cookie) throws IOException {
		String[] w = cookie == null ? null : (String[]) walks.get(cookie);
		if (w == null)
			return null;	// a walk that has ended (or none) has no more keys
		String key = (String) (w[1] == null ? map.ceilingKey(w[0]) : map.higherKey(w[1]));
		if (key == null || !key.startsWith(w[0])) {
			walks.remove(cookie);
			return null;
		}
		w[1] = key;
		return key;
	}

	public static synchronized void walkend(String cookie) {
		if (cookie != null)
			walks.remove(cookie);
	}

	/** Keys that describe this machine: its interfaces, name, kind and volumes. Never a licence. */
	private static void seed() {
		try {
			if (!map.containsKey("options.system.hostname"))
				map.put("options.system.hostname", InetAddress.getLocalHost().getHostName());
		} catch (IOException e) {
		}
		if (!map.containsKey("snmp.1.3.6.1.2.1.1.2.0"))
			map.put("snmp.1.3.6.1.2.1.1.2.0", ".1.3.6.1.4.1.789.2.1");
		try {
			for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				String p = "status.if." + ni.getName() + ".";
				String addr = "";
				for (Iterator i = ni.getInterfaceAddresses().iterator(); i.hasNext(); ) {
					InterfaceAddress ia = (InterfaceAddress) i.next();
					if (ia.getAddress().getAddress().length != 4)
						continue;
					int bits = ia.getNetworkPrefixLength();
					long mask = bits == 0 ? 0 : (0xffffffffL << (32 - bits)) & 0xffffffffL;
					addr = ia.getAddress().getHostAddress() + "," + dotted(mask)
						+ (ia.getBroadcast() == null ? "" : "," + ia.getBroadcast().getHostAddress());
					break;
				}
				map.put(p + "up", ni.isUp() ? "on" : "off");
				map.put(p + "addr", addr);
				map.put(p + "mtusize", Integer.toString(ni.getMTU()));
				map.put(p + "mtusize_default", Integer.toString(ni.getMTU()));
				map.put(p + "type", ni.isLoopback() ? "24" : "6");	// IFT_LOOP, IFT_ETHER
			}
		} catch (IOException e) {
		}
		if (!map.containsKey("status.cifs.config.configured"))	// CIFS state (kernel.cmd.cifs keeps it)
			map.put("status.cifs.config.configured", "false");
		if (!map.containsKey("status.cifs.config.ntfs_only"))
			map.put("status.cifs.config.ntfs_only", "off");
		map.put("status.cifs.config.etcpasswd-exists", new File(dir, "passwd").exists() ? "true" : "false");
		String[] vols = new File("/vol").list();
		for (int i = 0; vols != null && i < vols.length; i++) {
			if (!new File("/vol", vols[i]).isDirectory())
				continue;
			if (!map.containsKey("status.vols." + vols[i] + ".state"))
				map.put("status.vols." + vols[i] + ".state", "online");
			try {
				kernel.cmd.vol.options(vols[i]);
			} catch (IOException e) {
			}
			if (new File("/vol/" + vols[i] + "/etc").isDirectory() && !map.containsKey("status.wafl.rootvolume"))
				map.put("status.wafl.rootvolume", vols[i]);
		}
	}

	private static String dotted(long m) {
		return (m >> 24 & 255) + "." + (m >> 16 & 255) + "." + (m >> 8 & 255) + "." + (m & 255);
	}

	/** As java.util.Properties writes it, so Properties.load reads it back. */
	private static void escape(StringBuffer b, String s, boolean key) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '=' || c == ':' || c == '#' || c == '!' || (c == ' ' && (key || i == 0)))
				b.append('\\').append(c);
			else if (c == '\n')
				b.append("\\n");
			else if (c == '\r')
				b.append("\\r");
			else if (c == '\t')
				b.append("\\t");
			else if (c == '\f')
				b.append("\\f");
			else if (c < 0x20 || c > 0x7e)
				b.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
			else
				b.append(c);
		}
	}
}
