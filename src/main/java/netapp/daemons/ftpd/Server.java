package netapp.daemons.ftpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** The ftp server daemon. */
class Server extends Thread
{
    private static final int FTP = 21;
    private static int pid = 0;
    private boolean keepRunning = false;
    
    @Override
    public void run() {
	setName("FTP Server");
       
	Logger cmdlogwriter = new Logger("/etc/log/ftp.cmd");
	Logger xferlogwriter = new Logger("/etc/log/ftp.xfer");
	Socket client;
	keepRunning = true;
	ServerSocket daemon = null;
	try {
	    daemon = new ServerSocket(FTP);
	    while(keepRunning) {
		client = daemon.accept();
		new Ftpd(cmdlogwriter, xferlogwriter, pid++, client);
	    }
	} catch(IOException ignored) {	// out of luck.. exit
	} finally {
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
    }
    
    Server() {
	start();
    }
}
