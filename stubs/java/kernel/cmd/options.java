// Stand-in for the appliance's kernel: the console's "options [name [value]]". Options are the
// registry's options.* keys, plus the options that installed packages declare
// (etc.installed.option.<name>). Setting NAME.enable of a service starts or stops it
// (kernel.RegistryStore.set does, whoever sets the key).
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kernel.Command;
import kernel.RegistryStore;

public class options implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		if (argv.length > 2)
			return set(argv, err);
		TreeMap all = new TreeMap();
		String key, c = RegistryStore.walkinit("etc.installed.option.");
		while ((key = RegistryStore.walknext(c)) != null)
			if (key.endsWith(".package!")) {
				String name = key.substring(21, key.length() - 9);
				all.put(name, name.endsWith(".enable") ? "off" : "");
			}
		c = RegistryStore.walkinit("options.");
		while ((key = RegistryStore.walknext(c)) != null)
			all.put(key.substring(8), RegistryStore.get(key));
		String prefix = argv.length == 2 ? argv[1] : "";
		if (all.containsKey(prefix)) {
			print(out, prefix, (String) all.get(prefix));
			return 0;
		}
		int n = 0;
		for (Iterator i = all.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			if (((String) e.getKey()).startsWith(prefix)) {
				print(out, (String) e.getKey(), (String) e.getValue());
				n++;
			}
		}
		if (n == 0) {
			err.println("No such option: " + prefix);
			return 1;
		}
		return 0;
	}

	private static void print(PrintStream out, String name, String value) {
		StringBuffer b = new StringBuffer(name);
		do
			b.append(' ');
		while (b.length() < 32);
		out.println(b.append(value));
	}

	private static int set(String[] argv, PrintStream err) throws Exception {
		String name = argv[1];
		String value = argv[2];
		for (int i = 3; i < argv.length; i++)
			value += " " + argv[i];
		boolean service = name.endsWith(".enable");
		if (service) {
			String v = value.toLowerCase();
			if (v.equals("on") || v.equals("1") || v.equals("yes") || v.equals("true"))
				value = "on";
			else if (v.equals("off") || v.equals("0") || v.equals("no") || v.equals("false"))
				value = "off";
			else {
				err.println("options: " + name + " must be on or off");
				return 1;
			}
		}
		RegistryStore.set("options." + name, value);
		RegistryStore.commit(null);
		return 0;
	}
}
