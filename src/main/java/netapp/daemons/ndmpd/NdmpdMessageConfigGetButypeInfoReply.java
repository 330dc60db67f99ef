/*
 * Lists every available backup type with its environment defaults and attribute flags. execute
 * asks the session data for all dumplets and writes their count. For each name it then writes the
 * name, the environment pairs from getBackupAttrs("environment") and the flags from
 * getBackupAttrs("attributev3"). A failure for one dumplet writes zeros in place of its missing
 * parts and notes the failure in errstring and the exceptions table, and the loop goes on. The
 * top-level error code therefore stays no-error, and writeLog later reports the collected
 * failures.
 */
package netapp.daemons.ndmpd;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

class NdmpdMessageConfigGetButypeInfoReply extends NdmpdMessage
{
    private int errcode;
    private Hashtable exceptions;
    private NdmpdData ndmpdData;
    private String errstring;

    /**************************************************************************
     *
     *
     * protected void readBody()
     */
    protected void readBody()
	throws java.io.IOException
    {
    }

    /**************************************************************************
     *
     *
     * protected void execute()
     */
    protected void execute()
	throws java.io.IOException
    {
	Hashtable dumplets;
	Enumeration keys = null;
	Object object, args1[] = new Object[1], args2[] = new Object[1];
	int available = 0;
	String keyname;

	errcode = NdmpCons.NDMP_NO_ERR;
	errstring = null;

	//
	// Clear the exceptions table.
	//
	exceptions = new Hashtable();

	dumplets = ndmpdData.findAllDumplets();
	if (dumplets != null)
	{
	    // When no dumplets are found, available stays 0, so the loop below never touches the null
	    // keys.
	    available = dumplets.size();
	    keys = dumplets.keys();
	}

	args1[0] = "environment";
	args2[0] = "attributev3";

	//
	// Write out the header and success.
	//
	synchronized (output)
	{
	    output.markStartRec ();
	    writeHeader();
	    output.putLong(errcode);
	    output.putLong(available);

	    for (int i = 0; i < available; i++)
	    {
		keyname = (String)keys.nextElement();
		object = dumplets.get(keyname);

		output.putString(keyname);

		//
		// Get the dumplet environment variable list.
		//
		try
		{
		    Properties prop = (Properties)ndmpdData.callMethod(object, 
			"getBackupAttrs", args1, null);

		    Enumeration enumeration;
		    if (prop != null)
		    {
			// The pair count comes before the pairs; for example two properties write 2, then
			// name1, value1, name2, value2.
			output.putLong(prop.size());
			enumeration = prop.propertyNames();
		    }
		    else
		    {
			output.putLong(0);
			enumeration = null;
		    }

		    if (enumeration != null)
		    {
			while (enumeration.hasMoreElements())
			{
			    String nextKey = (String)enumeration.nextElement();

			    output.putString(nextKey);
			    output.putString(prop.getProperty(nextKey));
			}

		    }
		}
		catch (Exception exception)
		{
		    // The name is already on the wire, so a zero count keeps this entry's layout complete
		    // for the reader.
		    output.putLong(0);
		    errstring = (errstring == null ? "" : errstring) +
			"unable to load ENVIRONMENT for " + keyname + "\n";
		    // Using the exception as both key and value makes the table act as a set for writeLog.
		    exceptions.put(exception, exception);
		}

		//
		// Get the dumplet Attributes.
		//
		try
		{
		    Integer attrs = (Integer)ndmpdData.callMethod(object, 
			"getBackupAttrs", args2, null);

		    if (attrs == null)
		    {
			output.putLong(0);
		    }
		    else
		    {
			output.putLong(attrs);
		    }
		}
		catch (Exception exception)
		{
		    // Same fallback for the flags: a 0 keeps the entry's field count intact after a failed
		    // call.
		    output.putLong(0);
		    errstring = (errstring == null ? "" : errstring) +
			"unable to load ATTRIBUTE for " + keyname + "\n";
		    exceptions.put(exception, exception);
		}
	    }
	    output.markEndRec ();
	}
    }

    /**************************************************************************
     *
     *
     * protected void writeLog()
     */
    protected void writeLog(NdmpDebug pDbg)
    {
	pDbg.println(30, "Error code: " +
	    NdmpCons.ErrStrings[errcode]);
	if (errstring != null)
	{
	    pDbg.println(30, "Errors: " + errstring);
	}

	if (exceptions.size() > 0)
	{
	    Enumeration enumeration;
	    int counter = 0;

	    enumeration = exceptions.keys();
	    while (enumeration.hasMoreElements())
	    {
		// Exceptions are numbered from 0 in the order the Hashtable enumerates them, which is not
		// their order of occurrence.
		pDbg.println(50, (Exception)enumeration.nextElement(),
		    "Exception " + counter++ + ":");
	    }
	}
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessageConfigGetButypeInfoReply(int replysequence,
     *	NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
     */
    protected NdmpdMessageConfigGetButypeInfoReply(int replysequence,
	NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
    {
	super(replysequence);

	method = NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO;
	name = "NDMP_CONFIG_GET_BUTYPE_INFO";
	this.ndmpdData = ndmpdData;
	this.input = input;
	this.output = output;
    }
}
