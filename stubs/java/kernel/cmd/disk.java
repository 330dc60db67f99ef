// Stand-in for the appliance's kernel: the console's "disk" command. The stand-in's disks are
// registry keys status.disks.<name>.state: "spare", "broken", "removed" or the volume that holds
// the disk. A shelf of spares (0a.16 .. 0a.29) is noted the first time disks are asked for.
// disk fail|remove -f D, disk unfail D, disk scrub start|stop, disk swap, disk unswap, disk show.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import kernel.Command;
import kernel.RegistryStore;

public class disk implements Command {
	static final String PREFIX = "status.disks.";

	/** Names of the disks in the given state (null: all). */
	static Vector disks(String state) throws Exception {
		String key, c = RegistryStore.walkinit(PREFIX);
		if (RegistryStore.walknext(c) == null)
			for (int i = 16; i < 30; i++)
				setState("0a." + i, "spare");
		RegistryStore.walkend(c);
		Vector v = new Vector();
		c = RegistryStore.walkinit(PREFIX);
		while ((key = RegistryStore.walknext(c)) != null)
			if (key.endsWith(".state") && (state == null || state.equals(RegistryStore.get(key))))
				v.addElement(key.substring(PREFIX.length(), key.length() - 6));
		return v;
	}

	static void setState(String d, String state) throws Exception {
		RegistryStore.set(PREFIX + d + ".state", state);
		RegistryStore.set("status.spares.diskcount", Integer.toString(disks("spare").size()));
	}

	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String op = argv.length > 1 ? argv[1] : "";
		String d = argv[argv.length - 1];
		Vector all = disks(null);
		if ((op.equals("fail") || op.equals("remove") || op.equals("unfail")) && argv.length >= 3) {
			if (!all.contains(d)) {
				err.println("disk " + op + ": Disk " + d + " not found");
				return 1;
			}
			String was = RegistryStore.get(PREFIX + d + ".state");
			if (op.equals("unfail")) {
				if (!was.equals("broken")) {
					err.println("disk unfail: Disk " + d + " is not failed");
					return 1;
				}
				setState(d, "spare");
			} else {
				setState(d, op.equals("fail") ? "broken" : "removed");
			}
		} else if (op.equals("scrub") && argv.length == 3 && (d.equals("start") || d.equals("stop"))) {
			RegistryStore.set("status.disks.scrub", d.equals("start") ? "running" : "stopped");
		} else if (op.equals("swap") && argv.length == 2) {
			RegistryStore.set("status.disks.swap", "prepared");
			out.println("Disk swap has been prepared; the SCSI bus may now be changed.");
		} else if (op.equals("unswap") && argv.length == 2) {
			if (RegistryStore.get("status.disks.swap") == null) {
				err.println("disk unswap: no disk swap in progress");
				return 1;
			}
			RegistryStore.delete("status.disks.swap");
		} else if (op.equals("show") || op.equals("")) {
			for (int i = 0; i < all.size(); i++)
				out.println(all.elementAt(i) + "\t" + RegistryStore.get(PREFIX + all.elementAt(i) + ".state"));
		} else {
			err.println("usage: disk fail|remove -f DISK | unfail DISK | scrub start|stop | swap | unswap | show");
			return 1;
		}
		RegistryStore.commit(null);
		return 0;
	}
}
