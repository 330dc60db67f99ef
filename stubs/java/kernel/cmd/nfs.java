// Stand-in for the appliance's kernel: the console's "nfs [on|off]". NFS needs its licence
// (options.license.nfs); whether the server runs is registry key status.nfs.running.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.RegistryStore;

public class nfs implements Command {
	/** Whether the service (nfs, cifs, ...) has a licence key that is not switched off. */
	static boolean licensed(String service) {
		String key = RegistryStore.get("options.license." + service);
		return key != null && key.length() > 0 && !key.equals("off") && !key.equals("DISABLE");
	}

	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		if (!licensed("nfs")) {
			err.println("nfs: NFS is not licensed.");
			return 1;
		}
		if (argv.length == 2 && (argv[1].equals("on") || argv[1].equals("off"))) {
			RegistryStore.set("status.nfs.running", argv[1]);
			RegistryStore.commit(null);
		} else if (argv.length != 1) {
			err.println("usage: nfs [on|off]");
			return 1;
		}
		out.println("on".equals(RegistryStore.get("status.nfs.running"))
			? "NFS server is running." : "NFS server is NOT running.");
		return 0;
	}
}
