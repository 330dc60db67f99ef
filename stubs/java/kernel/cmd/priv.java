// Stand-in for the appliance's kernel: the console's "priv set [-q] [level]" and "priv" (shows the
// level) for the running session.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.Console;
import netapp.util.ONTAP;

public class priv implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) {
		if (argv.length == 1) {
			out.println(ONTAP.getPrivString(Console.getPriv()));
			return 0;
		}
		int i = 2;
		boolean quiet = argv.length > 2 && argv[2].equals("-q");
		if (quiet)
			i++;
		if (!argv[1].equals("set") || argv.length > i + 1) {
			err.println("usage: priv set [-q] [admin | advanced | diag]");
			return 1;
		}
		String level = argv.length > i ? argv[i] : ONTAP.SH_PRIV_ADMIN_STRING;
		for (int p = ONTAP.SH_PRIV_NONE; p <= ONTAP.SH_PRIV_UNUSED; p <<= 1) {
			if (level.equals(ONTAP.getPrivString(p))) {
				if (!quiet && p > ONTAP.SH_PRIV_ADMIN)
					err.println("Warning: These " + level + " commands are potentially dangerous; use"
						+ "\n         them only when directed to do so.");
				Console.setPriv(p);
				return 0;
			}
		}
		err.println("priv: unknown privilege level " + level);
		return 1;
	}
}
