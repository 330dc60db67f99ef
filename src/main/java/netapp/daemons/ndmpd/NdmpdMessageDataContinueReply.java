/*
 * Resumes a paused data transfer. If the NdmpdMover is paused, execute marks it active and
 * continues its stream user; otherwise it reports an illegal-state error. Either way it writes one
 * reply holding the code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageDataContinueReply
	extends NdmpdMessage
	{
	private NdmpdMover ndmpdMover;
	private int errcode;

	protected void readBody()
		throws IOException
		{
		}

	protected void execute()
		throws IOException
		{
		// Any mover state other than paused, including active, gets the illegal-state reply, so a
		// repeated continue fails.
		if (ndmpdMover.getState()==NdmpdMover.STATE_PAUSED)
			{
			ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);
			
			// Continue the StreamUser thread here. 
			ndmpdMover.continueStreamUser();
			errcode = NdmpCons.NDMP_NO_ERR;
			} else {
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

	protected NdmpdMessageDataContinueReply(int sequence, NdmpdMover ndmpdMover, NdmpdInput input, NdmpdOutput output)
		{
		super(sequence);
		this.method = NdmpCons.NDMP_DATA_CONTINUE;
		this.name = "NDMP_DATA_CONTINUE";
		this.ndmpdMover = ndmpdMover;
		this.input = input;
		this.output = output;
		}
	}
