package Snmp;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import netapp.servlets.admin.Api;

/**
 * This class does most of the work and is the main interface
 * to the package.  It holds the instances of the module data
 * and session data.
 */
public class SnmpAPI extends Thread implements SnmpClient
{
    /**
     * Used only to give each API thread a distinct name.
     */
    private static int apicount = 0;

     static int   SNMP_MAX_LEN  = 484;

     static int   SNMP_VERSION_1   = 0;

    /***********************
     ***********************
     ** 		CONSTANTS
     ***********************
     ***********************/

    //
    // Used for checking which type we've just encountered ...
    //

    public static final byte GET_REQ_MSG = (byte)(0xA0);
    public static final byte GETNEXT_REQ_MSG = (byte)(0xA1);
    public static final byte GET_RSP_MSG = (byte)(0xA2);
    public static final byte SET_REQ_MSG = (byte)(0xA3);
    public static final byte TRP_REQ_MSG = (byte)(0xA4);

    static final byte SNMP_ERR_NOERROR = (byte)(0x00);
    static final byte SNMP_ERR_TOOBIG = (byte)(0x01);
    static final byte SNMP_ERR_NOSUCHNAME = (byte)(0x02);
    static final byte SNMP_ERR_BADVALUE = (byte)(0x03);
    static final byte SNMP_ERR_READONLY = (byte)(0x04);
    static final byte SNMP_ERR_GENERR = (byte)(0x05);

    //
    // define's for trap types
    //
    static final byte SNMP_TRAP_COLDSTART = (byte)(0x00);
    static final byte SNMP_TRAP_WARMSTART = (byte)(0x01);
    static final byte SNMP_TRAP_LINKDOWN = (byte)(0x02);
    static final byte SNMP_TRAP_LINKUP = (byte)(0x03);
    static final byte SNMP_TRAP_AUTHFAIL = (byte)(0x04);
    static final byte SNMP_TRAP_EGPNEIGHBORLOSS = (byte)(0x05);
    static final byte SNMP_TRAP_ENTERPRISESPECIFIC = (byte)(0x06);

    //
    // Types we may encounter when decoding and encoding
    //
    public static final byte INTEGER = ASNTypes.ASN_INTEGER;
    public static final byte STRING = ASNTypes.ASN_OCTET_STR;
    public static final byte OBJID = ASNTypes.ASN_OBJECT_ID;
    public static final byte NULLOBJ = ASNTypes.ASN_NULL;

    public static final byte IPADDRESS = (ASNTypes.ASN_APPLICATION | (byte)0);
    public static final byte COUNTER = (ASNTypes.ASN_APPLICATION | (byte)1);
    public static final byte GAUGE = (ASNTypes.ASN_APPLICATION | (byte)2);
    public static final byte TIMETICKS = (ASNTypes.ASN_APPLICATION | (byte)3);
    public static final byte OPAQUE = (ASNTypes.ASN_APPLICATION | (byte)4);

    //
    // Defaults for Session Data
    //
     static int SNMP_DEFAULT_COMMUNITY_LEN = 0;

     static int SNMP_DEFAULT_RETRIES = -1;
     static int SNMP_DEFAULT_TIMEOUT = -1;
     static int SNMP_DEFAULT_REMPORT = 0;
     static int SNMP_DEFAULT_REQID   = 0;
     static int SNMP_DEFAULT_ERRSTAT = -1;
     static int SNMP_DEFAULT_ERRINDEX = -1;
     static int SNMP_DEFAULT_ADDRESS = 0;

     static String SNMP_DEFAULT_PEERNAME = null;

     static int SNMP_DEFAULT_ENTERPRISE_LENGTH = 0;
     static int SNMP_DEFAULT_TIME  = 0;

     static int SID_MAX_LEN = 64;
    //
    // Access levels
    static int MAX_NAME_LEN = 64;
    /**
     * Access-level codes; NOACCESS is zero.
     */
    final static int RONLY = 0xAAAA;
    final static int WONLY = 0xAAAB;
    final static int RWRITE= 0xAABA;
    final static int NOACCESS = 0x0000;

    /**
     * Prefix for OIDs under the standard MIB-2 subtree.
     */
    public static String Standard_Prefix = ".1.3.6.1.2.1.";

    /***************************************************************
     ***************************************************************
     ** 		INSTANCE VARIABLES
     ***************************************************************
     ***************************************************************/
    public Vector sessionList = new Vector();   // of SnmpSession’s
    public Vector modules = new Vector(); // of MibModule’s
    public boolean DEBUG = false;
    public SnmpClient client = null;
    int ReqID = 0;
    int MONITOR_SLEEP = 500;
    public int SNMP_PORT = 161;

    public int SNMP_TRAP_PORT = 162;

    public void run(){
        if(Api.debug)System.err.println("SnmpAPI.run starts, thread="+Thread.currentThread().toString());
        // The request id starts from a random value with the top two bits cleared, which keeps it
        // non-negative.
        ReqID = new Random().nextInt();
        ReqID &= ~0xC0000000;
        // This branch cannot run after the mask, because bit 31 is already clear.
        if (ReqID < 0)
            ReqID = -ReqID;

        // When no client is set, this object handles callbacks itself; SnmpGet waits for this
        // assignment before going on.
        if (client == null)
            client = this;

        // Polls every session every MONITOR_SLEEP milliseconds and stops once the session list is
        // empty, so sessions must be added before or soon after start().
        while (true) {
            if (sessionList.size() <= 0) {
                if(Api.debug)System.err.println("SnmpAPI.run, no more entries in sessionList, aborting.");
                break;
            }

            // The Vector is enumerated without a lock, so adding or removing sessions from another
            // thread during this pass is not coordinated.
            for (Enumeration e = sessionList.elements(); e.hasMoreElements(); ) {
                SnmpSession s = (SnmpSession)e.nextElement();
                if(Api.debug)System.err.println("SnmpAPI.run calling monitorRequests");
                s.monitorRequests();
            }
            if(Api.debug)System.err.println("SnmpAPI.run sleeping for "+MONITOR_SLEEP);
            try {
                sleep(MONITOR_SLEEP);
            }
            catch (InterruptedException e){}
        }
        if(Api.debug)System.err.println("SnmpAPI.run ends, thread="+Thread.currentThread().toString());        
    }

    /*
      checkResponses

      Returns a vector of sessions that have pending
      responses, or null if there are none.
     */
    public Vector checkResponses()
    {
        // Stays null rather than an empty Vector when no session has responses.
        Vector vs =null;
        for (Enumeration e = sessionList.elements(); e.hasMoreElements(); ) {
            SnmpSession s = (SnmpSession)e.nextElement();
            if (s.checkResponses().length > 0) {
                if (vs == null)
                    vs = new Vector();
                vs.addElement(s);
            }
        }
        return(vs);
    }

    /*
     * Checks and returns a vector which contains
     * a list of SnmpSessions with pending timeouts,
     * or null if there are none.
     */  public Vector checkTimeouts()
    {
        // Likewise stays null when no session has pending timeouts.
        Vector vs=null;
        for (Enumeration e = sessionList.elements(); e.hasMoreElements(); ) {
            SnmpSession s = (SnmpSession)e.nextElement();
            if (s.timeouts.size() > 0) {
                if (vs == null)
                    vs = new Vector();
                vs.addElement(s);
            }
        }
        return(vs);
    }



    /*
      Needs to be overridden by applications to check a
      community prior to accepting a request
    */  public boolean authenticate(SnmpPDU pdu, String community)
    {
        // Default check: the community must match the PDU's exactly; a null community argument
        // throws.
        return(community.equals(pdu.community));
    }

    /*
      By default, does nothing, no error occurred. Should be overridden
      by applications.
      */
    public boolean callback(SnmpSession session, SnmpPDU pdu, int reason)
    {
        // Returning false is the default result for every PDU.
        return(false);
    }

    /*
      This should be overloaded by an application to print
      debugging information in a garbage collected application
      that's using a GUI.
      */  public void debugPrint(String msg)
        {
            System.out.println(msg);
        }


    public SnmpAPI () {
        // apicount is incremented without synchronization.
        super ("SnmpAPI-"+apicount++);
    }
}
