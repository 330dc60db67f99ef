/*
 * Negotiates the protocol version. readBody reads the requested version as a short, and execute
 * passes it to the session's setVersion and sends back whatever error code that returns.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageConnectOpenReply
	extends NdmpdMessage
	{
	private short requestversion;
	private Ndmpd session;
	private int errcode;
	private Exception exception;

	protected void readBody()
		throws IOException
		{
		requestversion = input.getShort();
		}

	protected void execute()
		throws IOException
		{
		// The session decides whether the version is accepted; this class does no checking of its
		// own and replies with that result unchanged.
		errcode = session.setVersion(requestversion);

		synchronized(output)
			{
			output.markStartRec();
			writeHeader();

			output.putLong(errcode);

			output.markEndRec();
			}
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Request version: " + requestversion);
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageConnectOpenReply(int sequence, Ndmpd session, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_CONNECT_OPEN;
		this.name = "NDMP_CONNECT_OPEN";
		this.session = session;
		this.input = input;
		this.output = output;
		}
	}
