/*
 * Aborts the data operation. execute tries to move the shared NdmpdData to the halted state, whose
 * constant differs for protocol version 1. Only if that move is allowed does it stop the running
 * dumplet, drop the socket acceptor and socket, and record aborted as the halt reason. The reply
 * carries just the error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageDataAbortReply
	extends NdmpdMessage
	{
	private NdmpdData ndmpdData;
	private int errcode;

	protected void readBody()
		throws IOException
		{
		}

	protected void execute()
		throws IOException
		{
		int state = NdmpCons.NDMP_DATA_STATE_HALTED;

		if (version == 1)
			state = NdmpCons.NDMP_DATA_STATE_HALTED_v1;

		// errcode is assigned only on failure; on success it keeps its initial value, and that
		// value is what a successful abort reports.
		if (ndmpdData.setState(state))
			{
			ndmpdData.abortDumplet();
			ndmpdData.setSocketAcceptor(null);
			ndmpdData.setSocket(null);
			ndmpdData.setHaltReason(NdmpCons.NDMP_DATA_HALT_ABORTED);
			}
			else
			{
/* Data state could not be changed */
			errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
			}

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
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageDataAbortReply(int sequence, NdmpdData ndmpdData, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_DATA_ABORT;
		this.name = "NDMP_DATA_ABORT";
		this.ndmpdData = ndmpdData;
		this.input = input;
		this.output = output;
		}
	}
