/*
 * Listens on the FTP port in its own thread and hands each accepted socket to a new Ftpd, along
 * with two shared Loggers and a connection number. stopRunning ends the loop.
 */
package netapp.daemons.ftpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** The ftp server daemon. */
class Server extends Thread
{
    private static final int FTP = 21;
    /**
     * Because this is static, numbering continues across Server instances. It is incremented after
     * each accepted connection.
     */
    private static int pid = 0;
    private boolean keepRunning = false;
    private ServerSocket daemon = null;
    
    @Override
    public void run() {
	setName("FTP Server");
       
	Logger cmdlogwriter = new Logger("/etc/log/ftp.cmd");
	Logger xferlogwriter = new Logger("/etc/log/ftp.xfer");
	Socket client;
	keepRunning = true;
	try {
	    daemon = new ServerSocket(FTP);
	    while(keepRunning) {
		client = daemon.accept();
		new Ftpd(cmdlogwriter, xferlogwriter, pid++, client);
	    }
	} catch(IOException ignored) {	// out of luck.. exit
	} finally {
	    // Also reached when stopRunning closes the socket and accept throws.
	    if(daemon != null) {
		try {
		    daemon.close();
		} catch (Exception ignore) {
		}
	    }
	}
    }
    
    void stopRunning() {
	keepRunning = false;
	interrupt();
	// An interrupt no longer ends a blocked accept; closing the socket does.
	try {
	    if (daemon != null)
		daemon.close();
	} catch (IOException ignore) {
	}
    }
    
    Server() {
	start();
    }
}
