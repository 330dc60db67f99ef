// Stand-in for the appliance's kernel: the console's "maxfiles [-f] VOLUME [N]": the most files a
// volume may hold, kept as registry key options.vols.<v>.maxfiles. Setting it prints nothing.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.RegistryStore;

public class maxfiles implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		int i = argv.length > 1 && argv[1].equals("-f") ? 2 : 1;
		if (i >= argv.length || RegistryStore.get("status.vols." + argv[i] + ".state") == null) {
			err.println("maxfiles: No volume named '" + (i < argv.length ? argv[i] : "") + "' exists");
			return 1;
		}
		String key = "options.vols." + argv[i] + ".maxfiles";
		if (i + 1 == argv.length) {
			out.println("Volume " + argv[i] + ": maximum number of files is currently "
				+ (RegistryStore.get(key) == null ? "unlimited" : RegistryStore.get(key)) + ".");
			return 0;
		}
		try {
			if (Integer.parseInt(argv[i + 1]) < 1)
				throw new NumberFormatException();
		} catch (NumberFormatException e) {
			err.println("maxfiles: " + argv[i + 1] + " is not a valid number of files");
			return 1;
		}
		RegistryStore.set(key, argv[i + 1]);
		RegistryStore.commit(null);
		return 0;
	}
}
