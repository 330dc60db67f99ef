package netapp.daemons.ftpd;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * This class provides a simple interface into logging output to a file,
 * and this also provides a synchronized method to add a line of output
 * to a file.  It keeps the file open and flushes the file sporadically
 * to keep it from thrashing when writing frequently to it.  This is not
 * really normally needed, it just provides a level of synchronized
 * access so that no one process stomps on another's writes, but a single
 * point of access to the file.
 */
class Logger {
    /**
     * Milliseconds that must pass between lines before a line triggers a flush.
     */
    private static final int timeout = 1000;
    private PrintWriter p;
    private long lastlog;
    
    /**
     * Open or create the file requested for appending the data to it.
     */
    private PrintWriter getlogfile(String path) {
	try {
	    RandomAccessFile raf = new RandomAccessFile(path, "rw");
	    // The stream shares the descriptor and therefore its position, so seeking to the end first
	    // makes writes append.
	    raf.seek(raf.length());  // Specify the appending of the output
	    return new PrintWriter(new FileOutputStream(raf.getFD()));
	} catch (IOException ignored) {
	}
	// On failure p stays null, and every later println and flush does nothing.
	return null;
    }
    
    public synchronized void flush() {
	if(p != null)
	    p.flush();
    }
    
    public synchronized void println(Date now, String what) {
	long nowlong = now.getTime();
	if (p == null)
	    return;
	p.println(what);
	// Flushes only after more than a second since the previous line. lastlog moves on every call,
	// so lines under a second apart stay buffered until a gap or flush().
	if (nowlong > lastlog + timeout)
	    p.flush();
	
	lastlog = nowlong;
    }
    
    Logger(String path) {
	p = getlogfile(path);
	lastlog = 0;
    }
}
