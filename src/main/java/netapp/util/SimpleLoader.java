package netapp.util;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *	This class is used to load an application from the local fileset. Classes
 * other than java.* and sun.* are looked up on the application path first, all
 * others are returned by system classloader.
 * @see java.lang.ClassLoader
 */
public class SimpleLoader extends ClassLoader {
    /**
     * This is static, so every SimpleLoader instance loads classes one at a time under the same
     * lock.
     */
    private static Object sclMutex = new Object();
    private boolean debug = false;
    private java.util.Hashtable zipFiles = new java.util.Hashtable();
    private String app_path; // colon-separated search path for local classes

    // Signers set on every class loaded from the local path.
    Object[] netappSigners = new Object[1];

    /**
     *  Override of ClassLoader loadclass
     * @param name The name of the class to load
     * @param resolve specifies weather the class should be resolved or not
     * @return the class object
     */
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized ( sclMutex ) {
            Class c = findLoadedClass(name);
            byte classdata[];
            if ( c == null ) {
                // Any name containing "java." or "sun." anywhere, not only as a prefix, skips the
                // local path and goes to the system loader.
                if ( name.indexOf("java.") == -1 && name.indexOf("sun.") == -1 ) {
                    try {
                        // If no path entry holds the class, LoadLocal throws
                        // ClassNotFoundException and the catch falls back to the system loader.
                        classdata = LoadLocal(name);
                        c = defineClass(classdata, 0, classdata.length);
                        if ( resolve )
                            resolveClass(c);

			// Signers are attached after defineClass, so every locally loaded class carries
			// netappSigners.
			setSigners(c, netappSigners);

                        if ( debug )
                            System.out.println("SimpleLoader: "+app_path+" ["+name+"] Local Copy");
                        return c;
                    } catch ( ClassNotFoundException cnfe ) {
                        if ( debug )
                            System.out.println("SimpleLoader: "+app_path+" ["+name+"] System Class");
                        return findSystemClass(name);
                    }

                }
                if ( debug )
                    System.out.println("SimpleLoader: "+app_path+" ["+name+"] System Class");
                return findSystemClass(name);
            }
            if ( debug )
                // ClassLoader has already loaded this class: possibly trying to
                // inherit classes already loaded at a lesser security level.
                System.out.println("SimpleLoader: "+app_path+" ["+name+"] Loaded");

            if ( resolve )
                resolveClass(c);

            return c;
        }
    }

    private byte[] LoadLocal(String name) throws ClassNotFoundException {

	if ( app_path == null )
	    throw new ClassNotFoundException();

	// Turns the class name into a relative file path, e.g. a.b.C becomes a/b/C.class under each
	// path entry.
	String aName = name.replace('.', '/');

	java.util.StringTokenizer st =
	    new java.util.StringTokenizer(app_path, ":");

	while ( st.hasMoreTokens() ) {
	    String path = st.nextToken();
	    try {
		java.io.File f = null;
		byte classdata[];
		// Entries ending in .zip are read as archives. Anything else is treated as a directory.
		if ( path.endsWith(".zip") ) {
		    try {
			// Each archive is opened once and kept in zipFiles. Archives are closed only in
			// finalize.
			ZipFile zf = (ZipFile)zipFiles.get(path);
			if ( zf == null ) {
			    zf = new ZipFile(path);
			    zipFiles.put(path, zf);
			}
			ZipEntry ze =
			    zf.getEntry(aName+".class");
			if ( ze == null ) continue;
			java.io.InputStream is = zf.getInputStream(ze);
			classdata = new byte[(int)ze.getSize()];
			new java.io.DataInputStream(is).readFully(classdata);
			return classdata;
		    } catch ( Exception e ) {
			// no such file - check next
			continue;
		    }
		}
		f = new java.io.File(path, aName+".class");
		if ( f.exists() == false ) continue;
		java.io.FileInputStream fis = new java.io.FileInputStream(f);
		classdata = new byte[(int)f.length()];
		fis.read(classdata);
		fis.close();
		return classdata;
	    } catch ( Exception e ) {
		// fail - try the next directory
	    }
	}
	throw new ClassNotFoundException();
    }

    /**
     * Closes every cached archive. A failed close is ignored so the remaining archives still get
     * closed.
     */
    public void finalize() throws Throwable {
	java.util.Enumeration e = zipFiles.elements();
	while ( e.hasMoreElements() ) {
	    ZipFile zf = (ZipFile)e.nextElement();
	    try {
		if ( debug )
		    System.out.println("SimpleLoader: finalize "+zf.getName());
		zf.close();
	    } catch ( Exception ex ) {
	    }
	}
    }

    /**
     * Creates a new SimpleLoader.
     * @param s The path(s) to load classes. Format - path:path... NO spaces
     */
    public SimpleLoader(String s) {
	this(s, false);
    }

    public SimpleLoader(String s, boolean d) {
        app_path = s;
        debug = d;
    }
}
