// Stand-in for the appliance's kernel: the console's "ping HOST [TIMEOUT]" (one echo request).
package kernel.cmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import kernel.Command;

public class ping implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		if (argv.length < 2) {
			err.println("usage: ping HOST [TIMEOUT]");
			return 1;
		}
		int secs = argv.length > 2 ? Integer.parseInt(argv[2]) : 1;
		InetAddress a;
		try {
			a = InetAddress.getByName(argv[1]);
		} catch (UnknownHostException e) {
			err.println("ping: unknown host: " + argv[1]);
			return 1;
		}
		try {
			// Unprivileged, isReachable tries TCP port 7 rather than sending an ICMP echo as the
			// appliance's ping does.
			if (a.isReachable(secs * 1000)) {
				out.println(argv[1] + " is alive");
				return 0;
			}
		} catch (IOException e) {
			out.println("ping: no route to host " + argv[1]);
			return 1;
		}
		out.println("no answer from " + argv[1]);
		return 1;
	}
}
