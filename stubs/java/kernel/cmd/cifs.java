// Stand-in for the appliance's kernel: the console's "cifs" command. CIFS needs its licence
// (options.license.cifs). Its state is the registry key the code reads (snmp ...789.1.7.1.1.0:
// 2 running, 1 licensed, 0 unlicensed) and status.cifs.config.*; the shares are lines of
// /etc/cifsconfig_share.cfg: name, path, comment, maxusers, forcegroup, access (tab-separated;
// access is "[g:]who=rights" joined by ';'). The stand-in serves no CIFS clients itself.
// cifs [restart | terminate [-t MIN] | setup ... | audit save -f|clear | shares [NAME] |
// shares -add NAME PATH [opts] | -change NAME [opts] | -delete NAME | access [-delete] SHARE [-g] WHO [RIGHTS]]
package kernel.cmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import kernel.Command;
import kernel.RegistryStore;

public class cifs implements Command {
	static final String STATE = "snmp.1.3.6.1.4.1.789.1.7.1.1.0";
	static final File SHARES = new File(kernel.Console.ETC, "cifsconfig_share.cfg");

	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String op = argv.length > 1 ? argv[1] : "";
		boolean running = "2".equals(RegistryStore.get(STATE));
		if (!nfs.licensed("cifs")) {
			RegistryStore.set(STATE, "0");
			err.println("cifs: CIFS is not licensed.");
			return 1;
		}
		if (op.equals("")) {
			out.println(running ? "CIFS local server is running." : "CIFS not running.");
		} else if (op.equals("setup")) {
			String wins = "";
			for (int i = 2; i < argv.length; i++) {
				if (argv[i].equals("-w") && i + 1 < argv.length)
					wins += (wins.length() > 0 ? "," : "") + argv[++i];
				else if (argv[i].equals("-name") && i + 1 < argv.length)
					RegistryStore.set("status.cifs.config.filername", argv[++i]);
				else if ((argv[i].equals("-domain") || argv[i].equals("-workgroup")) && i + 1 < argv.length)
					RegistryStore.set("status.cifs.config.ntdomain", argv[++i]);
				else if (argv[i].equals("-NTFSonly"))
					RegistryStore.set("status.cifs.config.ntfs_only", "on");
				else if (argv[i].equals("-root") && i + 1 < argv.length)
					i++;
			}
			RegistryStore.set("options.cifs.wins_servers", wins);
			if (RegistryStore.get("status.cifs.config.ntfs_only") == null)
				RegistryStore.set("status.cifs.config.ntfs_only", "off");
			RegistryStore.set("status.cifs.config.configured", "true");
			RegistryStore.set("status.cifs.config.etcpasswd-exists",
				new File(kernel.Console.ETC, "passwd").exists() ? "true" : "false");
			RegistryStore.set(STATE, "2");
			out.println("CIFS local server is running.");
		} else if (op.equals("restart")) {
			if (!"true".equals(RegistryStore.get("status.cifs.config.configured"))) {
				err.println("cifs restart: CIFS is not set up; use \"cifs setup\" first");
				return 1;
			}
			RegistryStore.set(STATE, "2");
			out.println("CIFS local server is running.");
		} else if (op.equals("terminate")) {
			if (!running) {
				out.println("CIFS not running.");
				return 1;
			}
			int min = 0;
			for (int i = 2; i + 1 < argv.length; i++)
				if (argv[i].equals("-t"))
					min = Integer.parseInt(argv[i + 1]);
			// a notice each second; the caller aborts a delayed shutdown by sending ^C
			for (int left = min * 60; left > 0; left--) {
				out.println("CIFS local server is shutting down in " + left + " seconds.");
				out.flush();
				for (int i = 0; i < 10; i++, Thread.sleep(100))
					if (in.available() > 0 && in.read() == 3) {
						out.println("CIFS shutdown aborted.");
						return 1;
					}
			}
			RegistryStore.set(STATE, "1");
			out.println("CIFS local server is shutting down...");
		} else if (op.equals("audit") && argv.length >= 3 && argv[2].equals("save")) {
			out.println("Saving the CIFS audit log.");
		} else if (op.equals("audit") && argv.length == 3 && argv[2].equals("clear")) {
			out.println("Cleared the CIFS audit log.");
		} else if (op.equals("shares") || op.equals("access")) {
			if (!running) {
				err.println("CIFS not running.");
				return 1;
			}
			return op.equals("shares") ? shares(argv, out, err) : access(argv, err);
		} else {
			err.println("usage: cifs [restart|terminate|setup|audit|shares|access] ...");
			return 1;
		}
		RegistryStore.commit(null);
		return 0;
	}

	static Vector read() throws Exception {
		Vector v = new Vector();
		if (!SHARES.exists())
			return v;
		BufferedReader r = new BufferedReader(new FileReader(SHARES));
		String line;
		while ((line = r.readLine()) != null)
			if (line.length() > 0 && !line.startsWith("#"))
				v.addElement((line + "\t\t\t\t\t").split("\t", -1));
		r.close();
		return v;
	}

	static void write(Vector v) throws Exception {
		PrintWriter w = new PrintWriter(new FileWriter(SHARES));
		for (int i = 0; i < v.size(); i++) {
			String[] s = (String[]) v.elementAt(i);
			w.println(s[0] + "\t" + s[1] + "\t" + s[2] + "\t" + s[3] + "\t" + s[4] + "\t" + s[5]);
		}
		w.close();
	}

	static String[] find(Vector v, String name) {
		for (int i = 0; i < v.size(); i++)
			if (((String[]) v.elementAt(i))[0].equalsIgnoreCase(name))
				return (String[]) v.elementAt(i);
		return null;
	}

	private int shares(String[] argv, PrintStream out, PrintStream err) throws Exception {
		Vector v = read();
		String op = argv.length > 2 ? argv[2] : "";
		String[] s = argv.length > 3 ? find(v, argv[3]) : null;
		if (op.equals("-add") && argv.length >= 5) {
			if (s != null) {
				err.println("cifs shares: share " + argv[3] + " already exists");
				return 1;
			}
			if (!new File(argv[4]).isDirectory()) {
				err.println("cifs shares: " + argv[4] + ": No such directory");
				return 1;
			}
			s = new String[] { argv[3], argv[4], "", "", "", "everyone=Full Control" };
			v.addElement(s);
			if (!options(s, argv, 5, err))
				return 1;
		} else if (op.equals("-change") && s != null) {
			if (!options(s, argv, 4, err))
				return 1;
		} else if (op.equals("-delete") && s != null) {
			v.removeElement(s);
		} else if (argv.length <= 3 && !op.startsWith("-")) {
			out.println("Name         Mount Point                       Description");
			for (int i = 0; i < v.size(); i++) {
				s = (String[]) v.elementAt(i);
				if (op.length() == 0 || s[0].equalsIgnoreCase(op)) {
					out.println(s[0] + "\t" + s[1] + "\t" + s[2]);
					StringTokenizer st = new StringTokenizer(s[5], ";");
					while (st.hasMoreTokens())
						out.println("\t\t" + st.nextToken().replace('=', '/').replaceFirst("^g:", ""));
				}
			}
			return 0;
		} else {
			err.println("cifs shares: " + (argv.length > 3 ? "no share named " + argv[3] : "bad arguments"));
			return 1;
		}
		write(v);
		return 0;
	}

	private static boolean options(String[] s, String[] argv, int i, PrintStream err) {
		for (; i < argv.length; i++) {
			String o = argv[i];
			if (o.equals("-nocomment"))
				s[2] = "";
			else if (o.equals("-nomaxusers"))
				s[3] = "";
			else if (o.equals("-noforcegroup"))
				s[4] = "";
			else if (i + 1 < argv.length && (o.equals("-comment") || o.equals("-maxusers") || o.equals("-forcegroup")))
				s[o.equals("-comment") ? 2 : o.equals("-maxusers") ? 3 : 4] = argv[++i].replace('\t', ' ');
			else {
				err.println("cifs shares: unknown option " + o);
				return false;
			}
		}
		return true;
	}

	private int access(String[] argv, PrintStream err) throws Exception {
		Vector v = read();
		int i = 2;
		boolean delete = argv.length > i && argv[i].equals("-delete");
		if (delete)
			i++;
		String[] s = argv.length > i ? find(v, argv[i++]) : null;
		boolean group = argv.length > i && argv[i].equals("-g");
		if (group)
			i++;
		if (s == null || argv.length != i + (delete ? 1 : 2)) {
			err.println("cifs access: " + (s == null ? "no such share" : "bad arguments"));
			return 1;
		}
		String who = (group ? "g:" : "") + argv[i];
		String acl = "";
		StringTokenizer st = new StringTokenizer(s[5], ";");
		while (st.hasMoreTokens()) {
			String e = st.nextToken();
			if (!e.startsWith(who + "="))
				acl += (acl.length() > 0 ? ";" : "") + e;
		}
		if (!delete)
			acl += (acl.length() > 0 ? ";" : "") + who + "=" + argv[i + 1];
		s[5] = acl;
		write(v);
		return 0;
	}
}
