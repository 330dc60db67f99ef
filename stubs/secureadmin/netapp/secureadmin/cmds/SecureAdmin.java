// Stand-in for the secure-admin package (/etc/java/secureadmin.zip), outside code that is not
// here: the class that netapp.cmds.SecureAdmin loads from that zip. It does what the admin API's
// secureadmin object asks of it, with the JDK (java.security, keytool): prints nothing on success
// and the reason on failure. -f and -q are what its callers pass: it always replaces, quietly.
//   setup -f -q ssh HOSTBITS SERVERBITS      RSA host and server keys in /etc/sshd
//   setup -f -q ssl t|f C ST L O OU CN EMAIL the server's key and a self-signed certificate in
//                                            /etc/ssld ("." for no OU or EMAIL; t: a strong key)
//   addcert -q ssl FILE                      installs FILE's certificate as the server's
//   registry                                 tmp.secureadmin.ssh_setup/ssl_setup: configured
// Not in netapp.zip nor on the JVM's class path: the build zips it alone into secureadmin.zip.
package netapp.secureadmin.cmds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import netapp.util.Registry;

public class SecureAdmin {
	static final String SSHD = "/etc/sshd/", SSLD = "/etc/ssld/";
	static final String[] SSH = { SSHD + "ssh_host_key", SSHD + "ssh_server_key" };
	static final String[] SSL = { SSLD + "key.pem", SSLD + "cert.pem" };
	static final String[] DN = { "C", "ST", "L", "O", "OU", "CN", "EMAILADDRESS" };

	public static void main(String[] argv) {
		try {
			int i = 1;
			while (i < argv.length && (argv[i].equals("-f") || argv[i].equals("-q")))
				i++;
			String cmd = argv.length > 0 ? argv[0] : "", what = i < argv.length ? argv[i] : "";
			int n = argv.length - i - 1;
			if (cmd.equals("setup") && what.equals("ssh") && n == 2)
				setupSsh(Integer.parseInt(argv[i + 1]), Integer.parseInt(argv[i + 2]));
			else if (cmd.equals("setup") && what.equals("ssl") && n == 8)
				setupSsl(argv, i + 1);
			else if (cmd.equals("addcert") && what.equals("ssl") && n == 1)
				addcert(argv[i + 1]);
			else if (cmd.equals("registry") && argv.length == 1) {
				status("tmp.secureadmin.ssh_setup", SSH);
				status("tmp.secureadmin.ssl_setup", SSL);
			} else
				System.out.println("usage: secureadmin setup [-f] [-q] ssh HOSTBITS SERVERBITS\n"
						+ "       secureadmin setup [-f] [-q] ssl t|f C ST L O OU|. CN EMAIL|.\n"
						+ "       secureadmin addcert [-q] ssl FILE\n       secureadmin registry");
		} catch (Exception e) {
			System.out.println(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	static void setupSsh(int host, int server) throws Exception {
		byte[] h = key(host, "host"), s = key(server, "server");
		new File(SSHD).mkdirs();
		write(SSH[0], "PRIVATE KEY", h);
		write(SSH[1], "PRIVATE KEY", s);
	}

	static byte[] key(int bits, String name) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		try {
			g.initialize(bits);
		} catch (InvalidParameterException e) {
			throw new Exception("RSA " + name + " key of " + bits + " bits: " + e.getMessage());
		}
		return g.generateKeyPair().getPrivate().getEncoded();
	}

	static void setupSsl(String[] a, int at) throws Exception {
		StringBuffer dn = new StringBuffer();
		for (int k = 0; k < DN.length; k++)
			if (!a[at + 1 + k].equals("."))
				dn.insert(0, DN[k] + "=" + a[at + 1 + k].replaceAll("([,+=\"\\\\<>;])", "\\\\$1") + ", ");
		new File(SSLD).mkdirs();
		File store = new File(SSLD + "new.p12");
		store.delete();
		try {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secureadmin",
					"-alias", "server", "-keyalg", "RSA", "-keysize", a[at].equals("t") ? "2048" : "1024",
					"-validity", "365", "-dname", dn.substring(0, dn.length() - 2), "-noprompt")
					.redirectErrorStream(true).start();
			byte[] out = p.getInputStream().readAllBytes();
			if (p.waitFor() != 0)
				throw new Exception(new String(out).trim());
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, "secureadmin".toCharArray());
			}
			write(SSL[0], "PRIVATE KEY", ks.getKey("server", "secureadmin".toCharArray()).getEncoded());
			write(SSL[1], "CERTIFICATE", ks.getCertificate("server").getEncoded());
		} finally {
			store.delete();
		}
	}

	static void addcert(String file) throws Exception {
		Certificate c;
		try (InputStream in = new FileInputStream(file)) {
			c = CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (Exception e) {
			throw new Exception(file + " holds no certificate: " + e.getMessage());
		}
		write(SSL[1], "CERTIFICATE", c.getEncoded());
	}

	static void status(String key, String[] files) throws Exception {
		if (new File(files[0]).exists() && new File(files[1]).exists())
			Registry.set(key, "configured");
		else
			Registry.delete(key);
	}

	// PEM, readable by its owner only
	static void write(String name, String type, byte[] der) throws Exception {
		File f = new File(name);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(("-----BEGIN " + type + "-----\n").getBytes());
		b.write(Base64.getMimeEncoder(64, "\n".getBytes()).encode(der));
		b.write(("\n-----END " + type + "-----\n").getBytes());
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.toByteArray());
		}
		f.setReadable(false, false);
		f.setReadable(true, true);
	}
}
