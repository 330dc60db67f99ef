/*
 * A thread that runs another class's static main(String[]) in the same JVM. The constructor takes
 * the class name from args[0] and copies args[1..len-1] as that main's arguments, and run loads
 * the class through a SimpleLoader built from the given class path. If the class is not found, run
 * retries once with the netapp.cmds. prefix. An exception thrown by the target main is unwrapped
 * from InvocationTargetException and reported on standard error.
 */
package netapp.cmds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netapp.util.SimpleLoader;

class JThread extends Thread
{
    private String java_class;
    private String[] java_args;
    private String AppPath = null;
    
    public void run()
    {
	try {

	    Class parms[] = new Class[1];
	    Object parmz[] = new Object[1];

	    ClassLoader loader = new SimpleLoader(AppPath,
						  jsh.Debug);
	    Class clazz = loader.loadClass(java_class);
	    // The String[] type is resolved through the same loader, so getMethod matches the
	    // parameter type of the loaded main.
	    parms[0] = Class.forName("[Ljava.lang.String;", false, loader);
	    
	    Method meth = clazz.getMethod("main",parms);
	    // JDK 1.2+ keeps package-private classes of another loader apart (setup*Guinness)
	    meth.setAccessible(true);
	    parmz[0] = (Object)java_args;
	    meth.invoke(null,parmz);

	} catch(ClassNotFoundException ex) {

	    /*
	     * Retry with the netapp.cmds package prefix
	     */

	    if(!java_class.startsWith("netapp.cmds."))
	    {
		java_class = "netapp.cmds."+java_class;
		// Recursive retry with the prefixed name; the startsWith test allows only one retry, so
		// "foo" becomes "netapp.cmds.foo" and then fails with a message.
		run();
	    }
	    else
	    {
		System.err.println("No such class: "+java_class);
	    }
	    return;
	    
	} catch(Exception e) {

	    Exception ex = e;

	    if(ex instanceof InvocationTargetException)
	    {
		InvocationTargetException nex;
		nex = (InvocationTargetException)ex;

		ex = (Exception)nex.getTargetException();
	    }

	    System.err.println(java_class+
			       " Exception: "+ex+
			       ": "+ex.getMessage());
	    ex.printStackTrace();
	    return;
	}
    }

    /**
     * len lets the caller pass only the first len entries of args; it must be at least 1, because
     * args[0] is the class name.
     */
    public JThread(ThreadGroup g,String[] args,int len,String classpath)
    {
	// The thread is named after the class it runs.
	super(g,args[0]);
	java_class = args[0];
	java_args = new String[len-1];
	AppPath = classpath;
	for(int ii=1;ii<len;ii++)
	    java_args[ii-1] = args[ii];
    }
}
