/*
 * Holds the data side of one NDMP session: authentication, the state machine and halt reason, the
 * data connection address and socket, and the loaded Dumplet that performs backup or recover.
 * Dumplets are driven only through reflection by method name (init, backup, recover_wrapper, abort
 * and progress queries) via callMethod, which returns null when a method cannot be found or its
 * call throws. The progress getters therefore report 0 when no dumplet is loaded or a call fails.
 * Dumplet classes are found by walking the tree under /etc/java/ndmpd/, and loaded classes are
 * cached in a table shared by all instances.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import netapp.io.waflFile;
import netapp.util.SimpleLoader;

class NdmpdData
{
    /**
     * Static, so classes loaded by loadDumplet are reused by every NdmpdData, including
     * replacements made mid-session; keyed by the dumplet file name.
     */
    private static Hashtable ccache = new Hashtable();
    private boolean          authenticated;
    private byte[]           challenge;
    /**
     * The class loader of NdmpdData itself, used by loadDumplet for names not found in ccache.
     */
    private ClassLoader      loader = getClass().getClassLoader();
    private Hashtable        dumplets;
    /**
     * The active dumplet or null; reflective calls on it go through callMethod, which returns null
     * at once for a null target.
     */
    private Object           dumplet;
    /**
     * Set to the properties passed to startBackupDumplet or startRecoverDumplet and cleared by
     * unloadDumplet.
     */
    private Properties       env;
    private NdmpdDataSocketAcceptor sockaccept;
    private Socket           socket;
    private short            version;
    private NdmpdServerIf    ndmpdServerIf;

    // Data variables
    private int              operation;         // Current data operation
    private int              state;             // Data state
    private int              haltReason;        // Data halt reason
    private int              dataConnectionType; // Data connection type
    // TCP
    private int              tcpIpAddr;         // TCP IP address
    private short            tcpPort;   // TCP port
    // FC
    private int              fcLoopId;
    // IPC
    private byte[]           ipcCommData;       // IPC communication data
    // Recover variables
    private long             readOffset;
    private long             readLen;
    // Client info
    private InetAddress      clientAddr;

    // Set the NDMP version.
    void setVersion(short ver)
    {
        version = ver;
    }

    // Clean up
    protected synchronized void cleanup(boolean tellpeer)
    {
        // Only a tellpeer cleanup stops the running dumplet and closes the data socket, ignoring
        // any close error; the socket acceptor is released in both cases through
        // setSocketAcceptor.
        if (tellpeer)
        {
            abortDumplet();
            try
            {
                socket.close();
            }
            catch (Exception e)
            { }
        }
        setSocketAcceptor(null);
    }

    // Probe NdmpdData
    // States: 0 idle, 1 active, 2 halted, 3 listen, 4 connected
    // Operations: 1 backup, 2 recover
    protected void probe(boolean nvram)
    {
        if (!nvram)
        {
            // Version 1 has no listen or connected states, so its listing names only idle and
            // active and prints any other value as Halted.
            if (version > 1)
            {
                System.out.println("  data state:     " + (state == NdmpCons.NDMP_DATA_STATE_IDLE ? "Idle" :
                                                            state == NdmpCons.NDMP_DATA_STATE_LISTEN ? "Listen" :
                                                            state == NdmpCons.NDMP_DATA_STATE_CONNECTED ? "Connected" :
                                                            state == NdmpCons.NDMP_DATA_STATE_ACTIVE ? "Active" : "Halted"));
            }
            else
            {
                System.out.println("  data state:     " + (state == NdmpCons.NDMP_DATA_STATE_IDLE ? "Idle" :
                                                            state == NdmpCons.NDMP_DATA_STATE_ACTIVE ? "Active" : "Halted"));
            }
            System.out.println("  data operation: " + (operation == NdmpCons.NDMP_DATA_OP_BACKUP ? "Backup" :
                                                       operation == NdmpCons.NDMP_DATA_OP_RESTORE ? "Restore" :
                                                       "None"));
        }
        else
        {
            System.out.println("  data.operation:         " + (operation == NdmpCons.NDMP_DATA_OP_BACKUP ? "Backup" :
                                                               operation == NdmpCons.NDMP_DATA_OP_RESTORE ? "Restore" :
                                                               "None"));
            System.out.println("  data.state:             " + (state == NdmpCons.NDMP_DATA_STATE_IDLE ? "Idle" :
                                                               state == NdmpCons.NDMP_DATA_STATE_LISTEN ? "Listen" :
                                                               state == NdmpCons.NDMP_DATA_STATE_CONNECTED ? "Connected" :
                                                               state == NdmpCons.NDMP_DATA_STATE_ACTIVE ? "Active" : "Halted"));
            // Any halt reason not matched above prints as Connect Error.
            System.out.println("  data.haltReason:        " + (haltReason == NdmpCons.NDMP_DATA_HALT_NA ? "N/A" :
                                                               haltReason == NdmpCons.NDMP_DATA_HALT_SUCCESSFUL ? "Finished" :
                                                               haltReason == NdmpCons.NDMP_DATA_HALT_ABORTED ? "Aborted" :
                                                               haltReason == NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR ?
                                                               "Internal Error" : "Connect Error"));
            // Address types: 1 TCP, 2 FC, 3 IPC
            System.out.println(
              "  data.connect.addr_type: " + (dataConnectionType == NdmpCons.NDMP_ADDR_TCP ? "TCP" :
                                              dataConnectionType == NdmpCons.NDMP_ADDR_FC ? "FC" :
                                              dataConnectionType == NdmpCons.NDMP_ADDR_IPC ? "IPC" : "LOCAL"));
            // The packed address is split back into octets by shifting and masking each byte, so
            // 0xC0A8010A prints as 192.168.1.10.
            if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP)
            {
                System.out.println("  data.connect.addr:      " + 
                                   ((new Integer(tcpIpAddr >> 24)).
                                     shortValue() & 0x000000FF) + "." + 
                                   ((new Integer(tcpIpAddr >> 16)).
                                     shortValue() & 0x000000FF) + "." + 
                                   ((new Integer(tcpIpAddr >> 8)).
                                     shortValue() & 0x000000FF) + "." + 
                                   ((new Integer(tcpIpAddr)).shortValue() & 0x000000FF));
                System.out.println("  data.connect.port:      " + tcpPort);
            }
            System.out.println("  data.bytesProcessed:    " + getBytesProcessed());
        }
    }

    // Set the authenticated flag (true/false)
    protected void setAuthenticated(boolean a)
    {
        authenticated = a;
    }

    // Query the authenticated flag 
    protected boolean getAuthenticated()
    {
        return (authenticated);
    }

    // Set the challenge
    protected void setChallenge(byte[] c)
    {
        challenge = c;
    }

    // Get current challenge
    protected byte[] getChallenge()
    {
        return (challenge);
    }

    // Set the client address
    protected void setClientAddr(InetAddress ca)
    {
        clientAddr = ca;
    }

    // Get the client address
    protected InetAddress getClientAddr()
    {
        return (clientAddr);
    }

    // Get the current state
    protected int getState()
    {
        return (state);
    }

    // Get the current operation
    protected int getOperation()
    {
        return (operation);
    }

    // Get the halt reason
    protected int getHaltReason()
    {
        return (haltReason);
    }

    // Returns the environment of the current backup or recover session
    protected Properties getEnv()
    {
        return (env);
    }

    // Get the number of bytes processed from dumplet
    protected long getBytesProcessed()
    {
        // The progress getters share one pattern: call the named no-argument method on the dumplet
        // and accept only a Long result; no dumplet, a missing method, a thrown exception or a
        // result of another type all give 0.
        Object[] arguments = new Object[0];
        // Find out how much data has been processed and return that amount
        if (dumplet != null)
        {
            Object ret = callMethod(dumplet, "bytesProcessed", arguments, null);

            if ((ret instanceof Long))
            {
                return (((Long)ret).longValue());
            }
        }
        return (0L);
    }

    // Get the number of bytes remain from dumplet
    protected long getBytesRemain()
    {
        Object[] arguments = new Object[0];

        // Ask the dumplet how much data is left to record
        if (dumplet != null)
        {
            Object ret = callMethod(dumplet, "bytesRemain", arguments, null);

            if ((ret instanceof Long))
            {
                return (((Long)ret).longValue());
            }
        }
        return (0L);
    }

    // Get the number of time remain from dumplet
    protected long getTimeRemain()
    {
        Object[] arguments = new Object[0];

        // Ask the dumplet how much time is left in the processing operation
        if (dumplet != null)
        {
            Object ret = callMethod(dumplet, "timeRemain", arguments, null);

            if ((ret instanceof Long))
            {
                return (((Long)ret).longValue());
            }
        }
        return (0L);
    }

    // Get the data connection type.
    protected int getDataConnectionType()
    {
        return (dataConnectionType);
    }

    // Get the TCP/IP address.
    protected int getTcpIpAddr()
    {
        return (tcpIpAddr);
    }

    // Get the TCP/IP port.
    protected short getTcpPort()
    {
        return (tcpPort);
    }

    // Get the FC loop ID.
    protected int getFcLoopId()
    {
        return (fcLoopId);
    }

    // Get the IPC communication data.
    protected byte[] getIpcCommData()
    {
        return (ipcCommData);
    }

    // Get the read offset.
    protected long getReadOffset()
    {
        return (readOffset);
    }

    // Get the read length.
    protected long getReadLen()
    {
        return (readLen);
    }

    // Tries to set and returns false if state is unchanged.
    // States: 0 idle, 1 active, 2 halted, 3 listen, 4 connected
    protected synchronized boolean setState(int s)
    {
        // Applies the version's transition table: a request is taken only if it is an allowed next
        // state, otherwise state stays as it is. The result is true only when state changed, so
        // asking for the current state or a forbidden one gives false; for example, version 3 in
        // listen asked for active stays in listen and returns false. An unknown version matches no
        // case and never changes state.
        int initial = state;

        switch (version)
        {
        case 1:
            // Version 1 cycles idle, active, HALTED_v1, idle, using its own halted constant.
            if (state == NdmpCons.NDMP_DATA_STATE_IDLE)
            {
                state = s == NdmpCons.NDMP_DATA_STATE_ACTIVE ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_ACTIVE)
            {
                state = s == NdmpCons.NDMP_DATA_STATE_HALTED_v1 ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_HALTED_v1)
            {
                state = s == NdmpCons.NDMP_DATA_STATE_IDLE ? s : state;
            }
            break;

        case 2:
            // Within each branch the paired assignments never conflict, since each replaces state
            // only when s equals its own target; for idle with s active, the second line leaves
            // active in place.
            if (state == NdmpCons.NDMP_DATA_STATE_IDLE)
            {
                // Active and Listen are allowed
                state = s == NdmpCons.NDMP_DATA_STATE_ACTIVE ? s : state;
                state = s == NdmpCons.NDMP_DATA_STATE_LISTEN ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_LISTEN)
            {
                // Connected is allowed
                state = s == NdmpCons.NDMP_DATA_STATE_CONNECTED ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_CONNECTED)
            {
                // Active is allowed
                state = s == NdmpCons.NDMP_DATA_STATE_ACTIVE ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_ACTIVE)
            {
                // Halted is allowed
                state = s == NdmpCons.NDMP_DATA_STATE_HALTED ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_HALTED)
            {
                // Idle is allowed
                state = s == NdmpCons.NDMP_DATA_STATE_IDLE ? s : state;
            }
            break;

        case 3:
            // Version 3 cannot go straight from idle to active; it must pass through listen or
            // connected, and listen or connected may also halt directly.
            if (state == NdmpCons.NDMP_DATA_STATE_IDLE)
            {
                // Listen and Connected are allowed
                state = s == NdmpCons.NDMP_DATA_STATE_LISTEN ? s : state;
                state = s == NdmpCons.NDMP_DATA_STATE_CONNECTED ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_LISTEN)
            {
                // Connected and Halted are allowed
                state = s == NdmpCons.NDMP_DATA_STATE_CONNECTED ? s : state;
                state = s == NdmpCons.NDMP_DATA_STATE_HALTED ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_CONNECTED)
            {
                // Active and Halted are allowed
                state = s == NdmpCons.NDMP_DATA_STATE_ACTIVE ? s : state;
                state = s == NdmpCons.NDMP_DATA_STATE_HALTED ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_ACTIVE)
            {
                // Halted is allowed
                state = s == NdmpCons.NDMP_DATA_STATE_HALTED ? s : state;
            }
            else if (state == NdmpCons.NDMP_DATA_STATE_HALTED)
            {
                // Idle is allowed
                state = s == NdmpCons.NDMP_DATA_STATE_IDLE ? s : state;
            }
            break;
        }
        // Return status 
        return (initial != state);
    }

    // Set the halt reason, only if none has been set yet
    protected void setHaltReason(int n)
    {
        // The first reason recorded after construction wins and later calls are ignored, since
        // nothing in this class sets haltReason back to NA.
        if (haltReason == NdmpCons.NDMP_DATA_HALT_NA)
        {
            haltReason = n;
        }
    }

    // Set the current operation
    protected void setOperation(int op)
    {
        operation = op;
    }

    // Set the data connection type.
    protected void setDataConnectionType(int dct)
    {
        dataConnectionType = dct;
    }

    // Set the TCP/IP address.
    protected void setTcpIpAddr(InetAddress ip)
    {
        byte[] addr = ip.getAddress();
        if (addr != null)
        {
            tcpIpAddr = 0;
            tcpIpAddr |= (addr[0] << 24) & 0xFF000000;
            tcpIpAddr |= (addr[1] << 16) & 0x00FF0000;
            tcpIpAddr |= (addr[2] << 8) & 0x0000FF00;
            tcpIpAddr |= addr[3] & 0x000000FF;
        }
    }

    // Set the TCP/IP port.
    protected void setTcpPort(short port)
    {
        tcpPort = port;
    }

    // Set the TCP/IP port.
    protected void setTcpPort(int port)
    {
        // shortValue keeps the low 16 bits, so ports above 32767 are stored as negative shorts;
        // 40000 becomes -25536.
        tcpPort = (new Integer(port)).shortValue();
    }

    // Set the FC loop ID.
    protected void setFcLoopId(int n)
    {
        fcLoopId = n;
    }

    // Set the IPC communication data.
    protected void setIpcCommData(byte[] comm_data)
    {
        ipcCommData = comm_data;
    }

    protected Socket getSocket()
    {
        return (socket);
    }

    protected NdmpdDataSocketAcceptor getSocketAcceptor()
    {
        return (sockaccept);
    }

    protected void setSocket(Socket s)
    {
        // The previous socket is closed before being replaced, ignoring close errors, so this
        // setter never leaves an old socket open.
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            { }
        }
        socket = s;
    }

    protected void setSocketAcceptor(NdmpdDataSocketAcceptor s)
    {
        // Likewise the previous acceptor is cleaned up before the new one, or null, takes its
        // place.
        if (sockaccept != null)
        {
            sockaccept.cleanup();
        }
        sockaccept = s;
    }

    protected InputStream getDataInputStream()
    {
        // Returns null both when no socket is set and when the socket cannot supply a stream, so
        // callers must check for null.
        if (socket != null)
        {
            try
            {
                return (socket.getInputStream());
            }
            catch (IOException e)
            {
                return (null);
            }
        }
        return (null);
    }

    protected OutputStream getDataOutputStream()
    {
        // Same null rules as getDataInputStream.
        if (socket != null)
        {
            try
            {
                return (socket.getOutputStream());
            }
            catch (IOException e)
            {
                return (null);
            }
        }
        return (null);
    }

    // Invokes a method by name; returns null on any failure
    protected Object callMethod(Object obj, String methodName, 
                                Object[] arguments, String[] typeNames)
    {
        Class[] params;
        Method currMethod;

        // A null target gives null, which lets dumplet calls be made without checking dumplet
        // first.
        if (obj == null)
        {
            return (null);
        }
        // Parameter types come from typeNames when given, resolved through the target's class
        // loader, or else from each argument's runtime class. getMethod needs an exact match, so a
        // caller passing a subclass instance, such as a socket stream, must name the declared
        // type. Mismatched lengths or an unresolvable name give null.
        if (arguments != null)
        {
            if (typeNames == null)
            {
                params = new Class[arguments.length];
                for (int i = 0; i < arguments.length; i++)
                {
                    params[i] = arguments[i].getClass();
                }
            }
            else
            {
                if (arguments.length != typeNames.length)
                {
                    return (null);
                }
                else
                {
                    params = new Class[arguments.length];
                    for (int i = 0; i < arguments.length; i++)
                    {
                        try
                        {
                            params[i] = Class.forName(typeNames[i], false,
                              obj.getClass().getClassLoader());
                        }
                        catch (Exception e)
                        {
                            return (null);
                        }
                    }
                }
            }
        }
        else
        {
            // A null argument array looks up and invokes a method with no parameters.
            params = null;
        }
        try
        {
            // getMethod finds only public methods, inherited ones included.
            currMethod = obj.getClass().getMethod(methodName, params);
        }
        catch (Exception e)
        {
            return (null);
        }
        try
        {
            // An exception from the invoked method arrives wrapped by invoke and is also turned
            // into null, so callers cannot tell a failed call from a null return.
            return (currMethod.invoke(obj, arguments));
        }
        catch (Exception e1)
        {
            return (null);
        }
    }

    // Loads a dumplet
    protected Object loadDumplet(String dumpletFile)
      throws Exception
    {
        Class dumpletClass;
        Object o;
        Object[] arguments = new Object[1];

        arguments[0] = ndmpdServerIf;
        // The name dump is served by the built-in dump class instead of being loaded, and is
        // neither looked up in nor added to ccache.
        if (dumpletFile.equals("dump"))
        {
            // Provide in-line dump
            dumplet = new dump();
        }
        else
        {
            // A cached class skips loading, but each call still creates a fresh instance.
            dumpletClass = (Class)ccache.get(dumpletFile);
            if (dumpletClass == null)
            {
                dumpletClass = loader.loadClass(dumpletFile);
            }
            o = dumpletClass.newInstance();
            // Checked against the Dumplet type of this class's own loader; only classes that pass
            // are stored in ccache.
            if (!(o instanceof Dumplet))
            {
                throw new
                      ClassCastException("class " 
                                           + dumpletFile + " is not a Dumplet");
            }
            ccache.put(dumpletFile, dumpletClass);
            dumplet = o;
        }
        // init receives the server interface as its single argument, looked up by that object's
        // runtime class; its result and any failure are ignored and the dumplet, already stored in
        // the field, is returned either way.
        callMethod(dumplet, "init", arguments, null);
        return (dumplet);
    }

    // Find a dumplet class
    protected Object findDumplet(String className, ClassLoader loader)
      throws Exception
    {
        Class dumpletClass;
        Object o;

        if (className.equals("dump"))
        {
            // Provide in-line dump
            o = new dump();
        }
        else
        {
            // The check uses Dumplet as loaded by the same loader, because a class from another
            // loader is not an instance of this code's own Dumplet type; the class is instantiated
            // once for the check and again for the returned object.
            dumpletClass = loader.loadClass(className);
            // Check against the Dumplet class as seen by the same loader
            if (!loader.loadClass("netapp.daemons.ndmpd.Dumplet").
              isInstance(dumpletClass.newInstance()))
            {
                throw new
                      ClassCastException("class " + className + " is not a Dumplet");
            }
            o = dumpletClass.newInstance();
        }
        return (o);
    }

    // Return the dumplet
    protected Object getDumplet()
    {
        return (dumplet);
    }

    // Removes the current dumplet
    protected void unloadDumplet()
    {
        // Does not call abort; only the dumplet and environment references are dropped.
        dumplet = null;
        env = null;
    }

    // Aborts an already started dumplet
    protected void abortDumplet()
    {
        Object[] arguments = new Object[0];

        // Does nothing when no dumplet is loaded, since callMethod returns null for a null target.
        callMethod(dumplet, "abort", arguments, null);
    }

    // Executes a backup dumplet
    protected void startBackupDumplet(Properties dproperties, OutputStream os)
    {
        Object[] arguments = new Object[2];
        String[] typeNames = new String[2];

        // env is the caller's Properties object itself, so adding NDMP_VERSION changes it for the
        // caller too; operation is set to backup before the dumplet starts.
        env = dproperties;
        operation = NdmpCons.NDMP_DATA_OP_BACKUP;  // backup
        // stuff version onto environment
        env.put("NDMP_VERSION", (new Integer(version)).toString());
        arguments[0] = dproperties;
        // The first parameter type is the runtime class of the properties, while the stream is
        // named as OutputStream so any stream subclass still matches backup's declared signature.
        typeNames[0] = dproperties.getClass().getName();
        arguments[1] = os;
        typeNames[1] = "java.io.OutputStream";
        callMethod(dumplet, "backup", arguments, typeNames);
    }

    // Executes a recover dumplet
    protected void startRecoverDumplet(Properties dproperties, InputStream is, 
                                       NdmpdFileInfo[] fInfo)
    {
        Object[] arguments = new Object[5];
        String[] typeNames = new String[5];
        String[][] filenames;
        long[][] numbers;

        env = dproperties;
        operation = NdmpCons.NDMP_DATA_OP_RESTORE;  // recover
        // stuff version onto environment
        env.put("NDMP_VERSION", (new Integer(version)).toString());
        arguments[0] = dproperties;
        typeNames[0] = arguments[0].getClass().getName();
        arguments[1] = is;
        typeNames[1] = "java.io.InputStream";
        // File details are flattened into parallel arrays: row i of filenames holds the original
        // name, destination path, new name and other name, and row i of numbers holds node and
        // fhInfo; two entries give a 2-by-4 String array and a 2-by-2 long array.
        filenames = new String[fInfo.length][4];
        numbers = new long[fInfo.length][2];
        for (int i = 0; i < fInfo.length; i++)
        {
            filenames[i][0] = fInfo[i].originalFilename;
            filenames[i][1] = fInfo[i].destinationPath;
            filenames[i][2] = fInfo[i].newFilename;
            filenames[i][3] = fInfo[i].otherFilename;
            numbers[i][0] = fInfo[i].node;
            numbers[i][1] = fInfo[i].fhInfo;
        }
        // The count is boxed as Integer, so recover_wrapper must declare an Integer parameter, not
        // int; the array type names come from getClass and resolve through Class.forName.
        arguments[2] = new Integer(fInfo.length);
        typeNames[2] = arguments[2].getClass().getName();
        arguments[3] = filenames;
        typeNames[3] = arguments[3].getClass().getName();
        arguments[4] = numbers;
        typeNames[4] = arguments[4].getClass().getName();
        // As with backup, the result and any failure are discarded.
        callMethod(dumplet, "recover_wrapper", arguments, typeNames);
    }

    protected Hashtable findAllDumplets()
    {
        String currFullPath;
        String currObjName;
        // The root directory is used by the loader, as the first directory to scan and to turn
        // paths into class names, so all these uses of the path must match.
        SimpleLoader finder = new SimpleLoader("/etc/java/ndmpd/");
        Vector dirsToCheck = new Vector();
        Hashtable alldumplets = new Hashtable();
        waflFile currFilenp;
        String[] filenames;
        Object currObj;

        // Put the root dumplet dir into the vector.
        dirsToCheck.addElement("/etc/java/ndmpd/");
        // The built-in dump is added first; if even that fails the whole search returns null
        // instead of a table.
        try
        {
            // first search for the internal class, as we never load it from disk
            currObj = findDumplet("dump", finder);
            alldumplets.put("dump", currObj);
        }
        catch (Exception ignore)
        {
            return (null);
        }
        // dirsToCheck acts as a queue: the first entry is removed and subdirectories found are
        // appended, giving a breadth-first walk; entries that are not directories are skipped.
        while (!dirsToCheck.isEmpty())
        {
            // process all the files
            currFullPath = (String)dirsToCheck.firstElement();
            dirsToCheck.removeElement(currFullPath);
            currFilenp = new waflFile(currFullPath, false);
            if (!currFilenp.isDirectory())
            {
                // Skip anything that is not a directory
                continue;
            }
            // We have a directory, get all its files and directories.
            filenames = currFilenp.list();
            for (int i = 0; i < filenames.length; i++)
            {
                currObjName = currFullPath + filenames[i];
                currFilenp = new waflFile(currObjName, false);
                // Subdirectories get a trailing slash so names can be appended directly;
                // symbolic-link files are never loaded.
                if (currFilenp.isDirectory())
                {
                    // It's a directory, so we add it to the dirs. 
                    // remember to add the / at the end.
                    dirsToCheck.addElement(currObjName + "/");
                }
                else if (currFilenp.isFile() && !currFilenp.isSymlink() && 
                  filenames[i].endsWith(".class"))
                {
                    // It's a file,and ends with .class so we check the class for superclass status
                    // remove the last 6 characters.
                    filenames[i] = filenames[i].substring(0, 
                                                          filenames[i].length() - 6);
                    // For /etc/java/ndmpd/com/x/Foo.class the loader is asked for com/x/Foo and
                    // the table key becomes com.x.Foo. Files that fail to load or are not
                    // dumplets, including any LinkageError from a bad class file, are skipped.
                    try
                    {
                        currObj = findDumplet(currFullPath.substring("/etc/java/ndmpd/".length()) +
                                                filenames[i], finder);
                        alldumplets.put(currFullPath.substring("/etc/java/ndmpd/".length()).
                                          replace('/', '.') + filenames[i], currObj);
                    }
                    catch (Exception ignore)
                    { }
                    catch (LinkageError ignore)
                    { }
                }
            }
        }
        // Keys are dotted class names, each mapped to one instance of that dumplet.
        return (alldumplets);
    }

    // Constructor for NdmpdData
    protected NdmpdData(NdmpdServerIf ndmpdServerIf, short version)
    {
        // Reference to ndmpdServerIf
        this.ndmpdServerIf = ndmpdServerIf;
        // A new object starts idle with no operation, no halt reason, no dumplet and not
        // authenticated.
        this.version = version;
        authenticated = false;
        challenge = null;
        state = NdmpCons.NDMP_DATA_STATE_IDLE;       // idle
        haltReason = NdmpCons.NDMP_DATA_HALT_NA;  // not applicable
        dumplet = null;
        operation = NdmpCons.NDMP_DATA_OP_NOACTION;   // no action
    }
}
