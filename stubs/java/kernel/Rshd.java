// Stand-in for the appliance's kernel: the rsh server on 127.0.0.1:514 that ONTAP.systemGrab
// (netapp.util.Rcmd) speaks to. Per connection: the stderr port (0 = none) and a NUL, the two
// user names and the command, each ended by a NUL; it answers one 0 byte, runs the command line
// on the console and sends its stdout on the connection and its stderr on the back-connection.
package kernel;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import netapp.util.ONTAP;

public class Rshd extends Thread {
	private ServerSocket server;
	private Socket s;

	public Rshd() throws IOException {
		super("rshd");
		setDaemon(true);
		server = new ServerSocket(514, 50, InetAddress.getByName("127.0.0.1"));
	}

	private Rshd(Socket s) {
		super("rsh");
		setDaemon(true);
		this.s = s;
	}

	public void run() {
		if (s != null) {
			serve();
			return;
		}
		while (true) {
			try {
				new Rshd(server.accept()).start();
			} catch (IOException e) {
				System.err.println("rshd: " + e.getMessage());
				return;
			}
		}
	}

	private void serve() {
		Socket back = null;
		try {
			InputStream in = s.getInputStream();
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			int port = Integer.parseInt(field(in));
			OutputStream err = out;
			if (port != 0) {
				back = new Socket(s.getInetAddress(), port);
				err = new BufferedOutputStream(back.getOutputStream());
			}
			field(in);	// local user
			field(in);	// remote user
			String cmd = field(in);
			out.write(0);
			out.flush();
			Console.shell(cmd, in, out, err, ONTAP.SH_PRIV_ADMIN);
			err.flush();
			out.flush();
		} catch (Exception e) {
			System.err.println("rshd: " + e);
		} finally {
			try {
				if (back != null)
					back.close();
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads up to the next NUL. */
	private static String field(InputStream in) throws IOException {
		StringBuffer b = new StringBuffer();
		for (int c; (c = in.read()) != 0; ) {
			if (c < 0)
				throw new IOException("connection closed");
			b.append((char) c);
		}
		return b.toString();
	}
}
