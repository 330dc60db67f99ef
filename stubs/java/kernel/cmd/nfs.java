// Stand-in for the appliance's kernel: the console's "nfs [on|off]". The kernel checks the NFS
// licence; the stand-in has no licence to check a key against and refuses every licence (see
// RegistryStore.set), so NFS stays unlicensed.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;

public class nfs implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		err.println("nfs: NFS is not licensed.");
		return 1;
	}
}
