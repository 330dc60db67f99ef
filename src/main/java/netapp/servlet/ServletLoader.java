/*
 * Loads servlet classes, creates and initializes one instance per class name, and caches it until
 * it is unloaded. Names starting with "netapp." are looked up first in a fixed zip archive. If the
 * class is not found there, it is read from a .class file under the base directory. Other names
 * are tried against the system classes first. The file times recorded at load let
 * newVersionAvailable report when the archive or a class file has changed since then.
 */
package netapp.servlet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class ServletLoader extends ClassLoader {

	/**
	 * Names with this prefix skip the system class path and are looked up in the zip archive
	 * before the base directory.
	 */
	private static final String AdminPrefix = "netapp.";
	private static final String AdminZip = "/etc/java/netapp.zip";

	String base;
	private Object[] NetappSigners = new Object[1];

	/**
	 * Opened lazily on the first "netapp." lookup and closed in finalize.
	 */
	ZipFile zf = null;
	boolean busy = false;
	/**
	 * Maps each class name to its initialized instance; modTime maps class names, or the archive
	 * path, to lastModified at load time.
	 */
	Hashtable servlets = new Hashtable();
	Hashtable modTime = new Hashtable();

	public String getCodeBase() {
		return base;
	}

	synchronized public Servlet loadServlet(String className, ServletConfig config)
		throws ServletException {

		// See if we're already done
		Servlet s = (Servlet) servlets.get(className);
		// A cached instance is returned without calling init again, so init runs once per name
		// until unloadServlet.
		if (s != null) {
			return s;
		}

		// Not present, so load it
		try {
			s = (Servlet) loadClass(className, true).newInstance();
			s.init(config);
			// Cached only after init succeeds, so a failing init leaves no entry.
			servlets.put(className, s);
			return s;

		} catch (ClassNotFoundException e) {
			// An unknown class gives null rather than an exception, so callers must check for it.
			return null;

		} catch (Throwable t) {
			// Any other failure, including a ClassCastException for a non-Servlet class, is
			// rewrapped with the class name and the message if there is one.
			String msg = t.getMessage();
			if (msg == null)
				throw new ServletException("Can't load " + className);
			else
				throw new ServletException("Can't load " + className + ": " + msg);
		}
	}

	synchronized public void unloadServlet(String servletName) {
		Servlet s = (Servlet) servlets.get(servletName);
		if (s == null)
			return;

		// The class stays defined in this loader, so a later loadServlet creates a fresh instance
		// of the same class via findLoadedClass.
		s.destroy();
		servlets.remove(servletName);
		modTime.remove(servletName);
	}

	/* Replacement for java.lang.ClassLoader.loadClass(). */
	protected synchronized Class loadClass(String className, boolean resolveIt)
		throws ClassNotFoundException {

		// Check if the class has been loaded already
		Class result = findLoadedClass(className);
		if (result != null) {
			if (resolveIt)
				resolveClass(result);
			return result;
		}

		// Check the system classes; netapp.* classes are never taken from there
		if (!className.startsWith(AdminPrefix)) {
			try {
				return findSystemClass(className);
			} catch (ClassNotFoundException ignore) {
			}
		}

		// Check for a security manager
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			// May throw an unchecked SecurityException, which propagates to the caller.
			sm.checkPackageAccess(className);
		}

		// Try to load it
		byte[] data = getClassData(className);
		// getClassData throws ClassNotFoundException when the bytes cannot be read; the class name
		// is taken from the bytes themselves.
		result = defineClass(data, 0, data.length);

		// Resolve it, if necessary, and we can
		if (resolveIt)
			resolveClass(result);

		// Set signers for classes outside the sandbox
		if (base.indexOf("/servlets/sandbox/") == -1) {
			// Only classes loaded when the base path lacks "/servlets/sandbox/" get this signer
			// array.
			setSigners(result, NetappSigners);
		}

		return result;
	}

	public Enumeration getServlets() {
		return servlets.elements();
	}

	public Enumeration getServletNames() {
		return servlets.keys();
	}

	private byte[] getClassData(String className) throws ClassNotFoundException {
		try {
			if (className.startsWith("netapp.")) {
				if (zf == null) {
					zf = new ZipFile(AdminZip);
					File f = new File(AdminZip);
					modTime.put(AdminZip, new Long(f.lastModified()));
				}
				// For example, "netapp.servlets.admin.Api" becomes
				// "netapp/servlets/admin/Api.class" where the separator is '/'.
				String ze = className.replace('.', File.separatorChar)
					+ ".class";
				ZipEntry zentry = zf.getEntry(ze);
				if (zentry != null) {
					InputStream zi = zf.getInputStream(zentry);
					byte[] zdata = new byte[(int) zentry.getSize()];
					new DataInputStream(zi).readFully(zdata);
					return zdata;
				}
			}

			// The class name is used with its dots unchanged, e.g. "a.B" gives base +
			// "/a.B.class".
			String filepath = base + "/" + className + ".class";
			File cfile = new File(filepath);
			FileInputStream cfis = new FileInputStream(cfile);
			byte[] data = new byte[(int) cfile.length()];
			cfis.read(data);

			// Recorded so that newVersionAvailable can compare against it later.
			modTime.put(className, new Long(cfile.lastModified()));
			return data;

		} catch (Exception e) {
			// Any I/O or allocation failure ends as a ClassNotFoundException without its cause.
			throw new ClassNotFoundException();
		}
	}

	public boolean newVersionAvailable(String className) {

		if (className.startsWith("netapp.")) {
			// lookup in netapp.zip
			//
			Long tmp;
			// The archive's time is recorded once, when it is opened, so every "netapp." name
			// reports a change as soon as the archive is newer.
			if ((tmp = (Long) modTime.get(AdminZip)) == null)
				return false;
			long l = tmp.longValue();
			File f = new File(AdminZip);
			return (f.lastModified() > l);

		} else {
			// lookup in local disk
			//
			Long tmp;
			if ((tmp = (Long) modTime.get(className)) == null)
				return false;

			long l = tmp.longValue();
			String filepath = base + File.separatorChar + className
					+ ".class";
			File f = new File(filepath);
			// File.lastModified returns 0 for a missing file, so a deleted class file reports
			// false.
			return (f.lastModified() > l);
		}
	}

	public void finalize() throws Throwable {
		try {
			if (zf != null)
				zf.close();
		} catch (Exception e) {
		}
	}

	protected ServletLoader(String b) {
		// Keeps everything up to and including the last '/', so "/a/b/S.class" gives "/a/b/";
		// without any '/' the base is empty.
		base = b.substring(0, b.lastIndexOf((int) '/') + 1);
	}

}
