package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Waits on its own thread for one connection on the given server socket, then hands the accepted
 * socket to the NdmpdData. The thread starts from the constructor, so every field must be assigned
 * before start().
 */
class NdmpdDataSocketAcceptor extends Thread
{
    /* Mutex for important data. */
    private Object dsocketMutex = new Object();

    /* The socket's used for NDMP message transportation. */
    private ServerSocket serversocket;
    /**
     * The accepted socket. It stays non-null only until setup() passes ownership to ndmpdData;
     * after that it is null, so cleanup does not close a socket that now belongs to someone else.
     */
    private Socket ss;

    /* Which data am I connecting to. */
    private NdmpdData ndmpdData;

    /**************************************************************************
     *
     *
     * public void finalize()
     */
    public void finalize ()
    {
	// cleanup() releases the server socket and any accepted socket that was never handed off.
	cleanup();
	if (ss != null)
	{
	    try { ss.close(); } catch (IOException ioe) { }
	}
    }

    /**************************************************************************
     *
     *
     * public void run()
     */
    public void run()
    {
	/* Wait until someone is connecting. */
	try {
	    // Blocks until a peer connects. If accept fails, cleanup clears ndmpdData and ss, so
	    // setup() below does nothing.
	    ss = serversocket.accept();
	} catch (IOException ioe) {
	    cleanup();
	}

	/* Connection received, make sure it gets assigned. */
	setup();

	/* Return resources to garbage collector. */
	cleanup();
    }

    /**************************************************************************
     *
     *
     * private void setup()
     */
    private void setup ()
    {
	/* 
	 * Accepted the connection.  Now assign to NDMP object for processing.
	 */
	if (ndmpdData != null)
	{
	    // Checked again under the lock because cleanupSynchronized may null ndmpdData between the
	    // first check and this point.
	    synchronized (dsocketMutex)
	    {
		if (ndmpdData != null)
		{
		    // The state is set before the socket is handed over, in this order, inside the lock.
		    ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_CONNECTED);
		    ndmpdData.setSocket(ss);
		    ndmpdData.setTcpIpAddr(ss.getInetAddress());
		    ndmpdData.setTcpPort(ss.getPort());
		    // Ownership passes to ndmpdData. Clearing the field keeps cleanup from closing the
		    // socket that was handed off.
		    ss = null;
		}
	    }
	}
    }

    /**************************************************************************
     *
     *
     * protected void cleanup()
     */
    protected void cleanup ()
    {
	cleanupSynchronized();
	// When run() calls this on the acceptor's own thread, isAlive() is true, so stop() ends that
	// thread at this point.
	if (isAlive())
	{
	    stop();
	}
    }

    /**************************************************************************
     *
     *
     * private void cleanupSynchronized()
     */
    private void cleanupSynchronized ()
    {
	synchronized (dsocketMutex) 
	{
	    // Clearing ndmpdData under the lock makes any setup() still running skip the handoff.
	    ndmpdData = null;

	    if (serversocket != null)
	    {
		try { serversocket.close(); } catch (IOException ioe) { }
	    }
	    serversocket = null;

	    if (ss != null)
	    {
		try { ss.close(); } catch (IOException ioe) { }
	    }
	    ss = null;
	}
    }

    /**************************************************************************
     *
     *
     * protected NdmpdDataSocketAcceptor(ServerSocket, NdmpdData)
     */
    protected NdmpdDataSocketAcceptor (ServerSocket ss, NdmpdData data)
    {
	// Assigned before start() because run() reads these fields on the new thread.
	serversocket = ss;
	ndmpdData = data;
	start();
    }
}
