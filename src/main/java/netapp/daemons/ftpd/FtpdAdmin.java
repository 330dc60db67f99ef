package netapp.daemons.ftpd;

import netapp.jaf.ServiceControl;

/**
 * The ftpd service control: Jaf starts and stops the FTP server through it
 * when the ftpd.enable option goes on and off.
 */
public class FtpdAdmin extends ServiceControl {

    private Server server;

    /**
     * Any argument is accepted, and this always returns true.
     */
    public synchronized boolean init(String s) {
	return true;
    }

    /**
     * A server that is still running is kept; one that has ended is replaced.
     */
    public synchronized void start() {
	if (server == null || !server.isAlive())
	    server = new Server();
    }

    public synchronized void stop() {
	if (server != null)
	    server.stopRunning();
	// The reference is dropped even if the old server is still winding down, so the next start
	// builds a new one.
	server = null;
    }

    public synchronized void destroy() {
	stop();
    }

    /**
     * Only "enable" is answered; every other name yields null.
     */
    public synchronized String getProperty(String name) {
	if (name.equals("enable"))
	    return (server != null && server.isAlive()) ? "on" : "off";
	return null;
    }
}
