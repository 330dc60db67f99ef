// Stand-in for the appliance's kernel: the console's "download". The stand-in has no boot device
// to copy a kernel to.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;

public class download implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) {
		out.println("download: the host stand-in has no boot device; nothing was copied");
		return 0;
	}
}
