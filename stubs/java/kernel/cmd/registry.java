// Stand-in for the appliance's kernel: the console's "registry set KEY VALUE", "registry get KEY",
// "registry delete KEY" and "registry walk [PREFIX]". Changes are committed to /etc/registry.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.RegistryStore;

public class registry implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String op = argv.length > 1 ? argv[1] : "";
		if (op.equals("set") && argv.length == 4) {
			RegistryStore.set(argv[2], argv[3]);
			RegistryStore.commit(null);
		} else if (op.equals("delete") && argv.length == 3) {
			RegistryStore.delete(argv[2]);
			RegistryStore.commit(null);
		} else if (op.equals("get") && argv.length == 3) {
			String v = RegistryStore.get(argv[2]);
			if (v == null) {
				err.println("registry: no such key " + argv[2]);
				return 1;
			}
			out.println(v);
		} else if (op.equals("walk") && argv.length <= 3) {
			String cookie = RegistryStore.walkinit(argv.length == 3 ? argv[2] : "");
			String key;
			while ((key = RegistryStore.walknext(cookie)) != null)
				out.println(key + "=" + RegistryStore.get(key));
		} else {
			err.println("usage: registry set KEY VALUE | get KEY | delete KEY | walk [PREFIX]");
			return 1;
		}
		return 0;
	}
}
