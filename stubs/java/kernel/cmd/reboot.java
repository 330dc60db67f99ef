// Stand-in for the appliance's kernel: the console's "reboot". The stand-in cannot restart
// itself; it says so and leaves everything running.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;

public class reboot implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) {
		out.println("reboot: the host stand-in does not restart itself; type exit at jsh and run stubs/start again");
		return 0;
	}
}
