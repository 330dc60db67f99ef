/*
 * Builds the version 1 reply to a data state query from the shared NdmpdData and NdmpdMover.
 * Nothing is read from the request. In a fixed order, execute writes the error code, operation,
 * state, halt and pause reasons, several literal zero fields, the byte counts split into two
 * values each, and only the low word of the time remaining.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageDataGetStateV1Reply
	extends NdmpdMessage
	{
	private NdmpdData ndmpdData;
	private NdmpdMover ndmpdMover;
	private int errcode;

	protected void readBody()
		throws IOException
		{
		}

	protected void execute()
		throws IOException
		{
		ndmpdData.getDataConnectionType();
		int state;

		errcode = NdmpCons.NDMP_NO_ERR;

		synchronized(output)
			{
			output.markStartRec();
			writeHeader();

			output.putLong(errcode);

			output.putLong(ndmpdData.getOperation());

			// A halted mover overrides the data state: the literal 2 is sent instead of
			// ndmpdData.getState().
			if (ndmpdMover.getState()==NdmpdMover.STATE_HALTED)
				state = 2;
				else state = ndmpdData.getState();

			output.putLong(state);

			output.putLong(ndmpdData.getHaltReason());

			// The pause reason is taken from the mover, not from NdmpdData.
			output.putLong(ndmpdMover.getPauseReason());

			// The zero fields are written unconditionally, and their positions must match the
			// reader's layout: removing one shifts every later field.
			output.putLong(0);

			output.putLong(0);

			// Each 64-bit count is sent as the getHighWord result followed by the getLowWord
			// result.
			long longNum = ndmpdData.getBytesProcessed();
			output.putLong(NdmpCons.getHighWord(longNum));
			output.putLong(NdmpCons.getLowWord(longNum));

			longNum = ndmpdData.getBytesRemain();
			output.putLong(NdmpCons.getHighWord(longNum));
			output.putLong(NdmpCons.getLowWord(longNum));

			longNum = ndmpdData.getTimeRemain();
			/* Only the low word of the remaining time is sent. */
			output.putLong(NdmpCons.getLowWord(longNum));

			output.putLong(0);

			output.putLong(0);
			output.putLong(0);


			output.putLong(0);

			output.markEndRec();
			}
		}

	protected void writeLog(NdmpDebug dbg)
		{
		dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
		}

	protected NdmpdMessageDataGetStateV1Reply(int sequence, NdmpdData ndmpdData, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_DATA_GET_STATE;
		this.name = "NDMP_DATA_GET_STATE_V1";
		this.ndmpdData = ndmpdData;
		this.ndmpdMover = ndmpdMover;
		this.input = input;
		this.output = output;
		}
	}
