// Stand-in for the appliance's kernel: the console's "passwd <old> <new> <user>". Checks the old
// password (netapp.util.Login, crypt(3)), then writes the new one's SHA-512 crypt hash (made by
// openssl) into /etc/passwd. It prints nothing on success. Root's clear text is also kept in
// /etc/rootpw (mode 0600), which only the host reads: NDMP's MD5 login (ONTAP.cmpMd5Digest) needs it.
package kernel.cmd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.Vector;

import kernel.Command;
import kernel.Console;
import netapp.util.Login;

public class passwd implements Command {
	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		if (argv.length != 4) {
			err.println("usage: passwd <old password> <new password> <user>");
			return 1;
		}
		String user = argv[3];
		try {
			new Login(user, argv[1], null);
		} catch (IOException e) {
			err.println("passwd: " + e.getMessage());
			return 1;
		}
		set(user, argv[2]);
		return 0;
	}

	/** Sets user's password; root's is kept in clear text too (also stubs/start and options.password.root). */
	public static synchronized void set(String user, String pw) throws IOException {
		String file = Console.ETC + "/passwd";
		Vector lines = new Vector();
		BufferedReader r = new BufferedReader(new FileReader(file));
		for (String l; (l = r.readLine()) != null; )
			lines.addElement(l);
		r.close();
		String hash = crypt(pw);
		for (int i = 0; i < lines.size(); i++) {
			String[] f = ((String) lines.elementAt(i)).split(":", -1);
			if (f.length == 7 && f[0].equals(user)) {
				f[1] = hash;
				lines.setElementAt(String.join(":", f), i);
				break;
			}
		}
		FileWriter w = new FileWriter(file);
		for (int i = 0; i < lines.size(); i++)
			w.write(lines.elementAt(i) + "\n");
		w.close();
		if (user.equals("root")) {
			Path p = Paths.get(Console.ETC, "rootpw");
			Files.deleteIfExists(p);
			Files.createFile(p, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			Files.write(p, pw.getBytes("ISO-8859-1"));
		}
	}

	// NDMP's MD5 digest: of 128 bytes, root's password (32 bytes at most) at both ends and the
	// 64-byte challenge just before the second
	public static int cmpMd5Digest(byte[] challenge, byte[] digest) throws Exception {
		byte[] pw, m = new byte[128];
		try {
			pw = Files.readAllBytes(Paths.get(Console.ETC, "rootpw"));
		} catch (IOException e) {
			return 0;	// no password kept: no MD5 login
		}
		int n = Math.min(pw.length, 32);
		System.arraycopy(pw, 0, m, 0, n);
		System.arraycopy(pw, 0, m, 128 - n, n);
		System.arraycopy(challenge, 0, m, 64 - n, Math.min(challenge.length, 64));
		return MessageDigest.isEqual(MessageDigest.getInstance("MD5").digest(m), digest) ? 1 : 0;
	}

	private static String crypt(String pw) throws IOException {
		Process p = new ProcessBuilder(new String[] { "openssl", "passwd", "-6", "-stdin" }).start();
		OutputStream o = p.getOutputStream();
		o.write((pw + "\n").getBytes("UTF-8"));
		o.close();
		String hash = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		if (hash == null || !hash.startsWith("$"))
			throw new IOException("cannot make a password hash");
		return hash;
	}
}
