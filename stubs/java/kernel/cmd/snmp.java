// Stand-in for the appliance's kernel: the console's "snmp" command. snmp prints the agent's
// contact and location options; "snmp traps" lists the user-defined traps, kept as registry keys
// snmp.traps.<name>.<parameter> (their state in .state); "snmp traps NAME.PARAM VALUE" sets one,
// "snmp traps NAME enable|disable|..." sets its state and "snmp traps NAME delete" removes it.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.RegistryStore;

public class snmp implements Command {
	static final String P = "snmp.traps.";

	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		if (argv.length == 1) {
			out.println("contact:\n\t" + RegistryStore.get("options.snmp.contact"));
			out.println("location:\n\t" + RegistryStore.get("options.snmp.location"));
			return 0;
		}
		if (!argv[1].equals("traps") || argv.length == 3 || argv.length > 4 && argv[2].indexOf('.') < 0) {
			err.println("usage: snmp [traps [NAME.PARAM VALUE | NAME delete | NAME STATE]]");
			return 1;
		}
		if (argv.length == 2) {
			String key, c = RegistryStore.walkinit(P);
			while ((key = RegistryStore.walknext(c)) != null)
				out.println(key.substring(P.length()) + " " + RegistryStore.get(key));
			return 0;
		}
		String name = argv[2], value = argv[3];
		for (int i = 4; i < argv.length; i++)
			value += " " + argv[i];
		int dot = name.indexOf('.');
		if (dot > 0) {
			RegistryStore.set(P + name, value);
		} else if (value.equals("delete")) {
			String c = RegistryStore.walkinit(P + name + ".");
			boolean none = RegistryStore.walknext(c) == null;
			RegistryStore.walkend(c);
			if (none) {
				err.println("snmp traps: no trap named " + name);
				return 1;
			}
			vol.move(P + name + ".", null);
		} else {
			RegistryStore.set(P + name + ".state", value);
		}
		RegistryStore.commit(null);
		return 0;
	}
}
