// Stand-in for the appliance's kernel: the console's "version". The stand-in's release is the Java
// runtime it runs on, and its date the stand-in's start.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;

import kernel.Command;
import kernel.Console;

public class version implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) {
		out.println("Host stand-in Release " + System.getProperty("java.version") + ": "
			+ new Date(Console.bootTime));
		return 0;
	}
}
