// Stand-in for the appliance's kernel: the console. It runs console command lines; each word is a
// class kernel.cmd.<word> (a Command), or a command that an installed package declares (run by
// Jaf). The cmd_exec natives, the rsh server and the telnet console call it.
// It also keeps the state the commands share: the privilege of the running session.
package kernel;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Vector;

import netapp.util.ONTAP;

public class Console {

	/** When the stand-in started (uptime counts from here). */
	public static final long bootTime = System.currentTimeMillis();

	/** The root volume's etc (overlaid on /etc) and the volumes (bound on /vol). */
	public static final String ETC = "/etc";
	public static final String VOLS = "/vol";

	// The terminal's privilege lasts from one line to the next; any other caller's lasts one call.
	private static final int[] terminal = { ONTAP.SH_PRIV_ADMIN };
	private static final ThreadLocal session = new ThreadLocal();

	/**
	 * Runs the command line(s) in argv. Up to the first null, argv holds either one whole line
	 * (ONTAP.system(String)), which is split on ';' with quotes honoured, or one command's words.
	 * Null streams are the process's stdio. priv is an ONTAP.SH_PRIV_* level; 0 means the
	 * terminal's own. An unknown word throws IllegalArgumentException.
	 */
	public static void exec(String[] argv, InputStream in, OutputStream out, OutputStream err, int priv)
			throws Exception {
		run(argv, in, out, err, priv, false);
	}

	/** As exec, for rsh and telnet: an unknown word is reported on err and the line goes on. */
	public static void shell(String line, InputStream in, OutputStream out, OutputStream err, int priv) {
		try {
			run(new String[] { line }, in, out, err, priv, true);
		} catch (Exception e) {
		}
	}

	public static int getPriv() {
		int[] p = (int[]) session.get();
		return (p == null ? terminal : p)[0];
	}

	public static void setPriv(int priv) {
		int[] p = (int[]) session.get();
		(p == null ? terminal : p)[0] = priv;
	}

	private static void run(String[] argv, InputStream in, OutputStream out, OutputStream err, int priv,
			boolean remote) throws Exception {
		int n = 0;
		while (n < argv.length && argv[n] != null)
			n++;
		Vector cmds = new Vector();
		if (n == 1) {
			cmds = parse(argv[0]);
		} else if (n > 1) {
			String[] w = new String[n];
			System.arraycopy(argv, 0, w, 0, n);
			cmds.addElement(w);
		}
		PrintStream o = printStream(out, System.out);
		PrintStream e = printStream(err, System.err);
		if (in == null)
			in = System.in;
		Object saved = session.get();
		session.set(priv > 0 ? new int[] { priv } : terminal);
		try {
			for (int i = 0; i < cmds.size(); i++) {
				String[] w = (String[]) cmds.elementAt(i);
				Command c = find(w[0]);
				if (c == null) {
					if (!remote)
						throw new IllegalArgumentException(w[0] + " not found");
					e.println(w[0] + " not found.  Type '?' for a list of commands");
					continue;
				}
				try {
					c.run(w, in, o, e);
				} catch (Exception x) {
					e.println(w[0] + ": " + (x.getMessage() == null ? x.toString() : x.getMessage()));
				}
			}
		} finally {
			session.set(saved);
			o.flush();
			e.flush();
		}
	}

	/** The command for a console word, or null. */
	public static Command find(String word) {
		if (word.equals("?"))
			word = "help";
		if (word.length() == 0 || !Character.isJavaIdentifierStart(word.charAt(0)))
			return null;
		for (int i = 1; i < word.length(); i++)
			if (!Character.isJavaIdentifierPart(word.charAt(i)))
				return null;
		try {
			Object c = Class.forName("kernel.cmd." + word).newInstance();
			return c instanceof Command ? (Command) c : null;
		} catch (Exception e) {
		} catch (LinkageError e) {
		}
		// a command that an installed package declares runs through Jaf
		return RegistryStore.get("etc.installed.command." + word) == null ? null : INSTALLED;
	}

	public static final Command INSTALLED = new Command() {
		public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
			Object saved = streams.get();
			streams.set(new PrintStream[] { out, err });
			try {
				netapp.jaf.Jaf.main(argv);
			} finally {
				streams.set(saved);
			}
			return 0;
		}
	};

	// An installed command prints on System.out/err: while it runs, its thread's are its caller's.
	private static final ThreadLocal streams = new ThreadLocal();
	static {
		System.setOut(new PrintStream(new Caller(System.out, 0), true));
		System.setErr(new PrintStream(new Caller(System.err, 1), true));
	}

	static class Caller extends OutputStream {
		private final PrintStream dflt;
		private final int which;

		Caller(PrintStream dflt, int which) {
			this.dflt = dflt;
			this.which = which;
		}

		private PrintStream target() {
			PrintStream[] s = (PrintStream[]) streams.get();
			PrintStream t = s == null ? null : s[which];
			return t == null || t == System.out || t == System.err ? dflt : t;	// the terminal's are these
		}

		public void write(int b) {
			target().write(b);
		}

		public void write(byte[] b, int off, int len) {
			target().write(b, off, len);
		}

		public void flush() {
			target().flush();
		}
	}

	/** Splits a line into commands (on ';') of words; '...' and "..." quote, and join what touches them. */
	static Vector parse(String line) {
		Vector cmds = new Vector();
		Vector words = new Vector();
		StringBuffer w = null;
		char q = 0;
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ';';
			if (q != 0 && i < line.length()) {
				if (c == q)
					q = 0;
				else
					w.append(c);
			} else if (c == '"' || c == '\'') {
				q = c;
				if (w == null)
					w = new StringBuffer();
			} else if (c == ';' || Character.isWhitespace(c)) {
				if (w != null)
					words.addElement(w.toString());
				w = null;
				if (c == ';' && words.size() > 0) {
					String[] a = new String[words.size()];
					words.copyInto(a);
					cmds.addElement(a);
					words.removeAllElements();
				}
			} else {
				if (w == null)
					w = new StringBuffer();
				w.append(c);
			}
		}
		return cmds;
	}

	private static PrintStream printStream(OutputStream s, PrintStream dflt) {
		if (s == null)
			return dflt;
		if (s instanceof PrintStream)
			return (PrintStream) s;
		return new PrintStream(s, true);
	}
}
