// Stand-in for the appliance's kernel: the console's "passwd <old> <new> <user>". Checks the old
// password (netapp.util.Login, crypt(3)), then writes the new one's SHA-512 crypt hash (made by
// openssl) into /etc/passwd. It prints nothing on success.
package kernel.cmd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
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
		String file = Console.ETC + "/passwd";
		Vector lines = new Vector();
		BufferedReader r = new BufferedReader(new FileReader(file));
		for (String l; (l = r.readLine()) != null; )
			lines.addElement(l);
		r.close();
		String hash = crypt(argv[2]);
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
		return 0;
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
