package netapp.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Static wrappers around native VM hooks; the private constructor prevents instances.
 */
public final class VirtualMachine {
    /**
     * @param filename Absolute pathname of new current working directory
     */
    public static void setCwd(String filename)
        throws IOException 
    {
        {
            // The permission check comes first, so a denied caller gets a SecurityException before
            // the path is examined.
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                security.checkSecurityAccess("cwd:" + filename);
            }
        }
        
        File file = new File(filename);
        
        if (! file.isDirectory()) {
            throw new IOException("Not a directory: "+filename);
        }
        
        // The native call gets the canonical path, absolute and without "." or ".." segments; any
        // nonzero return is a failure.
        if (setCwd0(file.getCanonicalPath()) != 0) {
            throw new IOException("Can't change directory: "+filename);
        }
    }
    
    /**
     * @param pathname Adjust classpath or null to just get it
     */
    public static String classpath(String pathname) 
        throws IOException
    {
        {
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                security.checkSecurityAccess("classpath:" + pathname);
            }
        }
        
        // A non-null path must exist before it is added. Null only returns the current classpath,
        // though the permission is still checked as "classpath:null".
        if (pathname != null) {
            if (! (new File(pathname)).exists()) {
                throw new IOException("Path doesn't exist");
            }
        }
        
        Properties properties = System.getProperties();
        String path = (String) properties.get("java.class.path");
        if (pathname == null) return path;

        // Entries are split on ":" and matched exactly, so "/a/" and "/a" are different entries.
        StringTokenizer tokenizer = new StringTokenizer(path,":");
        while (tokenizer.hasMoreTokens()) {
            /* Path already in classpath, do nothing, and return it */
            if (pathname.equals(tokenizer.nextToken())) {
                return path;
            }
        }

        String name;
        // classpath0 returns the new full classpath, or null on failure; the result is stored back
        // into java.class.path.
        if ((name = classpath0(pathname)) == null) {
            throw new IOException("Can't change path.");
        }
        
        properties.put("java.class.path", name);
        return name;
    }
    
    
    //
    //            -------------------------------------
    //                 Stack size related methods
    //            -------------------------------------
    //
    
    /**
     * Maximum stack size (in bytes).
     */
    private static final int MAX_STACK = 1024*1024;
    
    /**
     * Minimum stack size (in bytes).
     */
    private static final int MIN_STACK = 24*1024;
    
    /**
     * Set the stack size of threads created after this call.
     * We allow only a limited range of acceptable values.
     */
    public static void setStackSize(int stackSize) throws Exception {
        
        // Accepts 24576 to 1048576 bytes inclusive. The range is checked before the permission, so
        // an out-of-range value fails with Exception even for a caller without permission.
        if (stackSize < MIN_STACK || stackSize > MAX_STACK) {
            throw new Exception("Bad stack size "+stackSize);
        }

        {
            SecurityManager security = System.getSecurityManager();
            if (security != null) {
                security.checkSecurityAccess("StackSize");
            }
        }

        if (setStackSize0(stackSize) != 0) {
            throw new Exception("Can't set stack size "+stackSize);
        }
    }
    
    /**
     * Get the stack size of threads created after this call.
     */
    public static int getStackSize() {
        return getStackSize0();
    }
    
    /**
     * Dump the Java threads and Java monitors.
     */
    public native static void dumpThreads();
    public native static void dumpMonitors();
    
    public native static void dumpHeap();
    
    public static FileDescriptor getCompilerDB() throws IOException {
        FileDescriptor fd = new FileDescriptor();
        // A nonzero native return means fd was not filled in.
        if (getCompilerDB0(fd) != 0) {
            throw new IOException("Bad Compiler DB");
        }
        return fd;
    }
    
    private native static int getCompilerDB0(FileDescriptor fd);
    
    
    private native static String classpath0(String pathname);
    private native static int setCwd0(String canonicalName);
    private native static int setStackSize0(int stackSize);
    private native static int getStackSize0();
    
    private VirtualMachine() {}
}
