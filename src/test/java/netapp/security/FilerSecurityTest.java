package netapp.security;

import static org.junit.Assert.fail;

import java.io.File;

import netapp.util.SimpleLoader;

import org.junit.Test;

// Code that a class loader of the program's own defined may not define java/sun/netapp packages
public class FilerSecurityTest {

	public static class Probe implements Runnable {
		public void run() {
			new FilerSecurity().checkPackageDefinition("netapp.evil");
		}
	}

	@Test
	public void onlyLoadedCodeIsRefusedNetappPackages() throws Exception {
		// Probe here comes from the system class path, so the check passes.
		new Probe().run();	// system class path: allowed
		new FilerSecurity().checkPermission(new RuntimePermission("setSecurityManager"));
		String dir = new File(Probe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// This loads Probe again through SimpleLoader, so the new Probe class belongs to that
		// loader and its check must throw.
		Runnable r = (Runnable) new SimpleLoader(dir).loadClass(Probe.class.getName()).newInstance();
		try {
			r.run();
			fail("loaded code defined a netapp package");
		} catch (SecurityException e) {
		}
		// Packages outside java, sun and netapp are allowed even for loaded code.
		new FilerSecurity().checkPackageDefinition("org.example");
	}

	// A check asked from a platform class (java.sql) ends, without asking that class for its loader
	@Test
	public void checksFromPlatformClassesEnd() throws Exception {
		// The manager is removed in finally so later tests do not run under it.
		System.setSecurityManager(new FilerSecurity());
		try {
			// This call makes a permission check from inside java.sql.
			java.sql.DriverManager.setLogWriter(null);
		} finally {
			System.setSecurityManager(null);
		}
	}
}
