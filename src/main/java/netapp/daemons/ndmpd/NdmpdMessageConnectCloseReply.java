/*
 * Ends the connection by calling the Ndmpd session's cleanup with true. The request has no body to
 * read, and unlike the other handlers, execute never touches the output stream.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageConnectCloseReply
	extends NdmpdMessage
	{
	private Ndmpd session;
	private int errcode;

	protected void readBody()
		throws IOException
		{
		}

	protected void execute()
		throws IOException
		{
		// Full cleanup of the session; no reply is sent.
		session.cleanup(true);
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageConnectCloseReply(int sequence, Ndmpd session, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_CONNECT_CLOSE;
		this.name = "NDMP_CONNECT_CLOSE";
		this.session = session;
		this.input = input;
		this.output = output;
		}
	}
