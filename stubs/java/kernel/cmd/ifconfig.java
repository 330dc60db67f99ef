// Stand-in for the appliance's kernel: the console's "ifconfig". The stand-in's interfaces are
// those noted in the registry (status.if.<name>.*: up, addr "addr,netmask[,broadcast]", mtusize,
// mediatype, wins, trusted, partneraddr, flowcontrol); ifconfig changes that state only, never
// the machine's own interfaces. An address "`hostname`-IF" is looked up in /etc/hosts.
// ifconfig [-a | IF] | ifconfig IF [ADDR] [netmask M] [broadcast B] [mediatype T] [mtusize N]
//   [flowcontrol F] [partner P | -partner] [wins | -wins] [trusted | untrusted] [up | down]
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Vector;

import kernel.Command;
import kernel.RegistryStore;
import netapp.util.EtcHosts;

public class ifconfig implements Command {
	static final String P = "status.if.";

	static Vector interfaces() throws Exception {
		Vector v = new Vector();
		String key, c = RegistryStore.walkinit(P);
		while ((key = RegistryStore.walknext(c)) != null) {
			String n = key.substring(P.length(), key.lastIndexOf('.'));
			if (!v.contains(n))
				v.addElement(n);
		}
		return v;
	}

	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		Vector ifs = interfaces();
		if (argv.length <= 2) {
			for (int i = 0; i < ifs.size(); i++) {
				String n = (String) ifs.elementAt(i);
				if (argv.length == 1 || argv[1].equals("-a") || argv[1].equals(n))
					out.println(n + ": " + ("on".equals(RegistryStore.get(P + n + ".up")) ? "UP" : "DOWN")
						+ " addr " + RegistryStore.get(P + n + ".addr") + " mtu " + RegistryStore.get(P + n + ".mtusize"));
			}
			if (argv.length == 2 && !argv[1].equals("-a") && !ifs.contains(argv[1])) {
				err.println("ifconfig: " + argv[1] + ": no such interface");
				return 1;
			}
			return 0;
		}
		String n = argv[1];
		if (!ifs.contains(n)) {
			err.println("ifconfig: " + n + ": no such interface");
			return 1;
		}
		String[] a = (RegistryStore.get(P + n + ".addr") + ",,,").split(",", -1);
		String addr = a[0], mask = a[1], bcast = a[2];
		for (int i = 2; i < argv.length; i++) {
			String w = argv[i];
			String val = i + 1 < argv.length ? argv[i + 1] : null;
			if (w.equals("up") || w.equals("down"))
				RegistryStore.set(P + n + ".up", w.equals("up") ? "on" : "off");
			else if (w.equals("wins") || w.equals("-wins"))
				RegistryStore.set(P + n + ".wins", w.equals("wins") ? "on" : "off");
			else if (w.equals("trusted") || w.equals("untrusted"))
				RegistryStore.set(P + n + ".trusted", w.equals("trusted") ? "on" : "off");
			else if (w.equals("-partner"))
				RegistryStore.delete(P + n + ".partneraddr");
			else if (val != null && (w.equals("netmask") || w.equals("broadcast") || w.equals("partner"))) {
				if (!numeric(val)) {
					err.println("ifconfig: " + val + ": bad value for " + w);
					return 1;
				}
				if (w.equals("netmask"))
					mask = val;
				else if (w.equals("broadcast"))
					bcast = val;
				else
					RegistryStore.set(P + n + ".partneraddr", val);
				i++;
			} else if (val != null && (w.equals("mediatype") || w.equals("mtusize") || w.equals("flowcontrol"))) {
				RegistryStore.set(P + n + "." + w, val);
				i++;
			} else if (i == 2) {
				addr = resolve(w);
				if (addr == null) {
					err.println("ifconfig: " + w + ": bad address");
					return 1;
				}
				RegistryStore.set(P + n + ".up", "on");
			} else {
				err.println("ifconfig: " + w + ": bad value");
				return 1;
			}
		}
		RegistryStore.set(P + n + ".addr", addr + (mask.length() > 0 || bcast.length() > 0 ? "," + mask : "")
			+ (bcast.length() > 0 ? "," + bcast : ""));
		RegistryStore.commit(null);
		return 0;
	}

	static boolean numeric(String s) {
		String[] p = s.split("\\.", -1);
		if (p.length != 4)
			return false;
		for (int i = 0; i < 4; i++)
			try {
				int b = Integer.parseInt(p[i]);
				if (b < 0 || b > 255)
					return false;
			} catch (NumberFormatException e) {
				return false;
			}
		return true;
	}

	/** The numeric address of ADDR or of its name in /etc/hosts ("`hostname`" is the system's name). */
	static String resolve(String w) throws Exception {
		if (numeric(w))
			return w;
		w = w.replaceAll("`hostname`", String.valueOf(RegistryStore.get("options.system.hostname")));
		String a = EtcHosts.getHostByName(w);
		return a != null && numeric(a) ? a : null;
	}
}
