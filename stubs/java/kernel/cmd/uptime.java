// Stand-in for the appliance's kernel: the console's "uptime", counted from the stand-in's start.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import kernel.Command;
import kernel.Console;

public class uptime implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) {
		long m = (System.currentTimeMillis() - Console.bootTime) / 60000;
		String now = new SimpleDateFormat("h:mma").format(new Date()).toLowerCase();
		out.println("  " + now + " up " + m / 1440 + " days, " + m / 60 % 24 + ":"
			+ (m % 60 < 10 ? "0" : "") + m % 60);
		return 0;
	}
}
