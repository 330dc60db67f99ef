/*
 * Waits on its own thread for one inbound data connection on a listening server socket and hands
 * it to a mover. The constructor starts the thread, run blocks in accept, then setup passes the
 * socket to the mover and cleanup releases what is left. setup and cleanupSynchronized both hold
 * msocketMutex, so a mover replacing this acceptor cannot interleave with the hand-off.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The NdmpdMoverSocketAcceptor class. This class implements a thread
 * in which the server socket waits for a connection.
 */
class NdmpdMoverSocketAcceptor extends Thread {
    private ServerSocket serversocket;
    private Socket ss;
    private NdmpdMover ndmpdMover;
    private Object msocketMutex = new Object();

    protected void finalize() {
        cleanup();
        if (ss != null) {
            try { ss.close(); } catch (IOException e) {}
        }
    }

    public void run() {
        try {
            ss = serversocket.accept();
        } catch (IOException e) {
            cleanup();
        }

        // Hand the accepted connection to the mover.
        setup();
        cleanup();

    }

    private void setup() {
        if (ndmpdMover != null) {
            synchronized (msocketMutex) {
                if (msocketMutex != null) {
                    ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);
                    ndmpdMover.setSocket(ss);
                    ndmpdMover.setTcpIpAddr(ss.getInetAddress());
                    ndmpdMover.setTcpPort(new Integer(ss.getPort()).shortValue());
                    ndmpdMover.loadMoverThread();
                    // Clearing ss keeps the cleanup that follows from closing the socket the mover
                    // now holds.
                    ss = null;
                }
            }
        }
    }

    /**
     * Socket acceptor cleanup.
     */
    protected void cleanup() {
        if (ndmpdMover != null) {
            cleanupSynchronized();
        }
        if (this.isAlive()) {
            stop();
        }
    }
    private void cleanupSynchronized() {
        if (msocketMutex != null) {
            synchronized(msocketMutex) {
                // Dropping the mover reference turns any later setup into a no-op, and closing the
                // server socket makes a pending accept fail and return.
                ndmpdMover = null;
                if (serversocket != null) {
                    try { serversocket.close();} catch (IOException e) {}
                }
                serversocket = null;
                if (ss != null) {
                    try { ss.close();} catch (IOException e) {}
                }
                ss = null;
            }
        }
    }

    protected NdmpdMoverSocketAcceptor(ServerSocket serversocket, NdmpdMover ndmpdMover) {
        this.serversocket = serversocket;
        this.ndmpdMover = ndmpdMover;
        start();
    }
}
