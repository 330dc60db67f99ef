/*
 * Runs the ndmpd listener thread: it accepts connections on the NDMP port and refuses them while
 * serverRunning is false. Otherwise it gives each one a session id from 0 to 99, its own daemon
 * ThreadGroup and log, and an Ndmpd kept in the static sessionList. Static methods let an operator
 * probe, kill and count sessions, toggle NdmpDebug switches and set the version for new sessions.
 * After changes to sessionList, the session count and one key per session are rewritten in the
 * Registry. Only one server thread may be registered at a time, tracked through serverThread,
 * destroyed and setServerThread.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import netapp.util.ONTAP;
import netapp.util.Registry;

class NdmpServer extends Thread
{
    private static final int      NDMP = 0x2710;
    /**
     * Maps each Integer session id to its Ndmpd; probe, kill, synckill and hkill look sessions up
     * by this key.
     */
    private static Hashtable      sessionList = new Hashtable();
    private static int            sessionId = 0;	/* session id */
    private static int            numBackupsSucceeded = 0;
    private static int            numBackupsFailed = 0;
    private static int            numRestoresSucceeded = 0;
    private static int            numRestoresFailed = 0;
    private static String         backupFailureReason = null;
    private static String         restoreFailureReason = null;
    private static short          version = NdmpCons.NDMP_DEFAULT_VERSION;
    protected static boolean      logical_find = false;
    protected static boolean      ignore_ctime = false;
    private static String         regNdmpdEnabled  = "tmp.process.ndmpd.status";
    private static String         regNdmpdSessions = "tmp.process.ndmpd.sessions";
    private static String         regEnabledValueOn = "on";
    private static String         regEnabledValueOff = "off";
    protected static NdmpServer   serverThread = null;
    /**
     * serverRunning decides whether connections are served or refused and whether the socket stays
     * open; destroyed makes run leave its loop for good.
     */
    protected static boolean      serverRunning = false;
    protected static boolean      destroyed = false;
    private volatile ServerSocket ss = null;

    private static void setNumSessionsInRegistry() {
	String numSessions =
	    new StringBuffer("").append(getNumActiveSessions()).toString();
	try {
	    Registry.set(regNdmpdSessions, numSessions);
	    Registry.commit();
	} catch (IOException e) {
	    return;
	}
    }

    private static void clearSessionsInRegistry() {
	try {
	    Registry.deleteTree(regNdmpdSessions);
	    Registry.commit();
	} catch (IOException e) {
	    return;
	}
    }

    private static void setSessionInRegistry(int sid) {
	String regNdmpdSession = new StringBuffer(regNdmpdSessions).
	    append(".").toString();
	String session = Integer.toString(sid);
	try {
	    Registry.set(new StringBuffer(regNdmpdSession).append(session).
		toString(), session);
	    Registry.commit();
	} catch (IOException e) {
	    ONTAP.syslog(4, new StringBuffer("Unable to create " +
		"registry entry: ").append(regNdmpdSession).append(session).
		toString()); 
	    return;
	}
    }

    private static void setAllSessionsInRegistry() {
	Enumeration ne;
	
	String regNdmpdSession = new StringBuffer(regNdmpdSessions).
	    append(".").toString();
	
	if (getNumActiveSessions() == 0) {
	    return;
	}
	
	ne = sessionList.elements();
	while (ne.hasMoreElements()) {
	    Ndmpd nextSession = (Ndmpd)ne.nextElement();
	    if (nextSession == null) {
		continue;
	    }
	    setSessionInRegistry(nextSession.getSessionID());
	}
    }

    /**
     * Order matters: deleteTree also removes the count key, so the count and the per-session keys,
     * named regNdmpdSessions + "." + id with the id as value, are written after it, and keys of
     * ended sessions vanish.
     */
    private static void updateSessionRegistryEntries() {
	clearSessionsInRegistry();
	setNumSessionsInRegistry();
	setAllSessionsInRegistry();
	return;
    }
    
    /**
     * Scans forward from the last id handed out, wrapping from 99 to 0, and returns the first id
     * not in sessionList; after 99 it tries 0 first. Once the scan comes back to the starting id
     * it returns -1, so that id is not re-offered in the same call.
     */
    private static int newSessionid()
    { 
	int origid = sessionId;
	
	sessionId++;

	if (sessionId > 99) {
	    sessionId = 0;
	}

	while (origid != sessionId) {
	    if (sessionList.get(new Integer(sessionId)) == null) {
		return sessionId;
	    }

	    sessionId++;

	    if (sessionId > 99) {
		sessionId = 0;
	    }
	}

	return -1;
    }

    /**
     * The counters lock on the class, as synckill and hkill do; a session counts as backup or
     * restore by its current data operation.
     */
    protected synchronized static int getNumActiveSessions()
    {
	if (sessionList == null) {
	    return 0;
	}

	return sessionList.size();
    }

    protected synchronized static int getNumActiveBackupSessions()
    {
	int sum = 0;
	Enumeration ne;

	if (sessionList == null) {
	    return 0;
	}

	ne = sessionList.elements();
	while (ne.hasMoreElements()) {
	    // 1: backup operation
	    if ((((Ndmpd)ne.nextElement()).getDataOperation() == NdmpCons.NDMP_DATA_OP_BACKUP)) {
		sum++;
	    }
	}

	return sum;
    }

    protected synchronized static int getNumActiveRestoreSessions()
    {
	int sum = 0;
	Enumeration ne;

	if (sessionList == null) {
	    return 0;
	}

	ne = sessionList.elements();
	while (ne.hasMoreElements()) {
	    // 2: restore operation
	    if ((((Ndmpd)ne.nextElement()).getDataOperation() == NdmpCons.NDMP_DATA_OP_RESTORE)) {
		sum++;
	    }
	}

	return sum;
    }

    protected synchronized static int getNumActiveTapeSessions()
    {
	int sum = 0;
	Enumeration ne;

	if (sessionList == null) {
	    return 0;
	}

	ne = sessionList.elements();
	while (ne.hasMoreElements()) {
	    if ((((Ndmpd)ne.nextElement()).getTapeStatus()) == true) {
		sum++;
	    }
	}

	return sum;
    }

    protected static int getNumBackupsSucceeded()
    {
	return numBackupsSucceeded;
    }

    protected static int getNumRestoresSucceeded()
    {
	return numRestoresSucceeded;
    }

    protected static int getNumBackupsFailed()
    {
	return numBackupsFailed;
    }

    protected static int getNumRestoresFailed()
    {
	return numRestoresFailed;
    }

    protected static String getBackupFailureReason()
    {
	return backupFailureReason;
    }

    protected static String getRestoreFailureReason()
    {
	return restoreFailureReason;
    }

    /**
     * Only the reason of the most recent failure is kept; a success leaves it unchanged.
     */
    protected static void incNumBackups(boolean success,
	String failureReason)
    {
	if (success) {
	    numBackupsSucceeded++;
	} else {
	    numBackupsFailed++;
	    backupFailureReason = failureReason;
	}
    }

    protected static void incNumRestores(boolean success,
	String failureReason)
    {
	if (success) {
	    numRestoresSucceeded++;
	} else {
	    numRestoresFailed++;
	    restoreFailureReason = failureReason;
	}
    }

    protected static void probe(boolean detailed)
    {
	// Print list of all sessions:
	System.out.println("ndmpd " + (serverRunning ? "ON" : "OFF") + ".");
	if (sessionList.elements().hasMoreElements()) {
	    Enumeration ne = sessionList.elements();
	    while (ne.hasMoreElements()) {
		((Ndmpd)ne.nextElement()).probe(detailed);
	    }
	} else {
	    System.out.println("No ndmpd sessions active.");
	}
    }

    protected static void probe(int session_id)
    {
	System.out.println("ndmpd " + (serverRunning ? "ON" : "OFF") + ".");
	Ndmpd session = (Ndmpd)sessionList.get(new Integer(session_id));

	if (session == null) {
	    System.out.println("Ndmpd session " + session_id + " not active.");
	} else {
	    session.probe(true);
	}
    }

    /**
     * The session is only asked to clean up and is not removed from sessionList here; the registry
     * is refreshed even when the id was not found.
     */
    protected static void kill(int session_id)
    {
	Ndmpd session = (Ndmpd)sessionList.get(new Integer(session_id));

	if (session == null) {
	    System.out.println("Ndmpd session " + session_id + " not active.");
	} else {
	    session.cleanup(true);
	}
	updateSessionRegistryEntries();
    }

    protected static void killall()
    {
	Enumeration ne = sessionList.elements();

	while (ne.hasMoreElements()) {
	    ((Ndmpd)ne.nextElement()).cleanup(true);
	}
	updateSessionRegistryEntries();
    }

    /**
     * Unlike kill, removes the entry before stopping the session thread, so the registry refresh
     * that follows no longer lists it.
     */
    protected synchronized static void synckill(int session_id)
    {
	Ndmpd session = (Ndmpd)sessionList.get(new Integer(session_id));

	if (session != null) {
	    sessionList.remove(new Integer(session_id));
	    session.stop();
	}

	updateSessionRegistryEntries();
	return;
    }

    /**
     * Removes the entry even if no session was found, then stops every thread in the session's
     * ThreadGroup, not just the session thread.
     */
    protected synchronized static void hkill(int session_id)
    {
	Ndmpd session = (Ndmpd)sessionList.get(new Integer(session_id));

	sessionList.remove(new Integer(session_id));
	if (session != null) {
	    ThreadGroup ndmpSession = session.getThreadGroup();

	    if (ndmpSession != null) {
		ndmpSession.stop(); // stops all threads of the session
	    }
	}
	updateSessionRegistryEntries();
    }

    /**
     * Only a value up to NdmpCons.NDMP_MAX_VERSION is accepted; it applies to sessions and
     * refusals created afterwards, not to running ones.
     */
    protected static void version(int Version)
    {
	if (new Integer(Version).shortValue() <= NdmpCons.NDMP_MAX_VERSION) {
	    version = new Integer(Version).shortValue();
	    System.out.println("ndmpd version set to: " + Version);
	} else {
	    System.out.println("ndmpd invalid version number: " + Version);
	}
    }

    protected static void debugstatus()
    {
	System.out.println("ndmpd debug verbose: "+NdmpDebug.verbose);
	System.out.println("ndmpd debug stack trace: "+NdmpDebug.stack);
	System.out.println("ndmpd debug screen trace: "+NdmpDebug.screen);
	System.out.println("ndmpd debug file trace: "+NdmpDebug.file);
    }

    /**
     * Negative levels are clamped to 0, which leaves only level-0 messages enabled.
     */
    protected static void debug(int vl)
    {
	if (vl < 0) {
	    vl = 0;
	}
	NdmpDebug.verbose = vl;
	debugstatus();
    }

    /**
     * Each known word flips its switch; any other word changes nothing but still prints the
     * status.
     */
    protected static void debug(String s)
    {
	if (s.equals("stack")) {
	    NdmpDebug.stack = !NdmpDebug.stack;
	} else if (s.equals("screen")) {
	    NdmpDebug.screen = !NdmpDebug.screen;
	} else if (s.equals("file")) {
	    NdmpDebug.file = !NdmpDebug.file;
	}
	debugstatus();
    }

    /** An interrupt no longer ends a blocked accept; closing the socket does. */
    void closeSocket() {
	// Reads the volatile field once, so run setting ss to null between the check and the close
	// cannot cause a NullPointerException. The close makes a blocked accept throw and enter run's
	// catch path.
	ServerSocket s = ss;
	try {
	    if (s != null)
		s.close();
	} catch (IOException ignore) {
	}
    }

    /**
     * Guards serverThread so getServerThread and setServerThread see one consistent value.
     */
    private static final String tlock = "tlock";
    protected static NdmpServer getServerThread()
    {
	synchronized(tlock) {
	    return serverThread;
	}
    }

    /**
     * First drops a registered thread that has died or was marked destroyed. A non-null nst is
     * then stored only when the slot is empty, and null clears the slot only when it is filled.
     * The result says whether the slot changed; destroyed becomes true on a clear and false on a
     * store. For example, a second server's run gets false while the first is alive.
     */
    protected static boolean setServerThread(NdmpServer nst)
    {
	synchronized(tlock) {
	    if (serverThread != null &&
		(!serverThread.isAlive() || destroyed == true)) {
		serverThread = null;
		destroyed = true;
	    }

	    if ((nst != null && serverThread != null) ||
		(nst == null && serverThread == null)) {
		return false;
	    } else {
		serverThread = nst;
		destroyed = (serverThread == null ? true : false);
		return true;
	    }
	}
    }

    public void run() {
	if (!setServerThread(this)) {
	    // someone beat us to setting the server thread!
	    return;
	}

	Socket			sd = null;
	NdmpDebug		trace = null;

	try {
	    ss = new ServerSocket(NDMP);
	    // A null directory makes this trace choose no new log file, so it writes to whatever
	    // shared file another NdmpDebug has opened.
	    trace = new NdmpDebug(null, 0);
	} catch (Exception e) {
	    // got an exception. Exit!
	    ONTAP.syslog(4, "Error initializing ndmpd server");
	    e.printStackTrace(System.out);
	    setServerThread(null);
	    return;
	}

	try {
	    for (;;) {
		try {
		    // Throwing here sends a stopped server into the catch below, which closes the socket
		    // and waits.
		    if (serverRunning == false) {
			throw new Exception();
		    }
		    sd = ss.accept();
		} catch (Exception e) {
		    // A failed accept while running and not destroyed is simply retried.
		    if (serverRunning == true && destroyed == false) {
			continue;
		    }

		    // Close the socket after we are destroyed.

		    try {
			ss.close();
		    } catch (Exception ei) {
		    }

		    ss = null;

		    if (destroyed == true) {
			break;
		    }

		    // Wait for an event to restart the server!

		    try {
			// An interrupt throws out of this sleep loop, after which destroyed is checked and the
			// socket reopened. If the server is still not running, the next pass throws again and
			// comes back here.
			while (serverRunning == false && destroyed == false) {
			    sleep(123000000L);
			}
		    } catch (Exception ei) {
		    }

		    if (destroyed == true) {
			break;
		    }

		    // Restart the server insert it in wait mode!

		    try {
			ss = new ServerSocket(NDMP);
		    } catch (Exception ei) {
			// Failed to restart! log failure and stop!
			ONTAP.syslog(4, "Error initializing " +
			    "ndmpd server");
			break;
		    }

		    continue;
		}

		// serverRunning may have turned false while accept blocked; such a client gets a Connect
		// Refused notify with the current version before its socket is closed.
		if (serverRunning == false) {
		    // respond with a Connect Refused Message and close!

		    NdmpdOutput out = null;
		    NdmpdMessage msg = null;
		    NdmpDebug mytrace = null;

		    // Constructing this with a directory also rolls the shared log to today's file and
		    // deletes old ones.
		    mytrace = new NdmpDebug("/etc/log/", 0);
		    out = new NdmpdOutput(mytrace, sd.getOutputStream());
		    // 2: connection refused
		    msg = new NdmpdMessageNotifyConnectedRequest(out,
			NdmpCons.NDMP_REFUSED,
			version, "Connection refused");

		    try {
			msg.execute();
			msg.writeLog(trace);
		    } catch (IOException e) {
			trace.println(e, "IO Exception: ");
		    } finally {
			try {
			    sd.close();
			} catch (IOException ex) {
			    trace.println(ex, "IO Exception: ");
			}
		    }

		    continue;
		}

		int newSessionId = newSessionid();

		if (newSessionId == -1) {
		    // No free session number: the connection is
		    // not served.
		    trace.println("All session numbers used up!");
		    continue;
		} else {
		    // Each session gets a group named Ndmpd plus its id, which hkill stops as a whole.
		    ThreadGroup ndmpSession =
			new ThreadGroup("Ndmpd" + newSessionId);

		    // Let daemons die with user thread so we dont leave
		    // any stray threads!
		    ndmpSession.setDaemon(true);

		    // Set up the logging file for this session
		    NdmpDebug log =
			new NdmpDebug("/etc/log/", newSessionId);

		    // Create server session to handle this connection
		    Ndmpd session = new Ndmpd(ndmpSession, log,
			newSessionId, sd, version);

		    // Add new session to sessionid table for probing...
		    sessionList.put(new Integer(newSessionId), session);
		    if (sessionList.size() > 10) {
			// Warn when more than 10 sessions are active.
			log.println("Warning: more than 10 sessions " +
			    "active");
		    }
		    // Refresh the registry entries of all sessions.
		    updateSessionRegistryEntries();
		}
		sd = null;
	    }
	} catch (Exception e) {
	    // got an exception. Exit!
	    trace.println("Fatal NdmpServer Exception received");
	    trace.println(e, "Exception");
	} catch (OutOfMemoryError em) {
	    trace.println("Ndmpd server out of memory");
	    trace.println(em, "OutOfMemoryError");
	} catch (ThreadDeath td) {
	    trace.println(30, "Received ThreadDeath in " +
		"NDMP Server");
	} catch (Error e) {
	    trace.println("Fatal NdmpServer Error received");
	    trace.println(e, "Error");
	} finally {
	    // However the loop ends, the socket is closed and destroyed is set before the registration
	    // is cleared, so a later NdmpServer can register.
	    if (ss != null) {
		try {
		    ss.close();
		} catch (IOException ex) {
		}
	    }
	    destroyed = true;
	    setServerThread(null);
	}
	return;
    }

    /**
     * The constructor starts the thread at once, so run may begin before the caller holds the
     * reference.
     */
    NdmpServer() {
	super("ndmpdserver");
	this.start();
    }
}
