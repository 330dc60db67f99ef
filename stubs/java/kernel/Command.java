// Stand-in for the appliance's kernel: a console command. Each console word is a class
// kernel.cmd.<word> implementing this; Console finds it by name.
package kernel;

import java.io.InputStream;
import java.io.PrintStream;

public interface Command {
	/** argv[0] is the word. Returns the command's status (0 = success). */
	int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception;
}
