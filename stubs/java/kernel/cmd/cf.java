// Stand-in for the appliance's kernel: the console's "cf status". Cluster failover needs its
// licence, which the stand-in always refuses (see RegistryStore.set).
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;

public class cf implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		err.println("cf: Cluster not licensed.");
		return 1;
	}
}
