// Stand-in for the appliance's kernel: the boot. Loads the registry from the root volume's etc
// (on /etc), runs Jaf -parse, starts the servers, then gives the terminal to jsh. With arguments,
// jsh runs them as one class's main (its launcher form) instead. When jsh ends, the stand-in ends.
package kernel;

import netapp.cmds.jsh;
import netapp.jaf.Jaf;
import netapp.util.Registry;

public class Boot {
	public static void main(String[] args) throws Exception {
		System.out.println("Host stand-in booting, " + new java.util.Date(Console.bootTime));
		Registry.load(Console.ETC);
		Jaf.main(new String[] { "-parse" });
		Services.start();
		try {
			new Rshd().start();
		} catch (java.io.IOException e) {
			System.err.println("rshd: " + e.getMessage());
		}
		WebServer.boot();
		try { new Telnetd().start(); } catch (java.io.IOException e) { System.err.println("telnetd: " + e.getMessage()); }
		try {
			jsh.main(args);
		} catch (Throwable t) {
			// jsh's loop ends with a NullPointerException at the end of its input
		}
		System.out.println();
		// jsh's security manager refuses exit to everybody; the stand-in ends as on a SIGTERM
		sun.misc.Signal.raise(new sun.misc.Signal("TERM"));
	}
}
