// Stand-in for the appliance's kernel: the console's "vif create single|multi NAME LINK...",
// "vif destroy NAME" and "vif status". A vif is an interface of the stand-in's registry state
// (status.if.<name>.type "vif", .links, .xmitpolicy) over interfaces it already has.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import kernel.Command;
import kernel.RegistryStore;

public class vif implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String op = argv.length > 1 ? argv[1] : "status";
		Vector ifs = ifconfig.interfaces();
		String p = argv.length > 2 ? ifconfig.P + argv[argv.length > 3 && op.equals("create") ? 3 : 2] + "." : null;
		if (op.equals("create") && argv.length >= 5 && (argv[2].equals("single") || argv[2].equals("multi"))) {
			if (ifs.contains(argv[3])) {
				err.println("vif create: interface " + argv[3] + " already exists");
				return 1;
			}
			String links = "";
			for (int i = 4; i < argv.length; i++) {
				if (!ifs.contains(argv[i])) {
					err.println("vif create: " + argv[i] + ": no such interface");
					return 1;
				}
				links += (links.length() > 0 ? "," : "") + argv[i];
			}
			RegistryStore.set(p + "type", "vif");
			RegistryStore.set(p + "up", "off");
			RegistryStore.set(p + "addr", "");
			RegistryStore.set(p + "links", links);
			RegistryStore.set(p + "xmitpolicy", argv[2]);
		} else if (op.equals("destroy") && argv.length == 3) {
			if (!"vif".equals(RegistryStore.get(p + "type"))) {
				err.println("vif destroy: " + argv[2] + " is not a vif");
				return 1;
			}
			vol.move(p, null);
		} else if (op.equals("status")) {
			for (int i = 0; i < ifs.size(); i++) {
				String n = (String) ifs.elementAt(i);
				if ("vif".equals(RegistryStore.get(ifconfig.P + n + ".type")))
					out.println(n + ": " + RegistryStore.get(ifconfig.P + n + ".xmitpolicy") + " "
						+ RegistryStore.get(ifconfig.P + n + ".links"));
			}
			return 0;
		} else {
			err.println("usage: vif create single|multi NAME LINK... | destroy NAME | status");
			return 1;
		}
		RegistryStore.commit(null);
		return 0;
	}
}
