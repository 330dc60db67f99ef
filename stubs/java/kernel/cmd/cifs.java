// Stand-in for the appliance's kernel: the console's "cifs" command. CIFS needs its licence,
// which the stand-in always refuses (see RegistryStore.set): every cifs command answers so, and the
// CIFS state the code reads (snmp ...789.1.7.1.1.0) says unlicensed.
package kernel.cmd;

import java.io.InputStream;
import java.io.PrintStream;

import kernel.Command;
import kernel.RegistryStore;

public class cifs implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		RegistryStore.set("snmp.1.3.6.1.4.1.789.1.7.1.1.0", "0");
		err.println("cifs: CIFS is not licensed.");
		return 1;
	}
}
