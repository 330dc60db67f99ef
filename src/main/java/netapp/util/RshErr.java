package netapp.util;

import java.io.IOException;

class RshErr extends Thread {
    protected static final boolean DEBUG = false;
    protected Rcmd rcmd;
    protected RshClient client;

    /**
     * Send a string down the "control" pipe.
     * @param str
     */
    public void sendControl(String str) throws IOException {
	if (rcmd != null) {
	    rcmd.writeControl(str.getBytes());
	}
    }

    protected void debug(String str) {
    }

    /**
     * Closes only stderr. The connection is torn down by whichever reader thread finishes last.
     */
    protected void cleanup() {
	try {
	    rcmd.closeStderr();
	    if (rcmd.canDisconnect()) {
		rcmd.disconnect();
		client.closeRshClient();
	    }
	} catch (Exception ignore) {
	}
    }

    /**
     * Just loop, reading from stderr...send output to the client.
     */
    public void run() {
	String str;

	try {
	    // read from stderr until the connection closes
	    while (true) {
		// Blocks until data arrives; a closed connection ends the loop through IOException.
		str = new String(rcmd.readStderr());
		// notify client with the stderr output
		client.writeRshStderr(str);
	    }
	} catch (IOException e1) {
	    return;
	} finally {
	    cleanup();
	}
    }

    public RshErr(Rcmd r, RshClient c) {
	super();
	this.setName("rsherr-" + getName());
	this.client = c;
	this.rcmd = r;
	// Starts in the constructor, so rcmd and client are set before run() begins.
	start();
    }
}
