/*
 * Command-line front end that collects option/value pairs into a Pairs object, then runs a Scanner
 * thread over the inode file of a volume snapshot and prints its results in one of three styles.
 * main sets the static debug, printinodes, debugcnt and agetype fields, which act as state shared
 * across the run; the parse nodes, for example, read debug and write to debugout. scanThis opens
 * the InodeFile, configures and starts the Scanner, waits for it with join and closes the inode
 * file. Only then does it print, so results are read after the thread has finished.
 */
package netapp.cmds;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;

import netapp.util.InodeFile;
import netapp.util.Pairs;

public class DiskUsage
{
    /**
     * These are static, so main resets them at the start of each call to keep a second run in the
     * same JVM from inheriting earlier settings.
     */
    public static boolean printinodes = false;
    public static boolean debug = false;
    /**
     * Must be non-null whenever debug is true, because the parse nodes print to it during
     * evaluation; main sets it as soon as debug is on.
     */
    public static PrintWriter debugout = null;
    /**
     * -1 means no count was given; it is also the value left after a bad -c number.
     */
    public static int debugcnt = -1;

    /**
     * Values for agetype, chosen with -g a, m, c or cr.
     */
    public static final int AGE_ATIME = 1;
    public static final int AGE_MTIME = 2;
    public static final int AGE_CTIME = 3;
    public static final int AGE_CRTIME = 4;

    public static int agetype=AGE_ATIME;

    /**
     * Used when no style is given and in place of any unrecognized style.
     */
    public static String defaultStyle = "readable";

    public static final String defaultAges =
	"0,30D,60D,90D,120D";

    public static final String defaultSizes =
	"1K,10K,100K,1M,10M,100M,1G";

    public static void main(String args[])
    {
	Pairs _opts = new Pairs();
	int ii;
	debug = false;
	printinodes = false;
	debugcnt = -1;
	agetype = AGE_ATIME;

	// Each option has a short and a long spelling; -d, -i, -q and -r are flags, and every other
	// option takes the next argument as its value.
	for(ii=0;ii<args.length;)
	{
	    String opt = args[ii++];
	    if(opt.equals("-d") || opt.equals("debug")) 
	    {
		debug = true;
		continue;
	    } 
	    else if(opt.equals("-i") || opt.equals("print")) 
	    {
		printinodes = true;
		continue;
	    } 
	    else if(opt.equals("-q") || opt.equals("quotlike")) 
	    {
		_opts.set("quotlike","on");
		continue;
	    }
	    else if(opt.equals("-r") || opt.equals("qtree")) 
	    {
		_opts.set("qtree","on");
		continue;
	    }

	    // Any option still here needs a value, so a trailing one such as "-s" with nothing after
	    // it prints usage and stops.
	    if(ii>=args.length)
	    {
		System.err.println("Missing argument for "+
				   "option: "+opt+"\n\n" +
				   usage());
		return;
	    }

	    String opval = args[ii++];
	    if(opt.equals("-a") || opt.equals("ages"))
	    {
		_opts.set("ages",opval);
	    }
	    else if(opt.equals("-e") || opt.equals("select") || opt.equals("expr"))
	    {
		_opts.set("select",opval);
	    }
	    else if(opt.equals("-s") || opt.equals("snapshot") || opt.equals("snap"))
	    {
		_opts.set("snapshot",opval);
	    }
	    else if(opt.equals("-z") || opt.equals("sizes"))
	    {
		_opts.set("sizes",opval);
	    }
	    else if(opt.equals("-t") || opt.equals("style"))
	    {
		boolean found = true;
		// An unknown style is replaced by the default with a warning, and the run goes on.
		if(opval.equals("table") ||
		    opval.equals("html") ||
		    opval.equals("readable"))
		{
		    found = true;
		}
		else
		{
		    found = false;
		}

		if(!found)
		{
		    System.err.println("Unrecognized style (" +
				       opval +
				       "), assuming " +
				       defaultStyle);
		    opval = defaultStyle;
		}

		_opts.set("style",opval);
	    } 
	    else if(opt.equals("-c") || opt.equals("count"))
	    {
		try {
		    // A bad count is reported but does not stop the run.
		    debugcnt = Integer.parseInt(opval);
		} catch(NumberFormatException ex) {
		    System.err.println("Bad number: "+opval);
		    debugcnt = -1;
		}
	    }
	    else if(opt.equals("-g") || opt.equals("timetype"))
	    {
		if(opval.equals("a"))
		{
		    agetype = AGE_ATIME;
		}
		else if(opval.equals("m"))
		{
		    agetype = AGE_MTIME;
		}
		else if(opval.equals("c"))
		{
		    agetype = AGE_CTIME;
		}
		else if(opval.equals("cr"))
		{
		    agetype = AGE_CRTIME;
		}
		else
		{
		    System.err.println("DiskUsage: bad -g type "+
				       "(expects a, m, c, or cr)");
		    return;
		}
	    }
	    else if(opt.equals("-v") ||
		    opt.equals("vol") ||
		    opt.equals("volume"))
	    {
		_opts.set("vol",opval);
	    }
	    else
	    {
		System.err.println("Unrecognized option: "+opt+
				   "\n\n"+usage());
		return;
	    }
	}

	if(debug)
	{
	    System.err.println("args=" + _opts.toString());
	    // Autoflush is on, so debug lines appear as soon as they are printed.
	    debugout = new PrintWriter(System.out,true);
	}

	if(_opts.get("snapshot") == null)
	{
	    System.err.println("Missing required \"snapshot\" argument."+
			       "\n\n" +
			       usage());
	    return;
	}

	try {
	    scanThis(_opts,System.out);
	} catch(ScannerException ex) {
	    System.err.println("ScannerException: "+
			       ex.getMessage());
	    return;
	} catch(FileNotFoundException ex) {
	    System.err.println("No such file: "+
			       ex.getMessage());
	    return;
	}
    }

    private static String usage()
    {
	StringBuffer str = new StringBuffer();
	str.append("Usage: filestats "+
		  "[option-name option-value] " +
		  "...\n");
	str.append("\n");
	str.append("Option Name     Option Value\n");
	str.append("-----------     ------------\n");
	str.append("ages            list of ages (default is ");
	str.append(defaultAges);
	str.append(")\n");
	str.append("timetype        a (access, the default), m "+
		  "(modification),\n");
	str.append("                c (change), or cr "+
		  "(creation)\n");
	str.append("sizes           list of sizes (default is ");
	str.append(defaultSizes);
	str.append(")\n");
	str.append("                If sizes is *, all unique "+
		  "files sizes will be used\n");
	str.append("snapshot        snapshot name (REQUIRED)\n");
	str.append("style           output style (readable, "+
			   "table, html)\n");
	str.append("volume          volume name\n");
	str.append("\n");
	return str.toString();
    }

    public static void scanThis(Pairs opts,
				OutputStream ooStream)
	throws FileNotFoundException,
	ScannerException
    {
	PrintWriter out;
	InodeFile inode;
	Scanner scanner;
	String style;

	out = new PrintWriter(ooStream,true);

	String vol;

	// The volume defaults to vol0 when none is given.
	if((vol = opts.get("vol")) == null)
	    vol="vol0";

	String snapshot;
	snapshot = opts.get("snapshot");

	if(snapshot==null)
	{
	    throw new ScannerException("Cannot configure " +
				       "scanner, no " +
				       "snapshot parameter " +
				       "provided");
	}

	// Now, create the InodeFile object and then a Scanner object

	inode = new InodeFile(vol,snapshot);
	scanner = new Scanner(inode,out,vol,snapshot);

	// And, now configure the scanner

	if(scanner.configure(opts) == false)
	{
	    inode.close();
	    throw new ScannerException("Cannot configure " +
				       "scanner, error in " +
				       "parameters");
	}

	scanner.start();

	try {

	    // join makes sure the scanning thread has finished before its results are printed; a
	    // failure in join or close becomes a ScannerException.
	    scanner.join();
	    inode.close();

	} catch(Exception ex) {

	    throw new ScannerException("Error in cleanup of the "+
				       "scanning thread: " +
				       ex.getMessage());
	    
	}

	style = opts.get("style");
	if(style==null)
	    style = defaultStyle;

	if(style==null || style.equals("readable"))
	{
	    scanner.printResultsReadable();
	}
	else if(style.equals("table"))
	{
	    scanner.printResultsTable();
	}
	else if(style.equals("html"))
	{
	    scanner.printResultsHTML();
	}
	else
	{
	    // Default to readable

	    out.println("Unrecognized style: "+style);
	    scanner.printResultsReadable();
	}
    }
}
