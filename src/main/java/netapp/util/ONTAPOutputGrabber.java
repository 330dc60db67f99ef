package netapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <code>ONTAPOutputGrabber</code> accepts one connection on a local server
 * socket and collects everything read from it.
 */
class ONTAPOutputGrabber extends Thread {
    // This is used to construct a unique name from sequential numbers.
    private static int pid = 0;
    
    public int getPort() {
	// The socket is bound to port 0, so the OS picks a free port. Whoever sends the data must
	// connect to the port returned here.
	return serverSocket.getLocalPort();
    }
    
    // Do the actual work of listening and reading the process data
    public void run() {
	try {
	    // Exactly one connection is accepted. The call blocks until a client connects or
	    // serverSocket is closed.
	    Socket socket = serverSocket.accept();
	    InputStream in = socket.getInputStream();
	    byte[] b = new byte[1024];
	    int l = 0;
	    while ( keepgoing ) {
		// read returns -1 at end of stream. keepgoing is checked only between reads, not during a
		// blocked read.
		l = in.read(b);
		if ( l <= 0 )
		    break;
		grabbed.write(b,0,l);
	    }
	    // clean up. Should this be a finally?
	    in.close();
	    socket.close();
	    
	} catch (IOException ioe) { ioe.printStackTrace(); }
    }
    
    // Allow a main thread to kill this thread either explicitely at the principal thread's
    // request, or from a timeout
    void terminate() {
	keepgoing = false;
	try {
	    // Normally going to get an IOException from this in the main thread
	    serverSocket.close();
	} catch (Exception e) {
	    // SWALLOWS... do we need this.
	}
	stop();
    }
    
    // Once the process is done calling this class to retrieve the data sent
    // through the output sockets.
    String getGrabbed() {
	byte []b = grabbed.toByteArray();
	// Decoded with the platform default charset.
	return new String(b);
    }
    
    ServerSocket serverSocket;
    ByteArrayOutputStream grabbed;
    boolean keepgoing = true;
    
    public ONTAPOutputGrabber() throws IOException {
 	// Construct a unique name for this thread
	super("outputgrabber-"+(pid++));
	serverSocket = new ServerSocket(0);
	grabbed = new ByteArrayOutputStream();
    }
}
