// Stand-in for the appliance's kernel: the console's "Jaf [options] [command args]", which hands
// its words to netapp.jaf.Jaf (parse the installed packages, run an installed command, ...) as
// the console runs an installed command.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.Console;

public class Jaf implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String[] args = new String[argv.length - 1];
		System.arraycopy(argv, 1, args, 0, args.length);
		return Console.INSTALLED.run(args, in, out, err);
	}
}
