// Stand-in for the appliance's kernel: the console's "snap" command over kernel.Snapshots:
// snap create|delete <vol> <name>, snap rename <vol> <old> <new>, snap list [<vol>],
// snap reserve <vol> <percent>.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Snapshots;

public class snap implements kernel.Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		String op = argv.length > 1 ? argv[1] : "";
		int n = argv.length;
		int r;
		if (op.equals("create") && n == 4) {
			r = Snapshots.create(argv[2], argv[3]);
		} else if (op.equals("delete") && n == 4) {
			r = Snapshots.delete(argv[2], argv[3]);
		} else if (op.equals("rename") && n == 5) {
			r = Snapshots.rename(argv[2], argv[3], argv[4]);
		} else if (op.equals("reserve") && n == 4) {
			r = Snapshots.reserve(argv[2], Integer.parseInt(argv[3])) < 0 ? -1 : 0;
		} else if (op.equals("list") && n <= 3) {
			String[] vols = n == 3 ? new String[] { argv[2] } : Snapshots.volumes();
			r = 0;
			for (int i = 0; i < vols.length; i++) {
				String[] l = Snapshots.list(vols[i]);
				if (l == null) {
					err.println("snap list: no volume " + vols[i]);
					r = -1;
					continue;
				}
				out.println("Volume " + vols[i]);
				// Each snapshot is printed by name only, whereas the appliance's snap list shows a
				// table with space used and creation date for each snapshot.
				for (int j = 0; j < l.length; j++)
					out.println("  " + l[j]);
			}
			return r;
		} else {
			err.println("usage: snap create|delete <vol> <name> | rename <vol> <old> <new> | list [<vol>] | reserve <vol> <percent>");
			return 1;
		}
		if (r == 0)
			return 0;
		java.util.List l = java.util.Arrays.asList(Snapshots.list(argv[2]) != null ? Snapshots.list(argv[2]) : new String[0]);
		if (!Snapshots.volume(argv[2]).isDirectory())
			err.println("snap " + op + ": no volume named " + argv[2]);
		else if (!op.equals("create") && !op.equals("reserve") && !l.contains(argv[3]))
			err.println("snap " + op + ": no snapshot " + argv[3] + " in " + argv[2]);
		else if (op.equals("create") && l.contains(argv[3]) || op.equals("rename") && l.contains(argv[4]))
			err.println("snap " + op + ": snapshot " + argv[n - 1] + " already exists");
		else
			err.println("snap " + op + ": failed");
		return r;
	}
}
