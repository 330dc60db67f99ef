/*
 * Launches a separately installed main class through its own class loader and passes the
 * command-line arguments on by reflection. A missing class is reported as not installed. Any other
 * failure is printed, with an InvocationTargetException unwrapped to show what the invoked main
 * threw.
 */
package netapp.cmds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netapp.util.SimpleLoader;

public class SecureAdmin {
    public static void main(String[] argv) {
		String cls = "netapp.secureadmin.cmds.SecureAdmin";
		String nonsecclasspath = "/etc/java/secureadmin.zip:/etc/java/jsafe.zip:/etc/java/phaos.zip:/etc/java/crysec.zip";
		ClassLoader loader = null;
		Class mainclass = null;
		try {
			Class cl[] = new Class[1];
			Object args[] = new Object[1];
			Method nonsecmethod = null;
			try {
				loader = new SimpleLoader(nonsecclasspath, false);
				mainclass = loader.loadClass(cls);
				// The String[] parameter type is resolved through the same loader, so that
				// getMethod matches main(String[]).
				cl[0] = Class.forName("[Ljava.lang.String;", false, loader);
				nonsecmethod = mainclass.getMethod("main", cl);
				args[0] = argv;
			} catch (ClassNotFoundException cnfe) {
				System.err.println("SecureAdmin not installed.");
				return;
			}
			nonsecmethod.invoke(null, args);
		} catch (Exception ex) {
			// strip InvocationTargetException from ex.
			Exception nonItE = ex;
			if (nonItE instanceof InvocationTargetException)
				nonItE = (Exception) ((InvocationTargetException) ex).getTargetException();
			System.err.println(cls + " Exception: " + nonItE + ": " + nonItE.getMessage());
		}
    }
}
