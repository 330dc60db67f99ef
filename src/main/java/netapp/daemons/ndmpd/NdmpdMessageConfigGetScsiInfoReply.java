/*
 * Lists the media changer devices found by probing the names mc0 through mc9. Each probe asks the
 * SCSI layer for that device's properties; a non-null answer records the name and its MODEL value
 * and raises the found count. The reply then writes the count, followed by one entry per found
 * device in probe order, with the gaps skipped.
 */
package netapp.daemons.ndmpd;

import java.util.Properties;

class NdmpdMessageConfigGetScsiInfoReply extends NdmpdMessage
{
    private int errcode;
    private int numdevfound;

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
	String devices[], vendors[], prefix = "mc";
	Properties prop;
	// Only these ten names are tried, so a changer numbered mc10 or higher is never reported.
	int maxdevices = 10;


	errcode = NdmpCons.NDMP_NO_ERR;

	//
	// Only go through the media changers.
	//
	devices = new String[maxdevices];
	vendors = new String[maxdevices];

	numdevfound = 0;
	for (int i = 0; i < maxdevices; i++)
	{
	    prop = netapp.device.Scsi.getInfo(prefix + i);

	    // Both slots are cleared on every pass, and only a device that returned properties fills
	    // them.
	    vendors[i] = null;
	    devices[i] = null;
	    if (prop != null)
	    {
		devices[i] = prefix + i;
		// The model string becomes the entry's first field in the reply.
		vendors[i] = prop.getProperty("MODEL");

		numdevfound++;
	    }
	}

	//
	// Write out the header and the devices found.
	//
	synchronized (output)
	{
	    output.markStartRec ();
	    writeHeader();
	    output.putLong(errcode);
	    // The count must match the entries written below; both come from the same non-null slots,
	    // so finding mc0 and mc3 sends 2 and then those two entries.
	    output.putLong(numdevfound);
	    for (int i = 0; i < maxdevices; i++)
	    {
		if (devices[i] != null)
		{
		    output.putString(vendors[i]);
		    output.putLong(1);
		    output.putString(devices[i]);
		    output.putLong(0);
		    output.putLong(0);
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
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessageConfigGetScsiInfoReply(int replysequence, 
     *	NdmpdInput input, NdmpdOutput output)
     */
    protected NdmpdMessageConfigGetScsiInfoReply(int replysequence, 
	NdmpdInput input, NdmpdOutput output)
    {
	super(replysequence);

	method = NdmpCons.NDMP_CONFIG_GET_SCSI_INFO;
	name = "NDMP_CONFIG_GET_SCSI_INFO";
	this.input = input;
	this.output = output;
    }
}
