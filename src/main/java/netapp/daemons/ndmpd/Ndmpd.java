/*
 * Runs one NDMP control session per client socket on its own thread. The constructor wraps the
 * socket in input and output streams, builds a server interface over the output, creates the data,
 * mover, tape and SCSI helpers, and then starts the thread. run picks a version-specific reply
 * handler, announces the connection and loops reading and executing messages until an I/O or fatal
 * error. The data and mover objects can be swapped for fresh ones mid-session, so every object
 * holding them is re-pointed together. cleanup tears everything down at most once and removes the
 * session from the server.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.Socket;

import netapp.onc.rpc.XDRRMException;
import netapp.util.ONTAP;

class Ndmpd extends Thread
{
    private Socket                   conn;
    private int                      sessionid;
    private NdmpDebug                debugLog;
    private NdmpdInput               input;          // NDMP client input stream
    private NdmpdOutput              output;         // NDMP client output stream
    private NdmpdData                ndmpdData;      // NDMP client data connection
    private NdmpdMover               ndmpdMover;     // NDMP client mover functions
    private NdmpdTape                ndmpdTape;      // NDMP client tape functions
    private NdmpdScsi                ndmpdScsi;      // NDMP client scsi functions
    private NdmpdReplyHandlerV1      ndmpdReplyHandler; // NDMP client reply generator
    private NdmpdServerIf            ndmpdServerIf;  // Interface to ndmpd server
    /**
     * Protocol version passed in at construction and updated by setVersion; replacement data and
     * mover objects are built with it.
     */
    private short                    version;
    /**
     * Set by the first cleanup call, so any later call returns at once.
     */
    private boolean                  cleaned;

    // Cleanup everything
    protected synchronized void cleanup(boolean tellpeer)
    {
        // The check and the set happen under the object lock, so two concurrent callers cannot
        // both run the teardown.
        if (cleaned)
        {
            return;
        }
        else
        {
            cleaned = true;
        }
        debugLog.println(50, "Cleaning up connection");
        // Tell the peer that the connection is going down
        if (tellpeer)
        {
            // The shutdown notice is written on the control output, so it must be sent before
            // output is closed below; a send failure is only logged and teardown continues.
            try
            {
                NdmpdMessage m_notify = new
                                        NdmpdMessageNotifyConnectedRequest(output, NdmpCons.NDMP_SHUTDOWN, 
                                                                           version, "Connection shutdown");
                m_notify.execute();
                m_notify.writeLog(debugLog);
            }
            catch (IOException e)
            {
                debugLog.println(10, "Error sending notify shutdown message");
            }
        }
        // Try to close the control socket
        try
        {
            // Close errors are logged and swallowed so that the sub systems below are still
            // cleaned up.
            output.close();
        }
        catch (Exception e)
        {
            debugLog.println(50, "Error closing control socket");
            debugLog.println(50, e, "Exception: ");
        }
        // Closing sub systems    
        ndmpdScsi.cleanup(tellpeer);
        // Each subsystem gets the same tellpeer flag; for data a true flag also aborts the running
        // dumplet and closes the data socket.
        ndmpdTape.cleanup(tellpeer);
        ndmpdMover.cleanup(tellpeer);
        ndmpdData.cleanup(tellpeer);
        debugLog.println(10, "Ndmpd session closed successfully");
        debugLog.println(50, "Calling NdmpServer.kill");
        // The log is flushed and released before the session is removed from the server, so
        // nothing may write to debugLog after this point.
        debugLog.flush();
        debugLog.cleanup();
        NdmpServer.synckill(sessionid);
    }

    // Set NDMP version. Only 1, 2 and 3 are valid values.
    protected int setVersion(short ver)
    {
        // Picks the reply handler class for the version; for version 2, for example,
        // NdmpdReplyHandlerV2 is built and then handed the same data, mover, tape and SCSI objects
        // below. Any other value returns the illegal-args code and leaves version and handler
        // untouched.
        switch (ver)
        {
        case 1:
            ndmpdReplyHandler = new NdmpdReplyHandlerV1(input, output, this, 
                                                        sessionid);
            break;

        case 2:
            ndmpdReplyHandler = new NdmpdReplyHandlerV2(input, output, this, 
                                                        sessionid);
            break;

        case 3:
            ndmpdReplyHandler = new NdmpdReplyHandlerV3(input, output, this, 
                                                        sessionid);
            break;

        default:
            return (NdmpCons.NDMP_ILLEGAL_ARGS_ERR);
        }
        // Only reached for a valid version, so the server interface, data and mover never receive
        // an unsupported value.
        ndmpdServerIf.setVersion(ver);
        ndmpdData.setVersion(ver);
        ndmpdMover.setVersion(ver);
        ndmpdReplyHandler.setNdmpdData(ndmpdData);
        ndmpdReplyHandler.setNdmpdMover(ndmpdMover);
        ndmpdReplyHandler.setNdmpdTape(ndmpdTape);
        ndmpdReplyHandler.setNdmpdScsi(ndmpdScsi);
        version = ver;
        return (NdmpCons.NDMP_NO_ERR);
    }

    // Allocate a new data switch
    protected void newData()
    {
        // The old object is kept so its authentication flag, challenge and client address carry
        // over, letting the session go on without authenticating again.
        NdmpdData tmp = ndmpdData;

        ndmpdData = new NdmpdData(ndmpdServerIf, version);
        ndmpdData.setAuthenticated(tmp.getAuthenticated());
        ndmpdData.setChallenge(tmp.getChallenge());
        ndmpdData.setClientAddr(tmp.getClientAddr());
        // Need to update references also
        ndmpdReplyHandler.setNdmpdData(ndmpdData);
        ndmpdServerIf.setNdmpdData(ndmpdData);
        // The old object is cleaned with tellpeer false, so that call only releases its socket
        // acceptor; it does not abort its dumplet or close its socket.
        tmp.cleanup(false);
    }

    // Allocate a new mover switch
    protected void newMover()
    {
        // Only the record size carries over to the replacement mover.
        NdmpdMover tmp = ndmpdMover;

        ndmpdMover = new NdmpdMover(ndmpdServerIf, version);
        ndmpdMover.setRecordSize(tmp.getRecordSize());
        // Need to update references also
        ndmpdReplyHandler.setNdmpdMover(ndmpdMover);
        // The tape helper holds its own mover reference, so it is re-pointed and its movelet
        // streams are set up again against the new mover.
        ndmpdTape.setMover(ndmpdMover);
        ndmpdTape.setMoveletStreams();
        ndmpdServerIf.setNdmpdMover(ndmpdMover);
        tmp.cleanup(false);
    }

    // Probe all of Ndmpd
    protected void probe(boolean nvram)
    {
        System.out.println("Session: " + sessionid);
        // The nvram flag selects a detailed listing, with authentication and the peer address and
        // port of the control socket, or a short summary; the helpers then print in the same mode.
        if (nvram)
        {
            System.out.println("  isActive:               TRUE");
            System.out.println("  protocol version:       " + version);
            System.out.println(
              "  effHost:                " + (ONTAP.isCfLocalHost() ? "Local" : "Partner"));
            System.out.println(
              "  authorized:             " + (ndmpdData.getAuthenticated() ? "TRUE" : "FALSE"));
            System.out.println(
              "  client addr:            " +
              conn.getInetAddress().getHostAddress() + ":" + conn.getPort());
        }
        else
        {
            System.out.println("  Active");
            System.out.println("  version:                " + version);
            System.out.println("  Operating on behalf of primary host.");
        }
        ndmpdData.getBytesProcessed();
        ndmpdScsi.probe(nvram);
        ndmpdTape.probe(nvram);
        ndmpdMover.probe(nvram);
        ndmpdData.probe(nvram);
    }

    /**
     * Sets up the reply handler for the constructor's version, sends a connected notice whose send
     * failure is ignored, then serves messages until an error breaks the loop.
     */
    public void run()
    {
        NdmpdMessage m;
        NdmpdMessage m_notify;

        debugLog.println(10, "Created an NDMP server connection");
        setVersion(version);
        // Send notify connected message
        m_notify = new NdmpdMessageNotifyConnectedRequest(output, 
                                                          NdmpCons.NDMP_CONNECTED, 
                                                          version, "Connection successful");
        try
        {
            m_notify.execute();
        }
        catch (IOException e)
        { }
        m_notify.writeLog(debugLog);
        while (true)
        {
            try
            {
                try
                {
                    m = null;
                    // readMessage may return null; that is only logged and the loop reads again.
                    m = ndmpdReplyHandler.readMessage();
                    if (m != null)
                    {
                        debugLog.println(20, "NDMP message type: " + m.getName());
                        debugLog.println(20, "NDMP message replysequence: " + 
                                         m.getReplysequence());
                        m.printHeader(debugLog);
                        // The message is executed, which sends any reply, before the invalid
                        // header or body checks, so the peer gets the error reply before the
                        // exception is raised for logging.
                        m.execute();
                        m.writeLog(debugLog);
                        if (m instanceof NdmpdMessageInvalidHeaderMessageReply)
                        {
                            throw new
                                  NdmpInternalException(
                                    "Unsupported message method type 0x"
                                    + Integer.toHexString(m.getMethod()) + " received");
                        }
                        else if (m instanceof NdmpdMessageInvalidBodyMessageReply)
                        {
                            throw new
                                  NdmpInternalException(
                                    "Incorrectly formatted message 0x"
                                    + Integer.toHexString(m.getMethod()) + " body received");
                        }
                    }
                    else
                    {
                        debugLog.println(10, "NDMP message type: None");
                    }
                }
                catch (NdmpInternalException e)
                {
                    /* print out the buffer */
                    int rem[] = new int[4];
                    int i = 0;

                    debugLog.println(e, "NdmpInternalException: ");
                    try
                    {
                        // Dumps up to 32 rows of four words still waiting in the input, 128 words
                        // at most, to help diagnose the bad message; running out of input ends the
                        // dump early through XDRRMException, and the session then keeps reading
                        // messages.
                        for (i = 0; i < 32; i++)
                        {
                            rem[0] = rem[1] = rem[2] = rem[3] = 0;
                            rem[0] = input.getLong();
                            rem[1] = input.getLong();
                            rem[2] = input.getLong();
                            rem[3] = input.getLong();
                            debugLog.println(5, "row " + i + " bytes left: " + 
                                             Integer.toHexString(rem[0]) + " "
                                             + Integer.toHexString(rem[1]) +
                                             " " + Integer.toHexString(rem[2]) + " " + 
                                             Integer.toHexString(rem[3]));
                        }
                    }
                    catch (XDRRMException xdre)
                    {
                        // Log the partial row and go on
                        debugLog.println(5, "row " + i + " bytes left: " + 
                                         Integer.toHexString(rem[0]) + " " + 
                                         Integer.toHexString(rem[1]) +
                                         " " + Integer.toHexString(rem[2]) + " " + 
                                         Integer.toHexString(rem[3]));
                    }
                }
            }
            catch (XDRRMException e)
            {
                // Unexpected, but keep serving the connection
                debugLog.println("Unexpected XDRRMException error");
                continue;
            }
            catch (IOException e)
            {
                debugLog.println("Top level IOException");
                debugLog.println(e, "IO exception: ");
                // An I/O error on the control connection ends the session: the peer is told,
                // everything is cleaned up and the thread exits.
                cleanup(true);
                break;
            }
            catch (Exception e)
            {
                debugLog.println("Fatal top level Exception");
                debugLog.println(e, "General Exception: ");
                e.printStackTrace(System.out);
                cleanup(true);
                break;
            }
            catch (OutOfMemoryError e)
            {
                // Caught on its own because OutOfMemoryError is an Error, not an Exception; it
                // also ends the session.
                debugLog.println("Out of memory");
                debugLog.println(e, "Out of memory error");
                cleanup(true);
                break;
            }
        }
    }

    public int getSessionID()
    {
        return (sessionid);
    }

    /**
     * Reports the data operation only while the data state is active; in any other state, such as
     * listen or halted, it reports no action.
     */
    protected int getDataOperation()
    {
        // 1 = data state active
        if (ndmpdData.getState() == NdmpCons.NDMP_DATA_STATE_ACTIVE)
        {
            return ndmpdData.getOperation();
        }
        else
        {
            // No action
            return NdmpCons.NDMP_DATA_OP_NOACTION;
        }
    }

    public boolean getTapeStatus()
    {
        return ndmpdTape.opened();
    }

    /**
     * All helpers are built before start is called, so run never sees an unset field; the thread
     * is named Ndmpd plus the session id inside the given group.
     */
    protected Ndmpd(ThreadGroup tg, NdmpDebug debugLog, int sessionid, 
                    Socket conn, short vers)
      throws IOException
    {
        super(tg, "Ndmpd" + sessionid);
        this.sessionid = sessionid;
        this.debugLog = debugLog;
        this.conn = conn;
        input = new NdmpdInput(this.debugLog, conn.getInputStream());
        output = new NdmpdOutput(this.debugLog, conn.getOutputStream());
        version = vers;
        ndmpdServerIf = new NdmpdServerIf(this.debugLog, output);
        ndmpdData = new NdmpdData(ndmpdServerIf, version);
        // The data helper's client address is taken from the socket's local end.
        ndmpdData.setClientAddr(this.conn.getLocalAddress());
        ndmpdMover = new NdmpdMover(ndmpdServerIf, version);
        ndmpdTape = new NdmpdTape(ndmpdMover);
        ndmpdScsi = new NdmpdScsi();
        ndmpdServerIf.setNdmpdData(ndmpdData);
        ndmpdServerIf.setNdmpdMover(ndmpdMover);
        cleaned = false;
        // Must stay last: run begins at once on the new thread and uses every field assigned
        // above.
        start();
    }
}
