/*
 * Answers a server-info request with fixed values. readBody consumes nothing, execute fills the
 * fields and writes one record, and writeLog reports those fields afterwards. The record holds the
 * error code and three strings, then a count followed by each entry of NdmpCons.NDMP_AUTH_TYPES.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageConfigGetServerInfoReply
	extends NdmpdMessage
	{
	private int errcode;
	private String vendor;
	private String product;
	private String revision;

	protected void readBody()
		throws IOException
		{
		}

	protected void execute()
		throws IOException
		{
		errcode = NdmpCons.NDMP_NO_ERR;
		vendor = "Network Appliance";
		product = "Network Appliance NDMP server";
		revision = "3.0";
		int[] authTypes = NdmpCons.NDMP_AUTH_TYPES;

		// Holding the output lock from markStartRec through markEndRec keeps this header and body
		// from interleaving with other replies that lock the same output.
		synchronized(output)
			{
			output.markStartRec();
			writeHeader();

			output.putLong(errcode);
			output.putString(vendor);
			output.putString(product);
			output.putString(revision);

			// The array length goes first so the reader knows how many auth type values follow; an
			// empty array sends 0 and no entries.
			output.putLong(authTypes.length);
			for (int i = 0; i < authTypes.length; i++)
				{
				output.putLong(authTypes[i]);
				}

			output.markEndRec();
			}
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		dbg.println(30, "Vendor: " + vendor);
		dbg.println(30, "Product: " + product);
		dbg.println(30, "Revision: " + revision);
		}

	protected NdmpdMessageConfigGetServerInfoReply(int sequence, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_CONFIG_GET_SERVER_INFO;
		this.name = "NDMP_CONFIG_GET_SERVER_INFO";
		this.input = input;
		this.output = output;
		}
	}
