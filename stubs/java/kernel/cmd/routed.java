// Stand-in for the appliance's kernel: the console's "routed on|off|status"; the state is registry
// key status.routed.running.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.RegistryStore;

public class routed implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String op = argv.length > 1 ? argv[1] : "status";
		if (op.equals("on") || op.equals("off")) {
			RegistryStore.set("status.routed.running", op);
			RegistryStore.commit(null);
		} else if (op.equals("status")) {
			out.println("RIP snooping is " + ("on".equals(RegistryStore.get("status.routed.running")) ? "on" : "off"));
		} else {
			err.println("usage: routed on|off|status");
			return 1;
		}
		return 0;
	}
}
