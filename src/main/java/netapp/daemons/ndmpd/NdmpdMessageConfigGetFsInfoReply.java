/*
 * Reports each volume found under the "status.vols." registry prefix as a file system entry.
 * execute first walks the registry and groups every key by the volume name before its first dot
 * into a per-volume Properties table. It then writes one entry per volume with a fixed type, a
 * "/vol/" path, size and file counts taken from that table, and an optional state. If the walk
 * fails, the reply carries an I/O error and zero entries; a bad number in one volume only zeroes
 * that volume's figures.
 */
package netapp.daemons.ndmpd;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import netapp.util.Registry;
import netapp.util.RegistryItem;

class NdmpdMessageConfigGetFsInfoReply extends NdmpdMessage
{
    private int errcode;
    private Exception exception;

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
	String qualifier = "status.vols.";
	Hashtable h = new Hashtable();

	try
	{
	    RegistryItem tempRegItem;
	    String	stringIdent;
	    String	name;
	    String	fsName;
	    String	propName;

	    errcode = NdmpCons.NDMP_NO_ERR;

	    stringIdent = Registry.walkinit(qualifier);
	    // A key with no dot after the prefix makes indexOf return -1 and substring throw, which
	    // the catch below turns into an I/O error for the whole reply.
	    while ((tempRegItem = Registry.walknextitem(stringIdent)) != null)
	    {
		//	"status.vols.foo.sizetotal.bytes" -> "foo.sizetotal.bytes"
		name = tempRegItem.key.substring(qualifier.length());

		//
		// Name (full) of the file system.
		//	"foo.sizetotal.bytes" -> "foo"
		//
		fsName = name.substring(0, name.indexOf('.'));
		// The first key seen for a volume creates its table, and later keys for the same volume
		// add to it.
		if (h.get(fsName) == null)
		{
		    h.put(fsName, new Properties());
		}

		//
		// Property name.
		//	"foo.sizetotal.bytes" -> "sizetotal.bytes"
		//
		propName = name.substring(name.indexOf('.') + 1);
		((Properties)h.get(fsName)).put(propName, tempRegItem.value);
	    }
	}
	catch (Exception e)
	{
	    // A failure part-way through discards the partial results, because the write below checks
	    // errcode and sends a zero count.
	    exception = e;
	    errcode = NdmpCons.NDMP_IO_ERR;
	}

	//
	// Write out the file system information.
	//
	synchronized (output)
	{
	    output.markStartRec ();
	    writeHeader();
	    output.putLong(errcode);

	    if (errcode == NdmpCons.NDMP_NO_ERR)
	    {
		Enumeration enumeration = h.keys();

		// Hashtable order is unspecified, so volumes may be listed in any order.
		output.putLong(h.size());
		while (enumeration.hasMoreElements())
		{
		    String	fsName = (String)enumeration.nextElement();
		    Properties	prop = (Properties)h.get(fsName);
		    long	sizetotal, sizeused, sizefree,
				filestotal, filesused;

		    output.putLong(0);
		    output.putString("WAFL");
		    output.putString("/vol/" + fsName);
		    output.putString("");

		    try
		    {
			// A missing property reaches Long.valueOf as null, which throws NumberFormatException
			// just like a malformed one, so either case zeroes all five figures.
			sizetotal = 
			    Long.valueOf(prop.getProperty("sizetotal.bytes")).longValue();
			sizeused = 
			    Long.valueOf(prop.getProperty("sizeused.bytes")).longValue();
			// Free space is derived rather than read: a total of 1000 bytes with 400 used gives
			// 600.
			sizefree = sizetotal - sizeused;
			filestotal = 
			    Long.valueOf(prop.getProperty("filestotal")).longValue();
			filesused = 
			    Long.valueOf(prop.getProperty("filesused")).longValue();
		    }
		    catch (NumberFormatException e)
		    {
			exception = e;
			sizetotal = sizeused = sizefree= 0;
			filestotal = filesused = 0;
		    }

		    output.putLong(NdmpCons.getHighWord(sizetotal));
		    output.putLong(NdmpCons.getLowWord(sizetotal));
		    output.putLong(NdmpCons.getHighWord(sizeused));
		    output.putLong(NdmpCons.getLowWord(sizeused));
		    output.putLong(NdmpCons.getHighWord(sizefree));
		    output.putLong(NdmpCons.getLowWord(sizefree));
		    output.putLong(NdmpCons.getHighWord(filestotal));
		    output.putLong(NdmpCons.getLowWord(filestotal));
		    output.putLong(NdmpCons.getHighWord(filesused));
		    output.putLong(NdmpCons.getLowWord(filesused));
		    output.putLong(0);

		    // The state is optional; an empty string is sent when the registry has none.
		    if (prop.getProperty("state") == null)
		    {
			output.putString("");
		    }
		    else
		    {
			output.putString(prop.getProperty("state"));
		    }
		}
	    }
	    else
	    {
		output.putLong(0);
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
	if (exception != null)
	{
	    pDbg.println(50, exception, "Exception: ");
	}
    }

    /**************************************************************************
     *
     *
     * protected NdmpdMessageConfigGetFsInfoReply(int replysequence, 
     *	NdmpdInput input, NdmpdOutput output)
     */
    protected NdmpdMessageConfigGetFsInfoReply(int replysequence, 
	NdmpdInput input, NdmpdOutput output)
    {
	super(replysequence);

	method = NdmpCons.NDMP_CONFIG_GET_FS_INFO;
	name = "NDMP_CONFIG_GET_FS_INFO";
	this.input = input;
	this.output = output;
    }
}
