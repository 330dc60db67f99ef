// Stand-in for the appliance's kernel: the console's "?" and "help": the console words, that is
// the classes in kernel.cmd.
package kernel.cmd;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;

import kernel.Command;

public class help implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		URL u = help.class.getResource("help.class");
		String[] names = new File(u.toURI()).getParentFile().list();
		Arrays.sort(names);
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			if (!names[i].endsWith(".class") || names[i].indexOf('$') >= 0)
				continue;
			String w = names[i].substring(0, names[i].length() - 6);
			if (line.length() + w.length() > 72) {
				out.println(line);
				line.setLength(0);
			}
			line.append(w).append("          ".substring(Math.min(w.length(), 9)));
		}
		out.println(line);
		return 0;
	}
}
