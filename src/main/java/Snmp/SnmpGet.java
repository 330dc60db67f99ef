package Snmp;

/**
 * This class implements a common Unix and Win 32 snmpget command
 */
public class SnmpGet
{
    public static void main(String argv[])
    {
        int remArglen = 2;
        //
        // Instantiate the command line data
        //
        String usage = "snmpget [-d] [-c community] [-m MIB_file] " +
                "[-m2 Second_MIB_file] [-p port] [-t timeout] [-r retries] " +
                "host OID [OID] ...";

        String[] name = {"-d", "-c", "-m", "-m2","-p", "-r", "-t"};
        // Defaults that line up index for index with name; a flag given without a value presumably
        // becomes "Set", which enables debug output.
        String[] d =   { "None", null, null,   null, null, null, null };

        //
        // Parse the command line
        //
        ParseOptions po = new ParseOptions(argv, name, d, usage);

        //
        // Was the minimum number of parameters passed? (host name and one OID)
        //
        if( po.remArgs.length < remArglen)
            po.usage_error();

        //
        // Start the engine
        //
        SnmpAPI api = new SnmpAPI();
        // The engine thread must be started before client is set, and the loop below waits until
        // that happens.
        api.start();
        //
        // Wait until we know what 'client' is
        //
        while(api.client == null)
        {
            try{
                Thread.sleep(10);
            } catch (Exception e){}
        }

        //
        // Are we debugging?
        if(d[0].equals("Set"))
            api.DEBUG = true;

        //
        // Create the SnmpSession instance -- this is the 'data' for the
        // transaction with the remote host.  Note the call below is
        // not unlike the call made to socket() to create a network socket.
        //
        SnmpSession ss = new SnmpSession(api);

        //
        // Copy the host passed on the command line to the instance of the session
        //
        ss.peername = po.remArgs[0];

        //
        // Populate the session with any options found on the command line
        //
        if(d[1]!=null)
            ss.community = d[1];  // -c

        try {
            // A bad number prints a warning and skips that option and any options after it.
            if(d[4]!= null) ss.remote_port = Integer.parseInt(d[4]); // p
            if(d[5]!= null) ss.retries = Integer.parseInt(d[5]); //r
            if(d[6]!= null) ss.timeout = Integer.parseInt(d[6]); // t
        } catch (NumberFormatException e) {System.err.println("Invalid Integer Arg"); }

        SnmpPDU pdu = new SnmpPDU(api);

        //
        // This is a GET request
        //
        pdu.command = SnmpAPI.GET_REQ_MSG;

        SnmpOID oid;
        for(int i=1; i<po.remArgs.length; i++)
        {

            oid = new SnmpOID(po.remArgs[i], api);
            // An OID that cannot be parsed is reported and left out, so the request can end up
            // with fewer bindings.
            if( oid.toValue() == null)
                System.err.println("Invalid OID argument: " + po.remArgs[i]);
            else
                pdu.addNull(oid);
        }

        //
        // Send the PDU and wait for the response
        //
        try
        {
            ss.open();
            pdu = ss.syncSend(pdu);
        }
        catch(SnmpException e)
        {
            System.err.println("Sending PDU: " + e.getMessage());
            System.exit(1);
        }
        // A null reply from syncSend means the request timed out.
        if(pdu==null)
        {
            System.out.println("Request timed out to: " + po.remArgs[0]);
            System.exit(1);
        }
        //
        // Process the response ...
        //
        if(api.DEBUG)
        {
            System.out.println("Response received from " +
                    pdu.address + ", community: " +
                    pdu.community );
        }
        if( pdu.errstat != api.SNMP_ERR_NOERROR )
            System.out.println("Error Indication in response: " +
                    SnmpException.exceptionString((byte)pdu.errstat) + "\nErrindex: " +
                    pdu.errindex);
        //
        // Print out the received binds
        //
        System.out.println(pdu.printVarBinds());

        //
        // Close the session
        //
        ss.close();
        System.exit(0);
    }
}
