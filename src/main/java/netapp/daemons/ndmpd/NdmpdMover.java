package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class implements the Mover features of NDMP.
 * In a normal scenario the state changes as follows:
 * 1. Mover starts in Idle mode.
 * 2. From Idle the mover goes to Listen.
 * 3. When a data connection is accepted, the state changes
 *    to Active and the mover thread is loaded. A listening mover
 *    may also go to Halted.
 * 4. An active mover may be paused and resumed.
 * 5. The halt state is for proper cleanup; from it the mover
 *    returns to Idle.
 *
 * In case of Version3 an idle mover may also go directly to Active.
 */
class NdmpdMover {

    /**
     * Protocol version.
     */
    private short version;

    /**
     * Holds the Mover states.
     */
    private int state;

    /**
     * NdmpdMover states.
     */
    static final int STATE_IDLE     = 0;
    static final int STATE_LISTEN   = 1;
    static final int STATE_ACTIVE   = 2;
    static final int STATE_PAUSED   = 3;
    static final int STATE_HALTED   = 4;

    /**
     * Mover paused reason.
     */
    private int pauseReason;
    static final int PR_NA          = 0;
    static final int PR_EOM         = 1;
    static final int PR_EOF         = 2;
    static final int PR_SEEK        = 3;
    static final int PR_EOW         = 5;

    /**
     * HaltReason.
     */
    private int haltReason;

    static final int HR_N_A         = 0;
    static final int HR_CON_CLOSED  = 1;
    static final int HR_ABORTED     = 2;
    static final int HR_INTER_ERROR = 3;

    /**
     * Mover Window offset. In bytes.
     */
    private long windowOffset;

    /**
     * Mover Window Length. In bytes.
     */
    private long windowLen;

    /**
     * Mover Read Offset. In bytes.
     */
    private long readOffset;

    /**
     * Mover Read Length. Bytes.
     */
    private long readLen;

    /**
     * Mover record size. In bytes.
     */
    private int recordSize;

    /**
     * Mover mode.
     */
    private int mode;

    static final int MOD_READ       = 0;   // connection -> tape
    static final int MOD_WRITE      = 1;   // tape -> connection

    /**
     * Data connection type.
     */
    private int dataConnectionType;

    static final int CON_TCP        = 1;
    static final int CON_FC         = 2;
    static final int CON_IPC        = 3;

    /**
     * Tcp/Ip address.
     */
    private int tcpIpAddr;

    /**
     * Tcp port number.
     */
    private short tcpPort;

    /**
     * Loop id.
     */
    private int fcLoopId;

    /**
     * Defined inter process communication mechanisms that the NDMP data
     * server and tape server programs can use.
     */
    private byte[] ipcCommData;

    /**
     * Mover object functions.
     */
    private Socket socket;
    private NdmpdMoverSocketAcceptor sockaccept;
    private MoveletInputStream moveletInputStream;
    private MoveletOutputStream moveletOutputStream;
    private Thread streamUser;
    private Thread movelet;
    private NdmpdServerIf ndmpdServerIf;

    /**
     * Version of protocol.
     */
    protected void setVersion(short version) {
        this.version = version;
    }

    /**
     * Release the socket acceptor and, if forced, abort the movelet streams.
     */
    protected void cleanup(boolean force) {
        setSocketAcceptor(null);
        if (force) {
            abortMoveletStreams();
        }
    }

    /**
     * Probe the Mover objects.
     */
    protected void probe(boolean raw)
    {
        if (!raw) {
            System.out.println("  mover state:    " +
                (state == STATE_IDLE ? "Idle" :
                 state == STATE_LISTEN ? "Listen" :
                 state == STATE_ACTIVE ? "Active" :
                 state == STATE_PAUSED ? "Paused" : "Halted"));
            return;
        }

        System.out.println("  mover.state:            " +
            (state == STATE_IDLE ? "Idle" :
             state == STATE_LISTEN ? "Listen" :
             state == STATE_ACTIVE ? "Active" :
             state == STATE_PAUSED ? "Paused" : "Halted"));

        System.out.println("  mover.mode:             " +
            (mode == MOD_READ ? "Read" :
             mode == MOD_WRITE ? "Write" : "Data"));

        System.out.println("  mover.pauseReason       " +
            (pauseReason == PR_NA ? "N/A" :
             pauseReason == PR_EOM ? "EOM" :
             pauseReason == PR_EOF ? "EOF" :
             pauseReason == PR_SEEK ? "SEEK" :
             pauseReason == PR_EOW ? "EOW" : "Media Error"));

        System.out.println("  mover.haltReason        " +
            (haltReason == HR_N_A ? "N/A" :
             haltReason == HR_CON_CLOSED ? "Connect Closed" :
             haltReason == HR_ABORTED ? "Aborted" :
             haltReason == HR_INTER_ERROR ? "Internal Error" : "Connect Error"));

        System.out.println("  mover.recordSize:       " + getRecordSize());
        System.out.println("  mover.recordNum:        " + getRecordNum());
        System.out.println("  mover.dataWritten:      " + getDataWritten());
        System.out.println("  mover.seekPosition:     " + getSeekPosition());
        System.out.println("  mover.bytesLeftToRead:  " + getBytesLeftToRead());
        System.out.println("  mover.windowOffset:     " + getWindowOffset());
        System.out.println("  mover.windowLength:     " + getWindowLen());
        System.out.println("  mover.position:         " + getPosition());

        System.out.println("  mover.connect.addr_type:" +
            (dataConnectionType == CON_TCP ? "TCP" :
             dataConnectionType == CON_FC ? "FC" :
             dataConnectionType == CON_IPC ? "IPC" : "LOCAL"));

        if (dataConnectionType == CON_TCP) {
            System.out.println("  mover.connect.addr:     "
                + (new Integer (tcpIpAddr >> 24).shortValue() & 0xff)
                + "." + (new Integer (tcpIpAddr >> 16).shortValue() & 0xff)
                + "." + (new Integer (tcpIpAddr >>  8).shortValue() & 0xff)
                + "." + (new Integer (tcpIpAddr).shortValue() & 0xff));
            System.out.println("  mover.connect.port:     " + tcpPort);
        }
    }

    /**
     * Get mover state.
     */
    protected int getState() {
        return this.state;
    }

    /**
     * Get halt reason.
     */
    protected int getHaltReason() {
        return this.haltReason;
    }

    /**
     * Get mover pause reason.
     */
    protected int getPauseReason() {
        return this.pauseReason;
    }

    /**
     * Get data written for a mover special.
     */
    protected long getDataWritten() {
        return moveletOutputStream.getDataWritten();
    }

    /**
     * Get data left to read for a mover special.
     */
    protected long getBytesLeftToRead() {
        return moveletInputStream.getBytesLeftToRead();
    }

    /**
     * Get the seek position for a mover special.
     */
    protected long getSeekPosition() {
        return moveletInputStream.getSeekPosition();
    }

    /**
     * Get the position of the mover special.
     */
    protected long getPosition() {
        // The input side is checked first, so if both streams are attached the input position is
        // the one reported.
        if (moveletInputStream.getInputStream() != null) {
            return moveletInputStream.getPosition();
        }
        if (moveletOutputStream.getOutputStream() != null) {
            return moveletOutputStream.getPosition();
        }
        return 0l;
    }

    /**
     * Get the Mover Window offset.
     */
    protected long getWindowOffset() {
        return this.windowOffset;
    }

    /**
     * Get the Mover Window Length.
     */
    protected long getWindowLen() {
        return this.windowLen;
    }

    /**
     * Get the Mover Read offset.
     */
    protected long getReadOffset() {
        return this.readOffset;
    }

    /**
     * Get the Mover Read Length.
     */
    protected long getReadLen() {
        return this.readLen;
    }

    /**
     * Get the mover mode.
     */
    protected int getMode() {
        return this.mode;
    }

    /**
     * Get the mover data connection type.
     */
    protected int getDataConnectionType() {
        return this.dataConnectionType;
    }

    /**
     * Get the mover data connection TCP/IP address.
     */
    protected int getTcpIpAddr() {
        return this.tcpIpAddr;
    }

    /**
     * Get the mover data connection TCP/IP port number.
     */
    protected short getTcpPort() {
        return this.tcpPort;
    }

    /**
     * Get the mover data connection FC loop Id.
     */
    protected int getFcLoopId() {
        return this.fcLoopId;
    }

    /**
     * Get the mover data inter-proccess commmunication.
     */
    protected byte[] getIpcCommData() {
        return this.ipcCommData;
    }

    /**
     * Get the mover data connection record size.
     */
    protected int getRecordSize() {
        return this.recordSize;
    }

    /**
     * Get the mover data connection record number.
     */
    protected int getRecordNum()
    {
        // A record size of zero means no records are defined, and returning early avoids a
        // division by zero.
        if (getRecordSize() == 0) { return 0; }
        // In read mode records are counted from the bytes written out, using whole records only.
        // For example, 10000 bytes with a record size of 4096 gives 2.
        if (mode == MOD_READ) {
            return new Long(moveletOutputStream.getDataWritten() /
                getRecordSize()).intValue();
        }
        // In write mode a partly read record counts as one. For example, position 10000 with a
        // record size of 4096 gives 2 + 1 = 3.
        return new Long(moveletInputStream.getPosition()/getRecordSize()).intValue() +
            (moveletInputStream.getPosition() % getRecordSize() > 0 ? 1 : 0);
    }

    /**
     * Applies a transition only when the protocol version allows it from the current state; any
     * other request leaves the state unchanged. Returns true only if the state actually changed,
     * so requesting the current state again reports false. A version other than 1, 2 or 3 never
     * changes the state.
     */
    protected synchronized boolean setState(int value) {
        int oldState = state;

        switch(version) {
        case 1:
        case 2:
            if (state == STATE_IDLE) {
                state = (value == STATE_LISTEN) ? value : state;
            } else

            if (state == STATE_LISTEN) {
                // These two assignments test the same requested value against different targets,
                // so at most one of them can change the state; a request for any other state
                // leaves it as it was.
                state = (value == STATE_ACTIVE) ? value : state;
                state = (value == STATE_HALTED) ? value : state;
            } else

            if (state == STATE_ACTIVE) {
                state = (value == STATE_PAUSED) ? value : state;
                state = (value == STATE_HALTED) ? value : state;
            } else

            if (state == STATE_PAUSED) {
                state = (value == STATE_ACTIVE) ? value : state;
                state = (value == STATE_HALTED) ? value : state;
            } else

            if (state == STATE_HALTED) {
                // Halted is left only to Idle, so every halt must pass through Idle before the
                // mover can listen again.
                state = (value == STATE_IDLE) ? value : state;
            }
            break;

        case 3:
            // Only version 3 lets an idle mover go straight to Active without passing through
            // Listen.
            if (state == STATE_IDLE) {
                state = (value == STATE_LISTEN) ? value : state;
                state = (value == STATE_ACTIVE) ? value : state;
            } else
            if (state == STATE_LISTEN) {
                state = (value == STATE_ACTIVE) ? value : state;
                state = (value == STATE_HALTED) ? value : state;
            } else
            if (state == STATE_ACTIVE) {
                state = (value == STATE_PAUSED) ? value : state;
                state = (value == STATE_HALTED) ? value : state;
            } else
            if (state == STATE_PAUSED) {
                state = (value == STATE_ACTIVE) ? value : state;
                state = (value == STATE_HALTED) ? value : state;
            } else
            if (state == STATE_HALTED) {
                state = (value == STATE_IDLE) ? value : state;
            }
            break;
        }
        return oldState != state;
    }

    protected void setHaltReason(int value) {
        haltReason = value;
    }

    protected void setPauseReason(int value) {
        pauseReason = value;
    }

    /**
     * Set the Mover Window offset. An offset of -1 resets the input
     * position to 0.
     */
    protected void setWindowOffset(long value) {
        windowOffset = value;
        moveletInputStream.setWindowOffset(windowOffset);
        // A window offset of -1 means no window is set, and the input is then positioned at 0
        // instead of at -1.
        if (windowOffset == -1) {
            moveletInputStream.setPosition(0);
        } else {
            moveletInputStream.setPosition(windowOffset);
        }
    }

    /**
     * Set the Mover Window Length.
     */
    protected void setWindowLen(long value) {
        windowLen = value;
        moveletInputStream.setWindowLen(windowLen);
        // The output window is restarted at the current output position, so a new length counts
        // from where writing stands now.
        moveletOutputStream.setWindowOffset(moveletOutputStream.getPosition());
        moveletOutputStream.setWindowLen(windowLen);
    }

    /**
     * Set the Mover Read offset.
     */
    protected void setReadOffset(long value) {
        readOffset = value;
        moveletInputStream.setReadOffset(readOffset);
    }

    /**
     * Set the Mover Read Length.
     */
    protected void setReadLen(long value) {
        readLen = value;
        moveletInputStream.setReadLen(readLen);
    }

    /**
     * Set the mover mode.
     */
    protected void setMode(int value) {
        mode = value;
    }

    /**
     * Set the mover data connection type.
     */
    protected void setDataConnectionType(int value) {
        dataConnectionType = value;
    }

    /**
     * Set the mover data connection TCP/IP address.
     */
    protected void setTcpIpAddr(InetAddress value) {
        // Only the first four address bytes are packed, so this expects an IPv4 address; a shorter
        // array would throw an index exception.
        byte[] v = value.getAddress();
        if (v != null) {
            tcpIpAddr = 0;
            tcpIpAddr |= (new Byte(v[0]).intValue() << 24) & 0xffFFffFF & 0xff000000;
            tcpIpAddr |= (new Byte(v[1]).intValue() << 16) & 0xffFFffFF & 0x00ff0000;
            tcpIpAddr |= (new Byte(v[2]).intValue() <<  8) & 0xffFFffFF & 0x0000ff00;
            tcpIpAddr |= (new Byte(v[3]).intValue())       & 0xffFFffFF & 0x000000ff;
        }
    }

    /**
     * Set the mover data connection TCP/IP port number.
     */
    protected void setTcpPort(short value) {
        tcpPort = value;
    }

    /**
     * Set the mover data connection FC loop Id.
     */
    protected void setFcLoopId(int value) {
        fcLoopId = value;
    }

    /**
     * Set the mover data inter-proccess commmunication.
     */
    protected void setIpcCommData(byte[] ipcCommData) {
        this.ipcCommData = ipcCommData;
    }

    /**
     * Set the mover data connection record size.
     */
    protected void setRecordSize(int value) {
        recordSize = value;
        moveletInputStream.setRecordSize(recordSize);
        moveletOutputStream.setRecordSize(recordSize);
    }

    /**
     * Get the mover socket.
     */
    protected Socket getSocket() {
        return socket;
    }

    /**
     * Get the mover socket acceptor thread.
     */
    protected NdmpdMoverSocketAcceptor getSocketAcceptor() {
        return sockaccept;
    }

    /**
     * Set the mover socket.
     */
    protected void setSocket(Socket s) {
        // Closes the previous data socket before replacing it, so switching connections does not
        // leak the old one. Close errors are ignored.
        if (this.socket != null) {
            try { this.socket.close(); } catch (IOException e) {}
        }
        this.socket = s;
    }

    /**
     * Set the mover socket acceptor thread.
     */
    protected void setSocketAcceptor(NdmpdMoverSocketAcceptor s) {
        // Cleans up the previous acceptor before replacing it, which closes its server socket and
        // stops its thread.
        if (this.sockaccept != null) {
            this.sockaccept.cleanup();
        }
        this.sockaccept = s;
    }

    /**
     * Get the mover data connection input stream.
     */
    protected InputStream getDataInputStream() {
        if (socket != null) {
            try {
                return socket.getInputStream();
            } catch (IOException e) {}
        }
        return null;
    }

    /**
     * Get the mover data connection output stream.
     */
    protected OutputStream getDataOutputStream() {
        if (socket != null) {
            try {
                return socket.getOutputStream();
            } catch (IOException e) {}
        }
        return null;
    }

    /**
     * Set the movelet input stream.
     */
    protected void setMoveletInputStream(InputStream s, NdmpdTape tape) {
        // These stream objects are created in the constructor, so this check only matters if they
        // are called before construction has finished.
        if (this.moveletInputStream == null) {
            // nothing to do
            return;
        }
        this.moveletInputStream.setInputStream(s, tape);
    }

    /**
     * Set the movelet output stream.
     */
    protected void setMoveletOutputStream(OutputStream s, NdmpdTape tape) {
        if (this.moveletOutputStream == null) {
            // nothing to do.
            return;
        }
        this.moveletOutputStream.setOutputStream(s, tape);
    }

    /**
     * Get the movelet input stream.
     */
    protected InputStream getMoveletInputStream() {
        return moveletInputStream;
    }

    /**
     * Get the movelet output stream.
     */
    protected OutputStream getMoveletOutputStream() {
        return moveletOutputStream;
    }

    /**
     * Mover movelet thread.
     */
    protected void loadMoverThread() {
        MoverThread m;
        movelet = m = new MoverThread();
        m.setRecordSize(getRecordSize());
        // Read mode copies from the network connection to the tape stream, and write mode copies
        // from the tape stream to the connection. Any other mode builds the thread but never
        // starts it.
        if (mode == MOD_READ) {
            m.setInputStream(getDataInputStream());
            m.setOutputStream(getMoveletOutputStream());
            startMoverThread();
        }
        if (mode == MOD_WRITE) {
            m.setInputStream(getMoveletInputStream());
            m.setOutputStream(getDataOutputStream());
            startMoverThread();
        }
    }

    /**
     * Start mover thread.
     */
    protected void startMoverThread() {
        try {
            // Guards against starting the thread twice, which Thread would reject with an
            // exception.
            if (!movelet.isAlive()) { movelet.start(); }
        }
        catch(Exception e) { }
    }

    /**
     * Abort mover streams.
     */
    protected void abortMoveletStreams(int haltReason, String reason) {
        // The halt reason is recorded before the streams are aborted, so a reader of the state
        // sees why the streams stopped.
        setHaltReason(haltReason);
        moveletInputStream.abort(haltReason, reason);
        try { moveletInputStream.close (); } catch (Exception e) {}

        moveletOutputStream.abort(haltReason, reason);
        try { moveletOutputStream.close (); } catch (Exception e) {}

        // Interrupts the thread that is blocked on these streams so that it notices the abort.
        continueStreamUser();
    }

    /**
     * Abort mover streams.
     */
    protected void abortMoveletStreams() {
        abortMoveletStreams(HR_ABORTED, "mover aborted by client");
    }

    /**
     * Close mover streams.
     */
    protected void closeMoveletStreams() {
        abortMoveletStreams(HR_CON_CLOSED, "mover closed by client");
    }

    /**
     * Set the responsible stream user.
     */
    protected void setStreamUser(Thread stream) {
        this.streamUser = stream;
    }

    /**
     * Continue the stream user thread.
     */
    protected void continueStreamUser() {
        if (streamUser != null) {
            streamUser.interrupt();
        }
    }

    /**
     * Constructor.
     */
    protected NdmpdMover(NdmpdServerIf ndmpdServerIf, short version) {
        this.ndmpdServerIf = ndmpdServerIf;
        this.moveletInputStream = new MoveletInputStream(
            this, this.ndmpdServerIf, null);
        this.moveletOutputStream = new MoveletOutputStream(
            this, this.ndmpdServerIf, null);

        // The fields are set first so that the setters also pass -1 to the stream objects, leaving
        // both windows unset at the start.
        setWindowOffset(this.windowOffset = -1);
        setWindowLen(this.windowLen = -1);

        readOffset = 0;
        readLen = 0;
        recordSize = 0;
        this.version = version;
    }
}
