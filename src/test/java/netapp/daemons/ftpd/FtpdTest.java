/*
 * Drives Ftpd sessions over loopback sockets as an FTP client. It covers replies before login, the
 * command log, timeout rules from an ftpaccess file, root's NLST of absolute paths, refusal of
 * names in /etc/ftpusers, ASCII RETR and MDTM, and unclosed bracket patterns. The helpers open a
 * session, log in as root, open the PASV data connection and collect an NLST listing. The in and
 * out fields belong to whichever session was opened last.
 */
package netapp.daemons.ftpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** An FTP session with Ftpd before login, and the ftpaccess rules. */
public class FtpdTest
{
	private BufferedReader in;
	private PrintWriter out;

	/**
	 * Sends one command with the CR LF line end FTP uses and reads only the first reply line; the
	 * lines of a multi-line reply must be read on with in.readLine.
	 */
	private String cmd(String line) throws Exception
	{
		out.print(line + "\r\n");
		out.flush();
		return in.readLine();
	}

	/** An Ftpd session (pid, both logs to log) with this test as its client. */
	private Socket session(Logger log, int pid) throws Exception
	{
		// Port 0 lets the system pick a free port. The client connects before accept, and the
		// backlog of 1 holds that connection so accept returns it.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
		new Ftpd(log, log, pid, ss.accept());
		ss.close();
		in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		out = new PrintWriter(client.getOutputStream());
		return client;
	}

	@Test
	public void sessionBeforeLogin() throws Exception
	{
		File log = File.createTempFile("ftpcmd", ".log");
		log.deleteOnExit();
		Logger cmdlog = new Logger(log.getPath());
		Socket client = session(cmdlog, 7);

		assertEquals("220 netapp ftp server", in.readLine());
		assertEquals("215 UNIX Type: L8 Version: 1.0", cmd("SYST"));
		assertEquals("200 NOOP command successful.", cmd("noop"));
		assertEquals("500 'FOO bar': Command not understood.", cmd("FOO bar"));
		assertEquals("502 ACCT command not implemented.", cmd("ACCT x"));
		assertEquals("530 Please login with USER and PASS.", cmd("LIST"));
		assertEquals("530 Please login with USER and PASS.", cmd("RETR f"));
		assertEquals("530 Please login with USER and PASS.", cmd("xcup"));
		assertEquals("530 Please login with USER and PASS.", cmd("XPWD"));
		assertEquals("503 Login with USER first.", cmd("PASS x"));
		assertEquals("503 Bad sequence of commands.", cmd("RNTO b"));
		assertEquals("200 Type set to I.", cmd("TYPE I"));
		assertEquals("504 Type E not implemented.", cmd("TYPE E"));
		assertEquals("500 'TYPE I N': Command not understood.", cmd("TYPE I N"));
		assertEquals("200 PORT command successful.", cmd("PORT 127,0,0,1,4,1"));
		assertEquals("500 'PORT 127,0,0,x,4,1': Command not understood.", cmd("PORT 127,0,0,x,4,1"));
		assertEquals("350 Restarting at 100. Send STORE or RETRIEVE to initiate transfer.", cmd("REST 100"));
		assertEquals("500 'REST -1': Command not understood.", cmd("REST -1"));
		assertEquals("214 Syntax: RETR  <sp> file-name", cmd("HELP retr"));
		assertEquals("214 Syntax: MAIL  (mail to user); unimplemented.", cmd("HELP MAIL"));
		assertEquals("502 Unknown command XYZ.", cmd("HELP XYZ"));
		assertEquals("202 ALLO command ignored.", cmd("ALLO 10"));
		assertEquals("504 Unimplemented STRU type.", cmd("STRU R"));
		assertEquals("331 Password required for bob.", cmd("USER bob"));
		// STAT answers on several lines; cmd returns only the first, and the rest are read one by
		// one up to the closing 211 line.
		assertEquals("211-FTP server status: NetApp 1.0", cmd("STAT"));
		assertEquals("     Waiting for password", in.readLine());
		assertEquals("     TYPE: Image; STRUcture: File; transfer MODE: Stream", in.readLine());
		assertEquals("     PORT", in.readLine());
		assertEquals("211 End of status", in.readLine());
		assertEquals("221 Goodbye.", cmd("QUIT"));
		// After QUIT the server closes the connection, so the next read reaches end of stream.
		assertNull(in.readLine());
		client.close();

		cmdlog.flush();
		BufferedReader r = new BufferedReader(new java.io.FileReader(log));
		String first = r.readLine();
		r.close();
		// The first logged line ends with the session's pid in brackets and the first command, so
		// the 7 given to session must appear here.
		assertTrue(first, first.endsWith(" [7]: SYST"));
	}

	@Test
	public void ftpaccessTimeoutRules() throws Exception
	{
		File f = File.createTempFile("ftpaccess", "");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// The rules mix a comment, a blank line, upper and lower case keywords, a non-numeric
		// timeout and an unknown keyword; only the valid default of 600 may take effect.
		w.write("# comment\n\ntimeout max 30\nTIMEOUT default 600\nclass all real *\ntimeout default x\nnosuch 1\n");
		w.close();
		Ftpaccess a = new Ftpaccess();
		// scan is private, so it is reached through reflection with setAccessible.
		Method scan = Ftpaccess.class.getDeclaredMethod("scan", new Class[] { String.class });
		scan.setAccessible(true);
		scan.invoke(a, new Object[] { f.getPath() });
		assertEquals(600, a.default_timeout);
	}

	/** A session (pid) in which root has logged in. */
	private Socket rootSession(int pid) throws Exception
	{
		// Overwrites /etc/passwd with a single root entry holding a salted hash, so the matching
		// PASS gets a 230 reply.
		FileWriter w = new FileWriter("/etc/passwd");
		w.write("root:$6$ftptest$cHkZsPnMxzddFDIwPKxWk.4XxX.hb1bdi1lALsa1KnXBfW1wtcgKE4Hiqq6spoaQuWIRXW5OvLNt7tfUNZ9Ox1:0:1:root:/:\n");
		w.close();
		Socket client = session(new Logger(File.createTempFile("ftplog", ".log").getPath()), pid);
		in.readLine();
		cmd("USER root");
		assertTrue(cmd("PASS ftptest").startsWith("230"));
		return client;
	}

	/** The data connection that PASV offers. */
	private Socket pasv() throws Exception
	{
		String pasv = cmd("PASV");
		String[] h = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
		// The PASV reply lists h1,h2,h3,h4,p1,p2 in parentheses, and the port is p1*256 + p2; for
		// example, 4,1 gives 1025.
		return new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(h[4]) * 256 + Integer.parseInt(h[5]));
	}

	/** NLST over a PASV connection: the names, then the final reply. */
	private String nlst(String path) throws Exception
	{
		Socket data = pasv();
		String reply = cmd("NLST " + path), names = "";
		BufferedReader d = new BufferedReader(new InputStreamReader(data.getInputStream()));
		// Data lines are read only after a 150 reply, each name followed by a space, and then the
		// closing reply comes on the control connection.
		for (String l; reply.startsWith("150") && (l = d.readLine()) != null; )
			names += l + " ";
		data.close();
		// After a refusal no data flows, so the first reply is the whole result.
		return names + (reply.startsWith("150") ? in.readLine() : reply);
	}

	/** Root's NLST of an absolute path: "/" leads to /vol as well; a missing name is an error. */
	@Test
	public void nlstOfAbsolutePaths() throws Exception
	{
		new File("/vol/vol0/dir").mkdirs();
		new FileWriter("/vol/vol0/dir/a").close();
		Socket client = rootSession(8);
		assertTrue(cmd("CWD /etc").startsWith("250"));
		// The directory's own path comes first, then the paths in it, all absolute although the
		// working directory is /etc.
		assertEquals("/vol/vol0/dir /vol/vol0/dir/a 226 Transfer complete.", nlst("/vol/vol0/dir"));
		assertEquals("550 /vol/vol0/nosuch: No such file or directory.", nlst("/vol/vol0/nosuch"));
		client.close();
	}

	/** A name in /etc/ftpusers may not log in, whether anonymous or named. */
	@Test
	public void userInFtpusersIsRefused() throws Exception
	{
		FileWriter w = new FileWriter("/etc/ftpusers");
		w.write("carol\n");
		w.close();
		try {
			Socket client = session(new Logger(File.createTempFile("ftplog", ".log").getPath()), 9);
			in.readLine();
			assertEquals("530 User carol access denied.", cmd("USER carol"));
			client.close();
		} finally {
			// Emptied again so that later sessions are not refused.
			new FileWriter("/etc/ftpusers").close();
		}
	}

	/** ASCII RETR sends each line end as one CR LF; MDTM answers in UTC. */
	@Test
	public void asciiRetrOfCrLfLinesAndMdtmInUtc() throws Exception
	{
		new File("/vol/vol0").mkdirs();
		File f = new File("/vol/vol0/lines");
		FileWriter w = new FileWriter(f);
		w.write("a\r\nb\n");
		w.close();
		// One day past the epoch in UTC; moving the default zone five hours must not change MDTM's
		// answer.
		f.setLastModified(86400000L);
		Socket client = rootSession(10);
		java.util.TimeZone tz = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+05:00"));
		try {
			assertEquals("213 19700102000000", cmd("MDTM /vol/vol0/lines"));
		} finally {
			java.util.TimeZone.setDefault(tz);
		}
		assertEquals("200 Type set to A.", cmd("TYPE A"));
		// In ASCII mode SIZE counts the converted bytes: 5 on disk, but the bare LF grows to CR
		// LF, giving 6.
		assertEquals("213 6", cmd("SIZE /vol/vol0/lines"));
		Socket data = pasv();
		assertTrue(cmd("RETR /vol/vol0/lines").startsWith("150"));
		// The CR LF already in the file must come through as one CR LF, not doubled.
		assertEquals("a\r\nb\r\n", new String(data.getInputStream().readAllBytes()));
		assertEquals("226 Transfer complete.", in.readLine());
		client.close();
	}

	/** NLST of an unclosed bracket pattern matches nothing; the session goes on. */
	@Test(timeout = 20000)
	public void nlstOfUnclosedBracket() throws Exception
	{
		// The 20-second timeout makes the test fail rather than wait if a pattern stalls the
		// session.
		new File("/vol/vol0/dir").mkdirs();
		new FileWriter("/vol/vol0/dir/a").close();
		Socket client = rootSession(11);
		assertEquals("550 /vol/vol0/dir/[a: No such file or directory.", nlst("/vol/vol0/dir/[a"));
		assertEquals("550 /vol/vol0/dir/[: No such file or directory.", nlst("/vol/vol0/dir/["));
		client.close();
	}
}
