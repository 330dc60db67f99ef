/*
 * main acts on its first argument: -on and -off turn the JIT compiler on or off, and -S hands the
 * arguments to MethodDumper. A name ending in .zip compiles each class entry in that archive, and
 * anything else is taken as a single class name. Errors are printed to standard error and are not
 * thrown.
 */
package netapp.cmds;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jivetech.tools.MethodDumper;

/** 
 ** Compiles a class, or every class in a zip file, with
 ** java.lang.Compiler.
 */
public class Compile
{
    public static void main(String[] args) 
    { 
	if(args[0].equals("-on"))
	    Compiler.enable();
	else if(args[0].equals("-off"))
	    Compiler.disable();
	else if(args[0].equals("-S"))
	{
	    try {
		// The -S flag itself is overwritten, so MethodDumper receives the architecture name in its
		// place, with i386 renamed intel86.
		args[0] = System.getProperty("os.arch");
		if(args[0].equals("i386"))
		    args[0] = "intel86";
		MethodDumper.main(args);
	    } catch(Exception ex) {
		System.err.println("Can't disassemble "+args[1]+" "+
				   args[2]+": "+ex);
		ex.printStackTrace();
	    }
	}
	else
	{
	    if(args[0].endsWith(".zip"))
	    {
		doZip(args[0]);
	    }
	    else
	    {
		compile(args[0]);
	    }
	}
    }

    private static void doZip(String filename)
    {
	try {
	    ZipFile zip = new ZipFile(filename);
	    Enumeration e = zip.entries();
	    while(e.hasMoreElements())
	    {
		ZipEntry entry = (ZipEntry)e.nextElement();
		String name = entry.getName();
		// An entry such as a/b/C.class becomes the class name a.b.C; entries without ".class" in
		// their name are skipped.
		int end = name.indexOf(".class");
		if(end>=0)
		    compile(name.substring(0,end).replace('/','.'));
	    }
	} catch(Exception e) {
	    System.err.println("Shoot "+e);
	}
    }

    private static void compile(String classname)
    {
	System.err.println("Compiling "+classname);
	try {
	    // The class is looked up by name through the caller's class loader, so it must be on the
	    // class path.
	    Class c = Class.forName(classname);
	    if(!Compiler.compileClass(c))
		System.err.println("Could not compile "+classname);
	} catch(Exception ex) {
	    System.err.println("Could not file class "+classname);
	}
    }
}
