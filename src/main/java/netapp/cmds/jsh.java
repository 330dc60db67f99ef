/*
 * Runs a small command shell inside the JVM, or, when given arguments, loads one named class
 * through SimpleLoader and calls its static main with the remaining arguments. In loop mode main
 * reads a line from standard input, splits it on whitespace and dispatches the first word to file
 * commands, thread and heap tools or path settings. Any other word goes to builtin, which tries
 * ONTAP.system and then runs the word as a Java class in a thread group of its own. The cwd and
 * AppPath fields are shared by all commands, and cd also pushes cwd into VirtualMachine and the
 * user.dir property.
 */
package netapp.cmds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import netapp.io.waflFile;
import netapp.security.FilerSecurity;
import netapp.util.ONTAP;
import netapp.util.SimpleLoader;
import netapp.util.VirtualMachine;

public class jsh {

/**
 * Printed by the version command just before java.version, so the trailing space separates the
 * two.
 */
private static final String vers = "1.1e ";
/**
 * Static so main can hand it to SimpleLoader in the one-shot path; the Debug command sets it, and
 * any word other than "on" clears it.
 */
static boolean Debug = false;

/**
 * Kept as a canonical path by cd and read by pwd and ls; cat, rm, cp and mv pass their names
 * straight to java.io, so relative names there do not go through this field.
 */
private String cwd = "/";
private String prompt;
/**
 * Class path used to load commands; starts as classPath(), is replaced by the -classpath option or
 * the classpath command, and is handed to SimpleLoader and JThread.
 */
private String AppPath;

/**
 * Rebuilds java.class.path without any entry containing "classes.zip", putting ':' after each kept
 * entry, so "a:classes.zip:b" gives "a:b:"; if that throws, it falls back to AppPath, which is
 * still null when the constructor calls this.
 */
private String classPath() {
	try {
	String exe = System.getProperty("java.class.path");
	StringBuffer buf = new StringBuffer(exe.length());
	StringTokenizer tok = new StringTokenizer(exe, ":");
	while (tok.hasMoreTokens()) {
		String token = tok.nextToken();
		if (token.indexOf("classes.zip") != -1)
			continue;
		buf.append(token);
		buf.append(':');
	}
	return(buf.toString());
	} catch (Exception e) {
		return(AppPath);
	}
}

public static void
main(String argv[]) {
	String cmd;

	jsh sh = new jsh();

	if (argv.length > 0) {
		String args[];

		// The "-classpath path class args" form needs at least three arguments, and everything
		// after the class name becomes the command's own arguments.
		if (argv[0].equals("-classpath")) {
			sh.AppPath = argv[1];
			cmd = argv[2];
			args = new String[argv.length - 3];
			for (int i=0; i < args.length; i++)
				args[i] = argv[i+3];
		} else {
			cmd = argv[0];
			args = new String[argv.length - 1];
			for (int i=0; i < args.length; i++)
				args[i] = argv[i+1];
		}

		try {
			Class par[] = new Class[1];
			Object arg[] = new Object[1];

			arg[0] = args;
			
			SimpleLoader s = new SimpleLoader(sh.AppPath, Debug);
			Class c = s.loadClass(cmd);
			// String[] is resolved through the same loader, so the parameter type matches the
			// main(String[]) that getMethod looks up on the loaded class.
			par[0] = Class.forName("[Ljava.lang.String;", false, s);
			Method meth = c.getMethod("main", par);
			// JDK 1.2+ keeps package-private classes of another loader apart (setup*Guinness)
			meth.setAccessible(true);
			// The array is wrapped in a one-element Object[] so it arrives as main's single
			// parameter; any failure, including an exception thrown by the command, ends in the
			// one-line message below.
			meth.invoke(null, arg);
		} catch (Exception e) {
			System.err.println("jsh Exception: " + e.getMessage());
		}
		// One-shot mode never falls through to the interactive loop.
		return;
	}

	/*
	 * Else a command loop
	 */
	BufferedReader is = null;	// stdin

	try {
		FileInputStream fd = new FileInputStream(FileDescriptor.in);
		is = new BufferedReader(new InputStreamReader(fd));
	} catch (Exception e) {
		System.out.println("jsh: Can't read input");
		return;
	}

	StringTokenizer cmdargs;
	String op;
	while (true) {
		try {
			System.out.print(sh.prompt);
			cmdargs = new StringTokenizer(is.readLine());
		} catch (IOException e) {
			System.out.println("IOException");
			return;
		}

		try {
			// A blank line just prints the prompt again.
			if (cmdargs.hasMoreTokens())
				op = cmdargs.nextToken();
			else
				continue;
			if (op.equals("exit")) {
				return;
			} else if (op.equals("cd")) {
				try {
					sh.cd(cmdargs.nextToken());
				} catch (NoSuchElementException e) {
					// cd with no argument goes to the root directory.
					sh.cd("/");
				}
			} else if (op.equals("pwd")) {
				sh.pwd();
			} else if (op.equals("ls")) {
				// Any extra token, not only "-l", selects the long listing.
				boolean slong = false;
				if (cmdargs.hasMoreTokens())
					slong = true;
				sh.ls(slong);
			} else if (op.equals("rm")) {
				sh.rm(cmdargs);
			} else if (op.equals("mv")) {
				// mv, cp and kill need two tokens; a missing one throws NoSuchElementException,
				// which the outer catch reports as "Arg expected".
				sh.mv(cmdargs.nextToken(),cmdargs.nextToken());
			} else if (op.equals("cp")) {
				sh.cp(cmdargs.nextToken(),cmdargs.nextToken());
			} else if (op.equals("cat")) {
				sh.cat(cmdargs.nextToken());
			} else if (op.equals("ps")) {
				// Any extra token sets notzombie, which makes listGroup also show threads that are
				// no longer alive.
				boolean notzombie = false;
				if (cmdargs.hasMoreTokens())
					notzombie = true;;
				sh.ps(notzombie);
			} else if (op.equals("gc")) {
				sh.gc();
			} else if (op.equals("syspath")) {
				sh.syspath(cmdargs);
			} else if (op.equals("kill")) {
				sh.kill(cmdargs.nextToken(), cmdargs.nextToken());
			} else if (op.equals("classpath")) {
				// With no argument this prints AppPath; otherwise the new path applies to later
				// commands.
				if (cmdargs.countTokens() == 0)
					System.out.println(sh.AppPath);
				else
					sh.AppPath = cmdargs.nextToken();
			} else if (op.equals("version")) {
				System.out.println(
					"Java Shell " + vers + System.getProperty("java.version"));
			} else if (op.equals("Debug")) {
				if (cmdargs.nextToken().equals("on"))
					Debug = true;
				else
					Debug = false;
			
			// For debugging
			} else if (op.equals("threads")) {
				VirtualMachine.dumpThreads();
			} else if (op.equals("monitors")) {
				VirtualMachine.dumpMonitors();
			} else if (op.equals("heap")) {
				VirtualMachine.dumpHeap();
			} else if (op.equals("help") || op.equals("?")) {
				sh.help();
			} else {
				try {
					// Any exception from builtin, whether from ONTAP.system or from starting the
					// class, is reported as an unknown command.
					sh.builtin(op, cmdargs);
				} catch (Exception e) {
					System.out.println("No such cmd: " + op);
				} 
			}
		} catch (NoSuchElementException e) {
			System.out.println("Arg expected");
		}
	}
}

/**
 * Builds an argument array with op at index 0, so "foo a &" gives {"foo","a","&"} with nargs 3.
 * ONTAP.system is tried first, and only if it throws is the word run as a Java class.
 */
void builtin(String op, StringTokenizer args)
		throws Exception
{
	// XXX - try it as a class, should check file			
	int nargs = args.countTokens() + 1;
	String arg[] = new String[nargs];
	arg[0] = op;

	// Fill in args
	for (int i = 1; i < nargs; i++) {
		try {
			arg[i] = args.nextToken();
		} catch (NoSuchElementException e) {
			break;
		}
	}

	// Locate native routines
	try {
		ONTAP.system(arg);
	} catch (Exception e) {
		// Else must be a Java application

		// If last arg is '&', then run in background
		boolean bg;
		// In the "foo a &" example nargs drops to 2, so execute uses only the first two entries
		// and does not wait for the command.
		bg = arg[nargs -1].equals("&");
		if (bg)
			--nargs;
	
		execute(arg, nargs, bg);
	}
}

/*
 * Wait for inferior to complete
 */
private void execute(String[] args, int nargs, boolean bg)
	throws Exception
{
	// Each command gets a fresh group, so the threads it starts can be found and waited for
	// afterwards.
	ThreadGroup cmd = new ThreadGroup("jsh");
	JThread jthread = new JThread(cmd, args, nargs, AppPath);
	jthread.setName(args[0]);
	jthread.start();
	if (!bg) {
		// Foreground commands block the shell until their first thread ends.
		jthread.join();

		// Wait for any remaining threads in the group to complete
		int ntg = cmd.activeCount();
		// activeCount is only an estimate, so enumerate may leave null slots, which the null check
		// skips; threads started after this snapshot are not waited for.
		Thread tg[] = new Thread[ntg];
		cmd.enumerate(tg);
		for (int i=0; i < ntg; i++) {
			if (tg[i] != null) {
				// Daemon threads are skipped, so a command that leaves a daemon running still
				// returns control to the shell.
				if (!tg[i].isDaemon())
					tg[i].join();
			}
		}
	}
}

private void pwd() {
	System.out.println(cwd);
}

private void cd(String path) {
	File f = new File(path);
	// Since JDK 11 user.dir is read once at start: resolve against cwd here
	if (!f.isAbsolute())
		f = new File(cwd, path);
	// A path that is missing or is a plain file leaves cwd unchanged.
	if (!f.isDirectory()) {
		System.out.println(path + " : No such directory");
		return;
	}
	try {
		// The canonical form removes "." and ".." parts, so with cwd "/etc", "cd .." sets cwd to
		// "/".
		cwd = f.getCanonicalPath();
		VirtualMachine.setCwd(cwd);
		/*
		 * Also need to change the Java concept of cwd
		 */
		Properties p = System.getProperties();
		p.put("user.dir", cwd);
		System.setProperties(p);
	} catch (IOException e) {
		System.out.println("Bad path: " + path);
		e.printStackTrace();
	}
}

private void ls(boolean slong) {
	File f = new File(cwd);
	// list returns null when cwd is not a readable directory.
	String list[] = f.list();
	if (list == null) {
		System.out.println("Can't determine cwd: " + cwd);
		return;
	}
	SimpleDateFormat formatter = new SimpleDateFormat ("MMM dd yyyy HH:mm:ss");
	for (int i=0; i < list.length; i++) {
		if (slong) {
			waflFile wf = new waflFile(list[i]);
			String date = formatter.format(new Date(wf.lastModified()));
			/*
			 * Links, owner and perm can throw exceptions
			 */
			try {
			// An exception from unix_perm, links or owner drops that entry from the listing
			// without any message.
			System.out.println(
			    unix_perm(wf) + ' ' +
			    format_number(wf.links(), 4, false) + ' ' +
			    format_number(wf.owner(), 5, false) + ' ' +
			    format_number(wf.length(), 10, false) + ' ' +
			    date + ' ' +
			    list[i]);
			} catch (Exception e) {}
		} else {
			System.out.println(list[i]);
		}
	}
}

/**
 * Pads on the left up to limit characters and never truncates, so (42, 5, false) gives "   42" and
 * (123456, 4, false) gives "123456".
 */
private String format_number(long num, int limit, boolean zeroFill) {
	StringBuffer x = new StringBuffer(
				new Long(num).toString());
	while (x.length() < limit)
		if (zeroFill)
			x.insert(0, "0");
		else
			x.insert(0, " ");
	return x.toString();
}

/**
 * Builds the ten-character mode string from octal masks, owner bits first; a directory with perm
 * 0754 gives "drwxr-xr--".
 */
private String unix_perm(waflFile wf) throws Exception {
	StringBuffer buf = new StringBuffer();
	if (wf.isDirectory())
		buf.append('d');
	else
		buf.append('-');
	
	int p = wf.perm();
	if ((p & 0400) != 0)
		buf.append('r');
	else
		buf.append('-');
	if ((p & 0200) != 0)
		buf.append('w');
	else
		buf.append('-');
	if ((p & 0100) != 0)
		buf.append('x');
	else
		buf.append('-');
	if ((p & 040) != 0)
		buf.append('r');
	else
		buf.append('-');
	if ((p & 020) != 0)
		buf.append('w');
	else
		buf.append('-');
	if ((p & 010) != 0)
		buf.append('x');
	else
		buf.append('-');
	if ((p & 04) != 0)
		buf.append('r');
	else
		buf.append('-');
	if ((p & 02) != 0)
		buf.append('w');
	else
		buf.append('-');
	if ((p & 01) != 0)
		buf.append('x');
	else
		buf.append('-');

	return buf.toString();
}

private void cat(String fn) {
	try {
		// FileReader decodes the file with the platform default charset.
		BufferedReader br = new BufferedReader(new FileReader(fn));
		String line;
		while (null != (line = br.readLine())) {
			System.out.println(line);
		}
		br.close();
	} catch (FileNotFoundException e) {
		System.out.println(fn + " : Not found");
	} catch (IOException e) {
		System.out.println(fn + " : IO Exception");
	}
}

/**
 * Deletes each named file in turn; a file that cannot be deleted is reported and the loop goes on,
 * but an exception stops the remaining names.
 */
private void rm(StringTokenizer st) {
	File f = null;
	try {
		while (st.hasMoreTokens()) {
			String s = st.nextToken();
			f = new File(s);
			if (!f.delete())
				System.out.println("Can't remove " + f.getPath());
		}
	} catch (Exception e) {
		System.out.println("Can't delete " + f.getPath());
	}
}

/**
 * Copies in 4096-byte blocks and overwrites dst; any failure produces the same short message.
 */
private void cp(String src, String dst) {
	int len = -1;
	byte[] buf = new byte[4096];

	try {
		File 		fdst = new File(dst);
		FileInputStream fs = new FileInputStream(src);
		FileOutputStream fd = new FileOutputStream(fdst);
		while ((len = fs.read(buf)) != -1)
			fd.write(buf, 0, len);
		fs.close();
		fd.close();
	} catch (Exception e) {
		System.out.println("Can't cp ");
	}
}

private void mv(String src, String dst) {
	try {
		File s = new File(src);
		File d = new File(dst);
		// renameTo reports most failures by returning false rather than by throwing.
		if (!s.renameTo(d))
			System.out.println("mv failed");
	} catch (Exception e) {
		System.out.println("Can't rename file: " + src);
	}
}

private void ps(boolean notzombie) {
	/*
	 * Goto the top level group
	 */
	ThreadGroup tg = Thread.currentThread().getThreadGroup();
	// Climbing to the root group makes the listing cover every thread in the JVM, because
	// enumerate on a group also walks its subgroups.
	while (tg.getParent() != null) {
		tg = tg.getParent();
	}

	System.out.println("Pri\tGroup\tName");

	listGroup(tg, notzombie);
}

/*
 * Sample total and used Java heap space
 */
private void gc() {
	Runtime r = Runtime.getRuntime();
	// Collecting first lets freeMemory reflect live data. With total 1000 and free 250, used is
	// 750 and integer division gives 75%.
	r.gc();
	long total = r.totalMemory();	// Get heap size
	long used = total - r.freeMemory();
	long percent = (used * 100) / total;
	System.out.println(
		"Java Heap " + total + " Used " + used + " (" + percent + "%)");
}

/*
 * Send a signal to running threads
 * Currently only stop(-9) or interrupt() (no signal) is supported
 */
private void kill(String sig, String name) {
	// Goto the top level group
	ThreadGroup tg = Thread.currentThread().getThreadGroup();
	// Searching from the root group lets any thread in the JVM be named.
	while (tg.getParent() != null) {
		tg = tg.getParent();
	}

	int nt = tg.activeCount();
	Thread t[] = new Thread[nt];
	tg.enumerate(t);

	Thread thread = null;
	String str;
	boolean notfound = true;

	boolean allLike = false;
	// A trailing "*" switches to prefix matching, where every match is signalled; an exact name
	// signals only its first match.
	if (name.endsWith("*")) {
		allLike = true;
		name = name.substring(0, name.length()-1);
	}

	for (int i = 0; i < nt; i++) {
		thread = t[i];
		if (thread != null) {
			str = thread.getName();
			if (allLike) {
				if (str.startsWith(name)) {
					// A match in the group named "system" ends the whole search; with a prefix,
					// threads already signalled stay signalled.
					if (thread.getThreadGroup().getName().equals("system")) {
						System.err.println("Nice try: " + name);
						break;
					}
					notfound = false;
					// "-9" calls stop, and any other signal word calls interrupt.
					if (sig.equals("-9"))
						thread.stop();
					else
						thread.interrupt();
				}
			} else if (name.equals(str)) {
				/*
				 * One last safety check
				 */
				if (thread.getThreadGroup().getName().equals("system")) {
					System.err.println("Nice try: " + name);
					break;
				}

				notfound = false;
				if (sig.equals("-9"))
					thread.stop();
				else
					thread.interrupt();
				break;
			}
		}
	}

	if (notfound)
		System.err.println("Thread not found " + name);
}

private void syspath(StringTokenizer st) {
	try {
		// With an argument, the path returned by VirtualMachine.classpath is printed and copied
		// into java.class.path; with none, classpath(null) is printed.
		if (st.hasMoreTokens()) {
			// setting
			String path = VirtualMachine.classpath(st.nextToken());
			System.out.println(path);
			/*
			 * Set the Java path as well
			 */
			Properties p = System.getProperties();
			p.put("java.class.path", path);
			System.setProperties(p);
		} else {
			System.out.println(VirtualMachine.classpath(null));
		}
	} catch (Exception e) {
		System.out.println("Bad CLASSPATH");
	}
}

/**
 * Prints priority, group name and thread name for each thread, skipping threads that are not alive
 * unless notzombie is set.
 */
private void listGroup(ThreadGroup tg, boolean notzombie) {
	int n = tg.activeCount();
	Thread t[] = new Thread[n];
	tg.enumerate(t);
	for (int i = 0; i < n; i++) {
		if (t[i] == null)
			continue;
		String isZombie = " ";
		if (!t[i].isAlive()) {
			if (!notzombie)
				continue;
			else
				isZombie = "(zombie)";
		}
		ThreadGroup g = t[i].getThreadGroup();
		// getThreadGroup returns null for a thread that has died, hence the placeholder.
		String groupName = "???";
		if (g != null)
			groupName = g.getName();
		System.out.println(
			t[i].getPriority() + "\t" + 
			groupName + "\t" +
			t[i].getName() + "\t" + isZombie);
	}
}

/**
 * Only prints usage text; the dispatcher in main decides what each word actually does.
 */
private void help() {
	System.out.println("Java Shell commands:");
	System.out.println("\tcd [directory]");
	System.out.println("\tpwd");
	System.out.println("\tls [-l]");
	System.out.println("\tcat file");
	System.out.println("\trm file [file2 ...]");
	System.out.println("\tcp src dest");
	System.out.println("\tmv src dest");
	System.out.println("\tps [-l]");
	System.out.println("\tkill <-1|-9> threadName ");
	System.out.println("\tgc");
	System.out.println("\tclasspath [pathname]");
	System.out.println("\tsyspath [pathname]");
	System.out.println("\tDebug on|off");
	System.out.println("\tthreads");
	System.out.println("\tmonitors");
	System.out.println("\theap");
	System.out.println("\tversion");
	System.out.println("\tjava_class [&]");
	System.out.println("\tONTAP_cmd");
}

public jsh() {
	// Naming this thread "jsh" is what ps shows and what kill matches against.
	Thread.currentThread().setName("jsh");
	prompt = new String("jsh> ");
	AppPath = classPath();
	try {
		// A failure to install FilerSecurity is ignored, and the shell runs without it.
		System.setSecurityManager(new FilerSecurity());
	} catch (Exception e) {}
}

} /* jsh */
