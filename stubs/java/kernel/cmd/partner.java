// Stand-in for the appliance's kernel: the console's "partner CMD": runs CMD on the cluster partner.
// The stand-in is a single appliance with no cluster partner.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;

public class partner implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		err.println("partner: this appliance has no cluster partner");
		return 1;
	}
}
