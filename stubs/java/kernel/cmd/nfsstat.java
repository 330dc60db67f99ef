// Stand-in for the appliance's kernel: the console's "nfsstat [-d]". The stand-in serves no NFS
// requests itself, so its request queue is always empty.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.RegistryStore;

public class nfsstat implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		out.println("NFS server: " + ("on".equals(RegistryStore.get("status.nfs.running")) ? "running" : "not running"));
		if (argv.length > 1 && argv[1].equals("-d"))
			out.println("Request queue: active=0 waiting=0");
		return 0;
	}
}
