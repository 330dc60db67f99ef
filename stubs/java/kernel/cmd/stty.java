// Stand-in for the appliance's kernel: the console's "stty encoding sgml|utf8|...": how the
// session's console reads and writes characters outside ASCII. The stand-in notes it for the
// session (kernel.cmd.stty.encoding) and its console passes text through as it is.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;

public class stty implements Command {
	static final ThreadLocal encoding = new ThreadLocal();

	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		if (argv.length == 3 && argv[1].equals("encoding")) {
			encoding.set(argv[2]);
			return 0;
		}
		if (argv.length == 1) {
			out.println("encoding " + (encoding.get() == null ? "ascii" : encoding.get()));
			return 0;
		}
		err.println("usage: stty [encoding NAME]");
		return 1;
	}
}
