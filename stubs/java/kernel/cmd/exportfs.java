// Stand-in for the appliance's kernel: the console's "exportfs [-a]". The exports are the lines of
// /etc/exports ("PATH -options"); -a (re)exports them all, reporting paths that do not exist.
package kernel.cmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import kernel.Command;

public class exportfs implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		boolean all = argv.length > 1 && argv[1].equals("-a");
		if (argv.length > 1 && !all) {
			err.println("usage: exportfs [-a]");
			return 1;
		}
		File f = new File(kernel.Console.ETC, "exports");
		if (!f.exists())
			return 0;
		int bad = 0;
		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line);
				if (!st.hasMoreTokens() || line.trim().startsWith("#"))
					continue;
				String path = st.nextToken();
				if (!all)
					out.println(line.trim());
				else if (!new File(path).exists()) {
					err.println("exportfs: " + path + ": No such file or directory");
					bad++;
				}
			}
		} finally {
			r.close();
		}
		return bad == 0 ? 0 : 1;
	}
}
