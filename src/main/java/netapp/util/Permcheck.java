package netapp.util;

import java.io.IOException;

import netapp.io.waflFile;

/** Handles relative paths in the user session for file path specifications.
    One such object should exist per ftp session.
    A Permcheck represents a path (/foo/bar/mumble) as well as a current
    working directory cwd (/foo/bar) and the conditional privileges applicable to
    that giver directory. Permission checks are located herein.
 */
public class Permcheck extends Glob {

    public static final  String nosuch =   "No such file or directory";
    /**
     * Shared by every instance, so native filesystem calls from all sessions run one at a time.
     */
    private static Integer lock_int = new Integer(0);

    private native void mkdir0(String path) throws IOException;
    private native void rmdir0(String path) throws IOException;
    private native void rename0(String fromvfspath,
				String tovfspath) throws IOException;
    private native void unlink0(String path) throws IOException;
    private native String creat0(String path, int mode) 
	throws IOException;
    private native String open0(String path, int flags) 
	throws IOException;
    private native String stat0(String path) 
	throws IOException;

    /**
     * Index 5 is just past "/vol/". "/vol/vol0/etc" gives "/vol/vol0". "/vol/vol0", which has no
     * later slash, makes substring throw, so the path is returned unchanged. Paths outside /vol
     * give rootvol.
     */
    private String justVolume(String path) {
        if ( !path.startsWith("/vol/") )
            return rootvol;

        try {
            return path.substring( 0, path.indexOf('/', 5) );
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * "/vol/vol0/etc" gives "/etc". With no slash after index 5, substring throws and the result
     * is "/".
     */
    private String justPath(String path) {
        if ( !path.startsWith("/vol") )
            return path;

        try {
            return path.substring( path.indexOf('/', 5) );
        } catch (Exception e) {
            return "/";
        }
    }

    private String findSlashVolume() throws IOException {
        waflFile slash = new waflFile("/");

        // Finds the volume whose root has the same fileid and fsid as "/". If none matches,
        // IOException is thrown.
        String volumes[] = new netapp.io.Volume().list();
        int i;
        for ( i=0; i<volumes.length; ++i ) {
            waflFile next = new waflFile("/vol/" + volumes[i]);
            if ( next.fileid() == slash.fileid() &&
                 next.fsid()   == slash.fsid() )
                 break;
        }
 
        if ( i == volumes.length )
            throw new IOException("File not found.");

        return "/vol/" + volumes[i];
    }

    private String canonicalize(waflFile testing) throws IOException {
        String retval = "";
        String volname = testing.getPath();
        // The path must look like /vol/<name>/... or substring throws. volname keeps
        // "/vol/<name>".
        volname = volname.substring(0, volname.indexOf('/', 5));

        // Climbs through ".." one level at a time. At each level it scans the parent for the entry
        // with the child's fileid and fsid and prepends that entry's name. The climb stops when
        // ".." returns the same node.
        while (true) {
            int fileid = testing.fileid();
            int fsid = testing.fsid();

            if ( fileid == 64 )
                break;

            testing = new waflFile(testing, "..");             
            if ( testing.fileid() == fileid && testing.fsid() == fsid )
                break;

            DirList dl = new DirList(this, testing);

            String next = "";
            boolean found = false;
            while ( dl.hasMoreElements() ) {
                next = (String) dl.nextElement();
                waflFile childfile = new waflFile(testing, next);
                if ( childfile.fileid() == fileid && 
                     childfile.fsid() == fsid ) {
                    found = true;
                    break;
                } else if ( childfile.fileid() == 64 ) {
                    found = true;
                    break;
                }
            }
            if ( !found )
                throw new IOException( "File not found." );

            // The walk runs upward, so for a file at a/b, "b" is found first, then "a", giving
            // "/a/b".
            retval = "/" + next + retval;
        }

        if ( retval.equals("") )
            retval = "/";

        // An empty walk gives volname + "/".
        retval = volname + retval;

        return retval;
    }

    // Change to new working directory path
    public void chdir(String vfspath) throws IOException {
        // A null path means the login's home directory.
        if (vfspath == null)
            vfspath = l.home;

        // open resolves relative paths against the current cwd before canonicalizing.
        cwd = canonicalize( open(vfspath, 0) );
    }
    public String cwd() {
        // Anonymous sessions see paths relative to their root. With root "/vol/v/pub", cwd
        // "/vol/v/pub/in" shows as "/in".
        if ( anon ) { 
            if ( cwd.equals(root) )
                return "/";

            return cwd.substring(root.length());
        } else
            return cwd;
    }
    
    //  qualified path
    private String qualify(String p) throws IOException {
        // Absolute paths resolve against root and relative ones against cwd, joined by exactly one
        // '/'. For example, cwd "/vol/v/a" and "b" give "/vol/v/a/b". An empty path makes charAt
        // throw.
        String q = (p.charAt(0) == '/') ? root : cwd;
        
        // Now logically put together with/without / as desired
        if ( q.charAt(q.length() - 1) != '/' ) {
            if ( p.charAt(0) != '/' )
                q = q + "/";        
        } else if ( p.charAt(0) == '/' ) {
            p = p.substring(1);
        }
        return q + p;
    }
    
    //  
    //    the logic for all the *0() functions is defined in the cc module
    //  
    public void mkdir(String vfspath) throws IOException {
        synchronized(lock_int) {
            mkdir0(qualify(vfspath));
        }
    }
    public void rmdir (String vfspath) throws IOException {
        synchronized(lock_int) {
            rmdir0(qualify(vfspath));
        }
    }
    public void rename (String fromvfspath, String tovfspath) throws IOException {
        synchronized(lock_int) {
            rename0(qualify(fromvfspath), qualify(tovfspath));
        }
    }
    public void unlink (String vfspath) throws IOException {
        synchronized(lock_int) {
            unlink0(qualify(vfspath));
        }
    }
    public waflFile creat(String vfspath, int mode) throws IOException {
        String str;
        // Only the native call is locked. The waflFile is built outside the lock.
        synchronized(lock_int) {
            str = creat0(qualify(vfspath), mode);
        }
        return new waflFile(str);
    }
     
    public waflFile open(String vfspath, int mode) throws IOException {
        String result;
        synchronized(lock_int) {
            result = open0(qualify(vfspath), mode);
        }
        return new waflFile(result);
    }

    public waflFile stat(String vfspath) throws IOException {
        String result;
        synchronized(lock_int) {
            result = stat0(qualify(vfspath));
        }
        return (new waflFile(result));
    }

    String[] dirlist (String vfspath) {
        try {
            // Any IOException becomes null.
            return (open(vfspath, 0)).list();
        } catch (IOException e) { return null; }
    }

    private Login l;
    private boolean anon;

    private String root;
    private String cwd;
    private String rootvol;

    // Bind the check to a particular Login session.
    public Permcheck(Login L, String path, boolean anonymous) throws IOException {
        l = L;   
        int saved_uid = l.uid;
        int saved_gid = l.gid;
        
        // handle the case of "/" first
        rootvol = findSlashVolume();
        l.uid = 0; // Become superuser long enough to change directory to root
        l.gid = 0; // Become superuser long enough to change directory to root
        root = "/";
        cwd = root;
        // Now quickly chdir to the home directory, which may not be under the
        // root.
	chdir(path);
	anon = anonymous;
	// For anonymous sessions root becomes the home directory, so absolute paths resolve beneath it
	// from now on.
	if (anon)
	    root = cwd;
        l.uid = saved_uid; // Restore the saved identity
        l.gid = saved_gid; // Restore the saved identity
        // Runs after the ids are restored, so the open uses the user's own identity.
        new waflFile(path); // Check that the home directory path can be opened
    }
}
