// Stand-in for the appliance's kernel: the telnet console on 127.0.0.1:23 (the property
// kernel.telnet.port names another port). A user logs in against /etc/passwd (netapp.util.Login),
// then each line typed runs on the console (Console.shell) until "logout", "exit" or ^D.
package kernel;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import netapp.util.Login;
import netapp.util.ONTAP;

public class Telnetd extends Thread {
	private ServerSocket server;
	private Socket s;

	public Telnetd() throws IOException {
		server = new ServerSocket(Integer.getInteger("kernel.telnet.port", 23).intValue(), 5,
			InetAddress.getByName("127.0.0.1"));
		setName("telnetd");
		setDaemon(true);
	}

	private Telnetd(Socket s) {
		this.s = s;
		setName("telnet-" + s.getPort());
		setDaemon(true);
	}

	public void run() {
		if (s != null) {
			serve();
			return;
		}
		while (true) {
			try {
				new Telnetd(server.accept()).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve() {
		try {
			InputStream in = s.getInputStream();
			PrintStream out = new PrintStream(new Crlf(s.getOutputStream()), true);
			String user = null;
			for (int tries = 0; user == null && tries < 3; tries++) {
				out.print("\nlogin: ");	// a piece that starts with CR tells a client that a login follows
				String name = line(in);
				out.print("\nPassword: ");
				String pw = line(in);
				out.print("\n");
				if (name == null || pw == null)
					return;
				try {
					user = new Login(name, pw, s.getInetAddress()).name;
				} catch (IOException e) {
					out.print("Login incorrect\n");
				}
			}
			if (user == null)
				return;
			String host = RegistryStore.get("options.system.hostname");
			while (true) {
				out.print(host + "> ");
				String cmd = line(in);
				if (cmd == null || cmd.trim().equals("logout") || cmd.trim().equals("exit"))
					break;
				Console.shell(cmd, in, out, out, ONTAP.SH_PRIV_ADMIN);
			}
		} catch (IOException e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** A line ending in CR or LF (CR LF and CR NUL count once), without telnet commands; null at the end or ^D. */
	static String line(InputStream in) throws IOException {
		StringBuffer b = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) {
			if (c == 255) {		// IAC: skip the command (and its option)
				c = in.read();
				if (c >= 251 && c <= 254)
					in.read();
				continue;
			}
			if (c == 4)		// ^D ends the session
				return null;
			if (c == '\r' || c == '\n') {
				if (b.length() == 0 && c == '\n')
					continue;	// the LF (or NUL) after a CR
				return b.toString();
			}
			if (c != 0)
				b.append((char) c);
		}
		return b.length() > 0 ? b.toString() : null;
	}

	/** Writes LF as CR LF, as a telnet terminal wants. */
	static class Crlf extends FilterOutputStream {
		Crlf(OutputStream o) {
			super(o);
		}

		public void write(int c) throws IOException {
			if (c == '\n')
				out.write('\r');
			out.write(c);
		}

		/** In one piece: a client takes the first piece it gets for the whole prompt. */
		public void write(byte[] b, int off, int len) throws IOException {
			java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream(len + 16);
			for (int i = 0; i < len; i++) {
				if (b[off + i] == '\n')
					o.write('\r');
				o.write(b[off + i]);
			}
			out.write(o.toByteArray());
			flush();
		}
	}
}
