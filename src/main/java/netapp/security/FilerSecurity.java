package netapp.security;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;

import netapp.servlet.ServletLoader;

/**
 * Control what programs can do in the JVM. Mostly these are controls over
 * Servlets.
 * 
 */

public class FilerSecurity extends SecurityManager {

    /**
     * Ports below this are treated as privileged. Sandboxed code may not listen or accept on them.
     */
    private static final int PRIVELEGED_PORT = 1024;

    // The check methods below are the policy; what JDK 1.1 had no check method for (and refused
    // by default), such as setSecurityManager or reflection, is refused to sandboxed code.
    public void checkPermission(java.security.Permission perm) {
	if (inSandbox()) {
	    throw new SecurityException("checkpermission " + perm);
	}
    }

    // SecurityManager's currentClassLoader, classLoaderDepth and inClassLoader are gone since
    // JDK 10: the same, from the class context; the system loader and its parents count as none.
    // Taken before the manager is in place: loading a class under it calls checkPackageAccess.
    private static final ClassLoader[] SYSTEM = { ClassLoader.getSystemClassLoader(),
	ClassLoader.getPlatformClassLoader() };
    private static final Class[] LOADED = { ServletLoader.class, java.security.Permission.class };

    private int loaderIndex(Class[] ctx) {
	for (int i = 0; i < ctx.length; i++) {
	    // The JDK's own modules count as none; asking a platform class for its loader is itself
	    // a permission check, which would come back here without end (zipfs under javap).
	    if (ctx[i].getModule().getLayer() == ModuleLayer.boot())
		continue;
	    ClassLoader cl = ctx[i].getClassLoader();
	    if (cl != null && cl != SYSTEM[0] && cl != SYSTEM[1])
		return i;
	}
	return -1;
    }

    private ClassLoader currentClassLoader() {
	Class[] ctx = getClassContext();
	int i = loaderIndex(ctx);
	return i < 0 ? null : ctx[i].getClassLoader();
    }

    // depth as seen by the caller (this frame not counted)
    private int classLoaderDepth() {
	int i = loaderIndex(getClassContext());
	return i < 0 ? -1 : i - 1;
    }

    private boolean inClassLoader() {
	return currentClassLoader() != null;
    }

    /**
     * @return true if we are inside a security sandbox
     */

    private boolean inSandbox() {

	ClassLoader cl = currentClassLoader();

	// A null loader means no class from a class loader is on the stack, so the caller is treated
	// as system code.
	if (cl == null) {
	    return false;
	}

	if (cl instanceof ServletLoader) {
	    // Only a ServletLoader whose code base contains "/servlets/sandbox" counts as sandboxed.
	    // Every other loader, and no loader at all, counts as outside.
	    if (((ServletLoader) cl).getCodeBase().indexOf("/servlets/sandbox") >= 0) {
		return true;
	    } else {
		return false;
	    }
	} else {
	    return false;
	}
    }

    public boolean assessTrust(Object[] pe) {
	return true;
    }

    public Object getSecurityContext() {
	return (null);
    }

    public void checkCreateClassLoader() {
	if (inSandbox()) {
	    throw new SecurityException("checkcreateclassloader");
	}
    }

    public void checkAccess(Thread t) {
	if (inSandbox()) {
	    if (!Thread.currentThread().getThreadGroup().parentOf(
		    t.getThreadGroup())) {
		throw new SecurityException("checkaccess: Thread");
	    }
	}
    }

    public void checkAccess(ThreadGroup g) {
	if (inSandbox()) {
	    if (!Thread.currentThread().getThreadGroup().parentOf(g)) {
		throw new SecurityException("checkaccess: ThreadGroup");
	    }
	}
    }

    public void checkDelete(String file) {
	if (inSandbox()) {
	    throw new SecurityException("checkDelete: " + file);
	}
    }

    /**
     * Any code, sandboxed or not, is refused, so System.exit can never stop the JVM under this
     * manager.
     */
    public void checkExit(int status) {
	throw new SecurityException("Exit prohibited");
    }

    public void checkExec(String cmd) {
	if (inSandbox()) {
	    throw new SecurityException("checkExec: " + cmd);
	}
    }

    public void checkLink(String lib) {
	if (inSandbox()) {
	    // The checkLink rule only applies when the loader depth is exactly 2 or 3. At any other
	    // depth, sandboxed code may link the library.
	    int depth = classLoaderDepth();

	    if ((depth == 2) || (depth == 3)) {
		throw new SecurityException("checkLink: " + lib);
	    }
	}
    }

    public void checkPropertiesAccess() {
	if (inSandbox()) {
	    throw new SecurityException("checkPropertiesAccess");
	}
    }

    public void checkPropertyAccess(String key) {
	if (inSandbox()) {
	    throw new SecurityException("checkPropertyAccess");
	}
    }

    public void checkRead(String file) {
	ClassLoader c = currentClassLoader();
	if (inSandbox()) {
	    throw new SecurityException("checkRead");
	}
    }

    public void checkRead(String file, URL u) {
	if (inSandbox()) {
	    throw new SecurityException("checkRead");
	}
    }

    public void checkRead(String file, Object context) {
	if (inSandbox()) {
	    throw new SecurityException("checkRead");
	}
    }

    public void checkWrite(String file) {
	if (inSandbox()) {
	    throw new SecurityException("checkWrite");
	}
    }

    public void checkRead(FileDescriptor fd) {
	if (inSandbox()) {
	    throw new SecurityException("checkRead: fd");
	}
    }

    public void checkWrite(FileDescriptor fd) {
	if (inSandbox()) {
	    throw new SecurityException("checkWrite: fd");
	}
    }

    public void checkListen(int port) {
	if (inSandbox()) {
	    // Port 0 is excluded, so sandboxed code may still listen on a system-chosen port.
	    if (port > 0 && port < PRIVELEGED_PORT) {
		throw new SecurityException("checkListen: "
			+ String.valueOf(port));
	    }
	}
    }

    public void checkAccept(String host, int port) {
	if (inSandbox()) {
	    // Unlike checkListen, port 0 and negative ports are also refused here.
	    if (port < PRIVELEGED_PORT) {
		throw new SecurityException("checkAccept: "
			+ String.valueOf(port));
	    }
	}
	// Accepting is also subject to the connect rule. For sandboxed code that refusal is
	// unconditional, so a sandboxed accept always fails.
	checkConnect(host, port);
    }

    /**
     * Sandboxed code may open no socket connection, whatever the host or port.
     */
    public void checkConnect(String a, int b) {
	if (!inSandbox()) {
	    return;
	}
	throw new SecurityException("checkConnect");
    }

    public void checkConnect(String a, int b, Object c) {
	if (!inSandbox()) {
	    return;
	}
	throw new SecurityException("checkConnect");
    }

    public boolean checkTopLevelWindow(Object window) {
	if (inSandbox()) {
	    throw new SecurityException("checkTopLevelWindow");
	}
	return (true);
    }

    /**
     * Sandboxed code may not access the java, sun or netapp packages.
     * 
     */

    public void checkPackageAccess(String pkg) {

	// JDK 9+ also calls this for each class that any loader loads or resolves; JDK 1.1 called it
	// only from ServletLoader, for the classes that it defines itself.
	if (getClassContext()[1] != ServletLoader.class) {
	    return;
	}
	if (!inSandbox()) {
	    return;
	}

	// Names with no dot, or starting with a dot, return early. So "java" alone, with no dot,
	// passes.
	int first = pkg.indexOf('.');
	if (first <= 0) {
	    return;
	}
	String prefix = pkg.substring(0, first);
	if (prefix.equals("java") || prefix.equals("sun")
		|| prefix.equals("netapp")) {
	    throw new SecurityException("checkPackageAccess: " + pkg);
	}

    }

    public void checkPackageDefinition(String pkg) {

	// This uses inClassLoader rather than inSandbox, so it applies to code from any class loader,
	// not just sandboxed servlets.
	if (!inClassLoader()) {
	    return;
	}

	int first = pkg.indexOf('.');
	if (first <= 0) {
	    return;
	}

	String prefix = pkg.substring(0, first);
	if (prefix.equals("java") || prefix.equals("sun")
		|| prefix.equals("netapp")) {
	    throw new SecurityException("checkPackageDefinition: " + pkg);
	}
    }

    public void checkMulticast(InetAddress maddr) {
	if (inSandbox()) {
	    throw new SecurityException("checkMulticast");
	}
    }

    public void checkMulticast(InetAddress maddr, byte ttl) {
	if (inSandbox()) {
	    throw new SecurityException("checkMulticast");
	}
    }

    public void checkSetFactory() {
	if (inSandbox()) {
	    throw new SecurityException("checkSetFactory");
	}
    }

    public void checkMemberAccess(Class clazz, int which) {
	if (inSandbox()) {
	    throw new SecurityException("checkMemberAccess");
	}
    }

    public void checkPrintJobAccess() {
	if (inSandbox()) {
	    throw new SecurityException("checkPrintJobAccess");
	}
    }

    public void checkSystemClipboardAccess() {
	// Refused for all callers, sandboxed or not.
	throw new SecurityException("checkSystemClipBoardAccess");
    }

    public void checkAwtEventQueueAccess() {
	throw new SecurityException("checkAwtEventQueueAccess");
    }

    public void checkSecurityAccess(String perm) {
	if (inSandbox()) {
	    throw new SecurityException("checkSecurityAccess: " + perm);
	}
    }

}
