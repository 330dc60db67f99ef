// Stand-in for the appliance's kernel: the console's "cf status". The stand-in is a single
// appliance: cluster failover is not licensed unless options.license.cluster is set, and there is
// never a partner to take over.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;

public class cf implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		if (!nfs.licensed("cluster")) {
			err.println("cf: Cluster not licensed.");
			return 1;
		}
		if (argv.length == 2 && argv[1].equals("status")) {
			out.println("Cluster disabled: no partner appliance is connected.");
			return 0;
		}
		err.println("usage: cf status");
		return 1;
	}
}
