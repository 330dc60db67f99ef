// Stand-in for the appliance's kernel: the console's "vol" command. A volume is a directory under
// /vol (kernel.Snapshots); its state and options are registry keys status.vols.<v>.* and
// options.vols.<v>.*, its disks come from the stand-in's spare disks (kernel.cmd.disk).
// vol create V [-r N] [-l LANG] COUNT[@SIZE] | -d DISK..., vol add V ..., vol rename V NEW,
// vol online V [-f], vol offline V, vol destroy V [-f], vol options V [root | OPT VAL],
// vol lang V [LANG], vol status.
package kernel.cmd;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import kernel.Command;
import kernel.RegistryStore;
import kernel.Snapshots;

public class vol implements Command {
	// each volume's options.vols.<v>.* keys and their values when it is made (name, value, ...)
	static final String[] OPTIONS = { "nosnap", "off", "nosnapdir", "off", "minra", "off",
		"no_atime_update", "off", "nvfail", "off", "snapmirrored", "off", "create_ucode", "off",
		"convert_ucode", "off", "quotas", "off", "raidsize", "8", "lang", "C" };

	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String op = argv.length > 1 ? argv[1] : "status";
		String v = argv.length > 2 ? argv[2] : null;
		if (!op.equals("status") && v == null) {
			err.println("usage: vol create|add|rename|online|offline|destroy|options|lang|status VOLUME ...");
			return 1;
		}
		String st = v == null ? null : RegistryStore.get("status.vols." + v + ".state");
		if (!op.equals("create") && !op.equals("status") && (st == null || !Snapshots.volume(v).isDirectory())) {
			err.println("vol " + op + ": No volume named '" + v + "' exists");
			return 1;
		}
		if (op.equals("create") || op.equals("add")) {
			if (op.equals("create") && st != null) {
				err.println("vol create: Volume '" + v + "' already exists");
				return 1;
			}
			String raid = "8", lang = null;
			Vector named = null;
			int count = -1;
			for (int i = 3; i < argv.length; i++) {
				if (argv[i].equals("-r") && i + 1 < argv.length)
					raid = argv[++i];
				else if (argv[i].equals("-l") && i + 1 < argv.length)
					lang = argv[++i];
				else if (argv[i].equals("-d"))
					named = new Vector();
				else if (named != null)
					named.addElement(argv[i]);
				else
					count = Integer.parseInt(argv[i].indexOf('@') < 0 ? argv[i] : argv[i].substring(0, argv[i].indexOf('@')));
			}
			Vector spares = disk.disks("spare");
			if (named == null) {
				if (count < 1 || count > spares.size()) {
					err.println("vol " + op + ": " + count + " disks requested, " + spares.size() + " spare disks available");
					return 1;
				}
				named = new Vector(spares.subList(0, count));
			}
			for (int i = 0; i < named.size(); i++)
				if (!spares.contains(named.elementAt(i))) {
					err.println("vol " + op + ": Disk " + named.elementAt(i) + " is not a spare disk");
					return 1;
				}
			if (op.equals("create") && Snapshots.volCreate(v) != 0) {
				err.println("vol create: cannot create volume '" + v + "'");
				return 1;
			}
			for (int i = 0; i < named.size(); i++)
				disk.setState((String) named.elementAt(i), v);
			String dc = RegistryStore.get("status.vols." + v + ".diskcount");
			RegistryStore.set("status.vols." + v + ".diskcount",
				Integer.toString(named.size() + (dc == null ? 0 : Integer.parseInt(dc))));
			if (op.equals("create")) {
				RegistryStore.set("status.vols." + v + ".state", "online");
				RegistryStore.set("options.vols." + v + ".raidsize", raid);
				if (lang != null)
					RegistryStore.set("options.vols." + v + ".lang", lang);
				options(v);
				out.println("Creation of volume '" + v + "' with " + named.size() + " disks was completed.");
			} else {
				out.println("Addition of " + named.size() + " disks to volume '" + v + "' was completed.");
			}
		} else if (op.equals("rename") && argv.length == 4) {
			String to = argv[3];
			File from = Snapshots.volume(v);
			if (new File(from, "etc").isDirectory() || RegistryStore.get("status.vols." + to + ".state") != null
					|| !from.renameTo(Snapshots.volume(to))) {
				err.println("vol rename: cannot rename volume '" + v + "' to '" + to + "'");
				return 1;
			}
			move("status.vols." + v + ".", "status.vols." + to + ".");
			move("options.vols." + v + ".", "options.vols." + to + ".");
			Vector held = disk.disks(v);
			for (int i = 0; i < held.size(); i++)
				disk.setState((String) held.elementAt(i), to);
			out.println("'" + v + "' renamed to '" + to + "', you may need to update /etc/exports.");
		} else if (op.equals("online") || op.equals("offline")) {
			if (op.equals("offline") && new File(Snapshots.volume(v), "etc").isDirectory()) {
				err.println("vol offline: cannot take the root volume '" + v + "' offline");
				return 1;
			}
			RegistryStore.set("status.vols." + v + ".state", op);
			out.println("Volume '" + v + "' is now " + op + ".");
		} else if (op.equals("destroy")) {
			if (!st.equals("offline")) {
				err.println("vol destroy: Volume '" + v + "' is online; take it offline first");
				return 1;
			}
			if (Snapshots.volDestroy(v) != 0) {
				err.println("vol destroy: cannot destroy volume '" + v + "'");
				return 1;
			}
			move("status.vols." + v + ".", null);
			move("options.vols." + v + ".", null);
			Vector held = disk.disks(v);
			for (int i = 0; i < held.size(); i++)
				disk.setState((String) held.elementAt(i), "spare");
			out.println("Volume '" + v + "' destroyed.");
		} else if (op.equals("options") && argv.length == 4 && argv[3].equals("root")) {
			String c = RegistryStore.walkinit("options.vols."), key;
			while ((key = RegistryStore.walknext(c)) != null)
				if (key.endsWith(".root"))
					RegistryStore.delete(key);
			RegistryStore.set("options.vols." + v + ".root", "on");
			out.println("Volume '" + v + "' will become the root volume at the next boot.");
		} else if (op.equals("options") && argv.length == 5) {
			RegistryStore.set("options.vols." + v + "." + argv[3], argv[4]);
		} else if ((op.equals("options") || op.equals("lang")) && argv.length == 3) {
			String c = RegistryStore.walkinit("options.vols." + v + "."), key;
			while ((key = RegistryStore.walknext(c)) != null)
				if (op.equals("options") || key.endsWith(".lang"))
					out.println(key.substring(14 + v.length()) + " " + RegistryStore.get(key));
		} else if (op.equals("lang") && argv.length == 4) {
			RegistryStore.set("options.vols." + v + ".lang", argv[3]);
		} else if (op.equals("status")) {
			String[] vols = Snapshots.volumes();
			for (int i = 0; i < vols.length; i++)
				if (v == null || v.equals(vols[i]))
					out.println(vols[i] + "\t" + RegistryStore.get("status.vols." + vols[i] + ".state"));
		} else {
			err.println("vol " + op + ": bad arguments");
			return 1;
		}
		RegistryStore.commit(null);
		return 0;
	}

	/** Gives volume v each of its options that it does not have yet, with its first value. */
	public static void options(String v) throws java.io.IOException {
		for (int i = 0; i < OPTIONS.length; i += 2)
			if (RegistryStore.get("options.vols." + v + "." + OPTIONS[i]) == null)
				RegistryStore.set("options.vols." + v + "." + OPTIONS[i], OPTIONS[i + 1]);
	}

	/** Moves the registry keys under prefix to prefix to (null: deletes them). */
	static void move(String from, String to) throws Exception {
		Vector keys = new Vector();
		String c = RegistryStore.walkinit(from), key;
		while ((key = RegistryStore.walknext(c)) != null)
			keys.addElement(key);
		for (int i = 0; i < keys.size(); i++) {
			key = (String) keys.elementAt(i);
			if (to != null)
				RegistryStore.set(to + key.substring(from.length()), RegistryStore.get(key));
			RegistryStore.delete(key);
		}
	}
}
