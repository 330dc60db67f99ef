// Stand-in for the appliance's kernel: the console's "secureadmin" (secure administration keys).
// setup ssh makes the host and server RSA keys (/etc/sshd); setup ssl makes a
// self-signed certificate and its key (/etc/ssld, openssl); addcert installs a signed
// certificate; registry notes in the registry what is set up (tmp.secureadmin.*) and running
// (status.process.ssl/ssh, from options ssl.enable/ssh.enable). -f: no prompts; -q: quiet.
// secureadmin registry | setup [-f] [-q] ssh HOSTBITS SERVERBITS |
// setup [-f] [-q] ssl t|f COUNTRY STATE LOCALITY ORG UNIT NAME EMAIL | addcert [-q] ssl FILE
package kernel.cmd;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Vector;

import kernel.Command;
import kernel.RegistryStore;

public class secureadmin implements Command {
	static final File SSH = new File(kernel.Console.ETC, "sshd");
	static final File SSL = new File(kernel.Console.ETC, "ssld");

	public int run(String[] argv, InputStream in, PrintStream out, PrintStream err) throws Exception {
		Vector a = new Vector();
		for (int i = 1; i < argv.length; i++)
			if (!argv[i].equals("-f") && !argv[i].equals("-q"))
				a.addElement(argv[i]);
		String op = a.size() > 0 ? (String) a.elementAt(0) : "";
		String what = a.size() > 1 ? (String) a.elementAt(1) : "";
		int rc = 0;
		if (op.equals("setup") && what.equals("ssh") && a.size() == 4) {
			SSH.mkdirs();
			try {
				key(new File(SSH, "ssh_host_key"), Integer.parseInt((String) a.elementAt(2)));
				key(new File(SSH, "ssh_server_key"), Integer.parseInt((String) a.elementAt(3)));
			} catch (Exception e) {
				err.println("secureadmin: cannot make the ssh keys: " + e.getMessage());
				rc = 1;
			}
		} else if (op.equals("setup") && what.equals("ssl") && a.size() == 10) {
			SSL.mkdirs();
			String subj = "/C=" + a.elementAt(3) + "/ST=" + a.elementAt(4) + "/L=" + a.elementAt(5) + "/O=" + a.elementAt(6)
				+ "/OU=" + a.elementAt(7) + "/CN=" + a.elementAt(8) + "/emailAddress=" + a.elementAt(9);
			rc = exec(err, new String[] { "openssl", "req", "-x509", "-newkey",
				"rsa:" + (a.elementAt(2).equals("t") ? "2048" : "1024"), "-nodes", "-days", "365", "-subj", subj,
				"-keyout", new File(SSL, "key.pem").getPath(), "-out", new File(SSL, "cert.pem").getPath() });
		} else if (op.equals("addcert") && what.equals("ssl") && a.size() == 3) {
			SSL.mkdirs();
			rc = exec(err, new String[] { "openssl", "x509", "-in", (String) a.elementAt(2),
				"-out", new File(SSL, "cert.pem").getPath() });
		} else if (!op.equals("registry")) {
			err.println("usage: secureadmin registry | setup [-f] [-q] ssh|ssl ... | addcert [-q] ssl FILE");
			return 1;
		}
		RegistryStore.set("tmp.secureadmin.ssh_setup", new File(SSH, "ssh_host_key").exists() ? "configured" : "none");
		RegistryStore.set("tmp.secureadmin.ssl_setup", new File(SSL, "cert.pem").exists() ? "configured" : "none");
		RegistryStore.set("status.process.ssh", "on".equals(RegistryStore.get("options.ssh.enable")) ? "on" : "off");
		RegistryStore.set("status.process.ssl", "on".equals(RegistryStore.get("options.ssl.enable")) ? "on" : "off");
		RegistryStore.commit(null);
		return rc;
	}

	/** Writes a new RSA key of the size (PKCS#8, PEM), readable by root only. */
	private static void key(File f, int bits) throws Exception {
		java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
		g.initialize(bits);
		byte[] der = g.generateKeyPair().getPrivate().getEncoded();
		java.io.FileOutputStream o = new java.io.FileOutputStream(f);
		o.write(("-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
			+ "\n-----END PRIVATE KEY-----\n").getBytes());
		o.close();
		f.setReadable(false, false);
		f.setReadable(true, true);
	}

	/** Runs the tool quietly; its output only when it fails. */
	private static int exec(PrintStream err, String[] cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().close();
		byte[] text = p.getInputStream().readAllBytes();
		int rc = p.waitFor();
		if (rc != 0)
			err.print("secureadmin: " + cmd[0] + " failed: " + new String(text));
		return rc;
	}
}
