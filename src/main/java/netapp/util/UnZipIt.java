package netapp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;

import netapp.io.waflFile;

/**<B>UnZipIt</B>
 *
 * Unzip a zip file.
*/
public class UnZipIt {

/**
 * Unzips files from a Zip file.  Files are placed in the local filesystem.
 * Full directory structure is preserved.
 *
 */


    /** Directory entry in zipfiles to be ignored.*/
    public static final String META_NA = "META-NA/";
    /** Manifest file entry in zipfiles.*/
    public static final String  MANIFEST_NA = "MANIFEST.NA";

    /*-------------------------------------------------------------------------*/

    private ServletOutputStream out;

    private int sofar = 0;

    private InputStream in;

    private int contleng;

    /**
     * Unzip all files from a given file.  This is a convenience routine.
     * Files are installed in waflMode relative to /.
     *
     * @param path  path to the file
     * @return List of file names, suitable for listing
     * @see UnZipIt main
     */
    public static Vector unzipit(String path) throws IOException {
        // Defaults to waflMode true, with paths relative to "/".
        return unzipit(path, true);
    }

    public static Vector unzipit(String path, boolean waflMode) throws
            IOException {
        return unzipit(path, waflMode, "/");
    }



    // UnZipIt plus reldir
    public static Vector unzipit(String path, boolean waflMode, String reldir) throws IOException {
    	return unzipit(path, waflMode, reldir, null, null);
    }
    
    
    // UnZipIt plus reldir
    public static Vector unzipit(String path, boolean waflMode, String reldir, Vector detours, String suffix) throws IOException {
        // If waflMode is true, files are installed as files owned by root
        // else they are installed in the default user's file space
        // Rip the files out of the zip file in path.
        Vector files = new Vector();

        // Compute prefix of META-INF directory when decoding.
        String metainf = "META-INF/";

        if (reldir == null) {
            throw new java.io.IOException("reldir==null in unzipit!?");
        }

        // See if some paths need .detour appended...
        boolean doDetour = (detours != null&&detours.size() > 0);
        Vector detourList = null;
        if (doDetour) {
			// The detour list is cloned so that removing matches leaves the caller's vector
			// intact. Each listed path gets the suffix at most once.
			detourList = (Vector)detours.clone();
			if (suffix==null) suffix="detour";
        }

        File f = new File(path);
        if (!f.isFile()) {
            throw new IOException("Can't read path=" + path);
        }

        FileInputStream fi = new FileInputStream(f);
        ZipInputStream zi = new ZipInputStream(fi);
        // Get the files one by one
        int nfile = 0;
        while (true) {
            ZipEntry zent;
            try {
                zent = zi.getNextEntry();
            } catch (Exception ex) {
                zi.close();
                throw new IOException("Exception trying to read zip: " +
                                      ex.getMessage());
            }
            if (zent == null) {
                break; // break loop, files got
            }
            // Skip META stuff
            String s = zent.getName();
            // Names are upper-cased before the compare and both prefixes are upper-case, so the
            // skip ignores case. Skipped entries are not in the returned list.
            if (s.toUpperCase().startsWith(metainf) ||
                s.toUpperCase().startsWith(META_NA)) {
                zi.closeEntry();
                continue;
            }
            // Any ".." segment aborts the whole unzip; files already extracted stay on disk.
            if (!isSafeEntry(s)) {
                zi.close();
                throw new IOException("Illegal zip entry name: " + s);
            }
            // Directory entries are kept and created without the trailing slash.
            if (s.endsWith("/")) {
                s = s.substring(0, s.length() - 1);
            }
            // Absolute names are used as-is. Relative ones go under reldir: "a/b" with reldir "/"
            // becomes "//a/b".
            if (s.charAt(0) != '/') {
                s = reldir + File.separator + s;
            }
            ++nfile;
            // The returned list holds the path before any detour suffix is added.
            files.addElement(s);
            // s is the appropriate directory name, on waflMode,
            // file or directory (directory does not end in /)
            if (zent.isDirectory()) {
                doDirectory(s, waflMode);
            } else {
                // see if detour should be applied
                if (doDetour && (detourList != null)) {
                    for (int i=0; i<detourList.size(); i++)  {
                        // The compare uses the full path after the reldir prefix, so detour
                        // entries must be given in that form.
                        if (s.equals((String)detourList.elementAt(i))) {
                            // apply suffix
                            s += "."+suffix;
                            detourList.removeElementAt(i); // only do these once
                            break;
                        }
                    }
                }
                doFile(s, waflMode, zi);
            }
            zi.closeEntry();
        }
        // here when done one and all files ripped
        zi.close();
        return files;
    }

    private static boolean isSafeEntry(String name) {
        // Only segments between '/' characters are checked.
        String[] parts = name.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..")) return false;
        }
        return true;
    }

    private static void doFile(String s, boolean waflMode, ZipInputStream zi) throws
            IOException {
        String dirname = "";
        // The parent is found by '/' rather than File.separator; a file with no parent part is
        // created under "/".
        int last = s.lastIndexOf("/");
        if (last >= 0) {
            dirname = s.substring(0, last);
        }
        if (dirname.equals("")) dirname = "/";

        try {
            new File(dirname).mkdirs();
        } catch (SecurityException ex) {
            zi.close();
            throw new IOException("SecurityException trying to " +
                                  "create directory: " +
                                  dirname + " msg=" + ex.getMessage());
        }

        // Rip the file out
        waflFile w = new waflFile(s);
        // An existing file is reset to root ownership and mode 0644 before it is opened for
        // writing.
        if (w.exists()) { // remove q-attr if set
            w.chown(0, 0);
            w.chmod(0644);
        }

        OutputStream os = new FileOutputStream(s);
        int len;
        byte[] b = new byte[4096];
        // read returns -1 at the end of the current entry, not the end of the archive.
        while ((len = zi.read(b, 0, b.length)) >= 0) {
            os.write(b, 0, len);
        }
        os.close();

        // Make Non-Q-attr file with appropriate protection
        if (waflMode) {
            waflFile p = new waflFile(s);
            p.chown(0, 0); // owner access
            p.chmod(0644); // set protection
        }
    }

    private static void doDirectory(String s, boolean waflMode) throws IOException {
        try {
            if (waflMode) {
            	waflFile p = new waflFile(s);
            	// Solve problems when spot was once a symbolic link
            	p.followLink=false;
            	if (p.isSymlink()) {
            		// Move the old link aside to xxx.oldlink
            		new waflFile(s + ".tobedeleted");
            		// A symlink at the directory path is renamed to s + ".oldlink" so that mkdir
            		// creates a real directory there.
            		p.renameTo(new waflFile(s+".oldlink"));
            	}
            	p.mkdir();
            	p.chown(0, 0); // owner access
            	p.chmod(0755); // set protection
            } else {
                // Outside waflMode no owner or mode is set.
                new File(s).mkdir();  // make non-Qattr directory
            }
        } catch (SecurityException ex) {
            throw new IOException("SecurityException trying to " +
                                  "create directory: " +
                                  s + " msg=" + ex.getMessage());
        }
    }

    /**
     * Check the given filename for correctness as a proper zip file.
     *
     * @param path to the file
     * @return Vector of files that were contained in zipfile.
     * @exception IOException upon read problems or if the file holds no entries
     */

    public static Vector testZip(String path) throws java.io.IOException {
        Vector v = new Vector();
        File f = new File(path);
        if (!f.isFile()) {
            throw new IOException("Unable to read file " + path );
        }

        FileInputStream fi = new FileInputStream(f);
        ZipInputStream zi = new ZipInputStream(fi);
        // Get the files one by one
        while (true) {
            ZipEntry zent = zi.getNextEntry();

            if (zent == null) {
                break; // end read
            }

            v.addElement(zent.getName());
            // Rip the file out
            if (!zent.isDirectory()) {
                // Each entry is read to its end, so corrupt or truncated data raises an
                // IOException here instead of passing the test.
                byte[] b = new byte[4096];
                while (zi.read(b, 0, b.length) >= 0) {
                    // just read
                }
            }
            zi.closeEntry(); // skip entry to next
        }
        zi.close(); // now test done
        // A file yielding no entries, including one that is not a zip at all, is reported as not a
        // zip.
        if (v.isEmpty()){
        		throw new IOException(path + " is not a .zip file.");
        }
        return v;
    }

    /**
     * Extract manifest file as key-value pairs.
     * @param path
     * @return Pairs table
     * @exception IOException unreadable file
     */
    public static Pairs extractManifest(String path) throws java.io.IOException {
        Pairs p = new Pairs();
        boolean found = false;
        File f = new File(path);
        if (!f.isFile()) {
            throw new IOException("Unable to read the file " + path);
        }

        FileInputStream fi = new FileInputStream(f);
        ZipInputStream zi = new ZipInputStream(fi);
        try {

        // Get the files one by one to find MANIFEST.NA
        while (!found) {
            ZipEntry zent = zi.getNextEntry();

            if (zent == null) {
                break; // couldn't find it
            }
            String name = zent.getName();
            // The match ignores case; setting found ends the loop after this entry.
            if (name.equalsIgnoreCase(META_NA+MANIFEST_NA)){
                //Make a BR to read lines with
                found = true;        
                BufferedReader r =
                    new BufferedReader(new InputStreamReader(zi));
                String line;
                // The entry's first line must start with "# MANIFEST 1."; otherwise reading stops
                // with an exception.
                if (!r.readLine().startsWith("# MANIFEST 1.")){
                        throw new IOException("MANIFEST.NA must start with # MANIFEST 1.");
                }
                while ((line = r.readLine()) != null) {
                    if (line.startsWith("#")) continue; // skip comment
                    String val = "";
                    int n;
                    // "a=b" sets a to "b", "a=" sets a to "", and lines without '=' are ignored.
                    // The key is not trimmed.
                    if ((n=line.indexOf("="))>= 0){
					if (n < line.length()-1) val=line.substring(n+1);
                        p.set(line.substring(0,n),val);
                    }
                }
            }
               
            zi.closeEntry(); // skip entry to next
        }
        } finally {
            // The stream is closed even when the header check throws.
            zi.close();
        }
        if (!found)
				throw new IOException(META_NA + MANIFEST_NA + " is not found.");
        return p;
    }

    /**
     * Unzip a Zip file, or with -t just test it and list its entries
     *
     * @param args[0] = filename  of  file to unzip
     */
    public static void main(String[] args) {
    		int startarg = 0;
        int i;
        boolean justTestZip = false;
        // Options are read up to the first argument not starting with '-'. Options other than -t
        // are ignored.
        for (i=startarg;i<args.length;i++){
        		String s = args[i];
        		if (!s.startsWith("-")) break; // skip non-option
        		startarg = i+1;
        		if (s.equals("-t")) {
        			justTestZip=true;
        			continue;
        		}
        }
                 	
        if (args.length - startarg < 1) {
            System.err.println("usage: UnZipIt [-t] {zipfile}");
            System.exit(1);
        } //  end if n

		String filename=args[startarg];
        try {
            Vector v;
            if (justTestZip) {
            	v = testZip(filename);
            }
            else {
            	// From the command line, entries are extracted outside waflMode, relative to "/".
            	v = unzipit(filename,false);
            }

            for (Enumeration e = v.elements();e.hasMoreElements();) {
                String file = (String) e.nextElement();
                System.out.println(file);
            } // end for Vector
        } // end try
        catch (IOException ex) {
            System.err.println("IOException while unzipping: " +
                               ex.getMessage());
            ex.printStackTrace();
        }
    } // end main
}
