/*
 * Writes timestamped debug lines for ndmpd to syslog, standard output and one shared daily log
 * file. All instances share the static switches and a single PrintWriter guarded by fileMutex, and
 * an instance only adds its session id. Constructing one with a directory rolls the file to
 * today's name and purges old files. println filters by level and picks the outputs.
 */
package netapp.daemons.ndmpd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import netapp.util.ONTAP;

class NdmpDebug
{
    /**
     * Messages with a level above this are dropped; at the default 0 only level-0 messages get
     * through.
     */
    protected static int          verbose      = 0;
    protected static boolean      stack	        = false;
    protected static boolean      screen 	= true;
    protected static boolean      file 	        = true;
    protected static String       logfilename  = "ndmpdlog.";
    protected static int          logoldestday = 8; // default 8 days
    private static String         curlogfilename = null;
    private static PrintWriter    curlogfile   = null;
    private static Object         fileMutex    = new Object();
    /**
     * println flushes the shared file only when more than timeout ms have passed since lastlog, so
     * lines written close together stay buffered until a later flush.
     */
    private static long           lastlog      = 0;
    private static final int      timeout      = 1000;
    private        int            sessionid;
    private        boolean        cleaned;

    protected void finalize()
    {
	cleanup();
    }

    protected void cleanup()
    {
    }

    /**
     * Returns dir + logfilename + today's yyyyMMdd, so dir must end with a separator. Before that
     * it deletes prefixed files dated before today minus logoldestday; null means no usable
     * directory.
     */
    private String getNextFileName(String dir)
    {
	if (dir == null) {
	    // can't write to log file
	    return null;
	} else {
	    Date now = new Date();
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
	    Integer todayInteger =
		new Integer(Integer.parseInt(dateFormatter.format(now)));
	    int today = todayInteger.intValue();
	    String logfiletoday = new StringBuffer(dir).
		append(logfilename).append(todayInteger.toString()).toString();
	    File d = new File(dir);

	    if (!d.isDirectory()) {
		// cannot find the log directory
		return null;
	    }

	    String[] list = d.list();
	    int datenum = today - logoldestday;

	    // Subtracting from yyyyMMdd as a plain number borrows from the month: a day of 03 minus 8
	    // leaves 95 in the day digits, and taking 68 off gives day 27 of the prior month.
	    if ((datenum % 100) > 31) {
		datenum -= 68;
	    }

	    // If the borrow left month digits 00, taking 8800 off yields month 12 of the previous year
	    // and keeps the day.
	    if ((datenum % 10000) < 100) {
		datenum -= 8800;
	    }

	    for(int i=0;i<list.length;i++) {
		// get rid off all older files!
		try {
		    // Names shorter than the prefix plus 8 characters, or with non-digits there, throw and
		    // are skipped by the catch.
		    if (list[i].substring(0, logfilename.length()).
			equals(logfilename) &&
			Integer.parseInt(list[i].substring(logfilename.
			    length(), logfilename.length() + 8)) < datenum) {
			new File(new StringBuffer(dir).
			    append(list[i]).toString()).delete();
		    }
		} catch (Exception e) {
		    // don't worry about format of other file names!
		}
	    }

	    return logfiletoday;
	}
    }

    /**
     * Opens the file at its end so writes append, and closes the old writer only when the day's
     * name differs. On failure it calls println while holding fileMutex, which works because Java
     * monitors are reentrant.
     */
    private void getlogfile(String dir)
    {
	String td = null;

	synchronized(fileMutex) {
	    try {
		td = getNextFileName(dir);

		if (td == null || !file) {
		    // can't write to log file
		    return;
		}

		if (!td.equals(curlogfilename)) {
		    RandomAccessFile r = new RandomAccessFile(td, "rw");
		    FileOutputStream f = null;

		    r.seek(r.length());
		    f = new FileOutputStream(r.getFD());
		    PrintWriter newlog = new PrintWriter(f);

		    if (newlog != null) {
			if (curlogfile != null) {
			    curlogfile.close();
			}
			curlogfilename = td;
			curlogfile = newlog;
		    }
		}
	    } catch (IOException e) {
		if (verbose >= 100) {
		    e.printStackTrace(System.out);
		}
		println(50, "Failed to create the log file " + td);
	    }
	}

	return;
    }

    protected void flush()
    {
	synchronized(fileMutex) {
	    if (curlogfile != null) {
		curlogfile.flush(); // try to flush the log!
	    }
	}
    }

    protected void println(String s)
    {
	println(0, s);
    }

    /**
     * Level 0 goes to syslog, without the timestamp prefix, instead of the screen; higher levels
     * reach standard output when screen is set. Any accepted line is also written to the open
     * file.
     */
    protected void println(int level, String s)
    {
	if (level > verbose) {
	    return;
	}

	Date now = new Date();
	long thislog = now.getTime();
	SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd HH:mm:ss z");
	String str = dateFormatter.format(now) + " [ndmpd:" + sessionid + "]: " + s;

	if (level == 0) {
	    ONTAP.syslog(4, s); // writes message to syslog file
	} else {
	    if (screen) {
		System.out.println(str);
	    }
	}

	synchronized(fileMutex) {
	    if (curlogfile != null) {
		curlogfile.println(str);
		if (thislog > lastlog + timeout) {
		    curlogfile.flush();
		    lastlog = thislog;
		}
		return;
	    }
	}
    }

    protected void println(Throwable e, String s)
    {
	println(0, e, s);
    }

    /**
     * The level only filters: the message, with e.getMessage() appended directly, is logged at
     * level 0, and stack traces follow only when stack is on.
     */
    protected void println(int level, Throwable e, String s)
    {
	if (level > verbose) {
	    return;
	}

	if (e == null) {
	    println(s);
	} else {
	    println(s + e.getMessage());
	    if (!NdmpDebug.stack) {
		return;
	    }
	    if (screen) {
		e.printStackTrace(System.out);
	    }
	    synchronized(fileMutex) {
		if (curlogfile != null) {
		    e.printStackTrace(curlogfile);
		    return;
		}
	    }
	}
    }

    protected NdmpDebug(String dir, int sid)
    {
	getlogfile(dir);
	sessionid = sid;
	cleaned = false;
    }
}
