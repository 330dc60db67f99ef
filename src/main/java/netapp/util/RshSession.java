/*
 * Runs one rsh command: getInstance connects an Rcmd with stderr enabled, and the constructor
 * starts an RshErr thread for stderr plus this thread for stdout, each forwarding text to the
 * client until its read fails. Each reader closes its own stream on exit, and one that then finds
 * both closed disconnects Rcmd and calls closeRshClient.
 */
package netapp.util;

import java.io.IOException;

public class RshSession extends Thread {
    protected static final boolean DEBUG = false;
    protected Rcmd rcmd;
    protected RshErr rsherr;
    protected RshClient client;

    public static RshSession getInstance(String hostname,
                                         int port,
                                         String username,
                                         String password,
                                         String command,
                                         RshClient client) throws IOException {
        Rcmd rcmd = new Rcmd();
        rcmd.connect(hostname, port, username, password, command);
        RshSession session = new RshSession(rcmd, client);
        return session;
    }

    public void close() {
        if (rsherr != null) {
            try {
                // Writes one NUL byte on the control connection; nothing is closed here, so the
                // threads stop only when their reads fail.
                rsherr.sendControl("\0");
            } catch (IOException ignore) { }
        }
    }

    /**
     * send data to the client as if they typed it in.
     * 
     * @param data
     */
    public void sendStdin(String data) throws IOException {
        if (this.rcmd != null) {
            this.rcmd.writeStdin(data.getBytes());
        }
    }

    /**
     * Send a string down the "control" pipe.
     * @param str
     */
    public void sendControl(String str) throws IOException {
        if (this.rsherr != null) {
            this.rsherr.sendControl(str);
        }
    }

    protected void debug(String str) {
    }

    protected void cleanup() {
    	try {
            rcmd.closeStdout();
    	    if (rcmd.canDisconnect()) {
                rcmd.disconnect();
    	        client.closeRshClient();
            }
    	} catch (Exception e) {
    	}
    }

    /**
     * Just loop, reading from stdout...send output to the client.
     */
    public void run() {
    	String str;

    	try {
            // read from stdout until the connection closes
            while (true) {
                str = new String(rcmd.readStdout());
                // notify client with the stdout output
                client.writeRshStdout(str);
            }
        } catch (IOException e1) {
            // readOutput throws on end of stream, which is the normal way out of the loop; cleanup
            // in finally runs on any exit.
            return;
	} finally {
            cleanup();
        }
    }

    protected RshSession(Rcmd r, RshClient c) {
        super();
		this.setName("rsh-" + getName());
        this.client = c;
        this.rcmd = r;
        // RshErr starts itself in its constructor, so stderr reading begins before this thread is
        // started.
        rsherr = new RshErr(rcmd, client);
        start();
    }
}
