/*
 * Answers an NDMP_TAPE_CLOSE request. It refuses while the shared mover is active, reports an
 * error if the tape is not open, and otherwise cleans up the tape. It replies with one error code,
 * and any cleanup exception is kept so writeLog can print it.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageTapeCloseReply extends NdmpdMessage {
    private NdmpdData   ndmpdData;
    private NdmpdMover  ndmpdMover;
    private NdmpdTape   ndmpdTape;
    private int         errcode;
    private Exception   exception;

    protected void
    readBody() throws IOException {
	/*
	 * reply doesn't need a thing
	 */
    }

    protected void
    execute() throws IOException {

	/*
	 * first see whether the mover is active
         */
	switch (ndmpdMover.getState()) {
	    // Only STATE_ACTIVE blocks the close; every other mover state goes on to check the tape.
	    case NdmpdMover.STATE_ACTIVE:
		errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
		break;
	    default:
		/*
		 * then see about the tape device
		 */
		if(!ndmpdTape.opened()) {
		    errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
		}
		else try {
		    // Any exception thrown by cleanup, not only an IOException, is reported as
		    // NDMP_IO_ERR.
		    ndmpdTape.cleanup(true);

		    errcode = NdmpCons.NDMP_NO_ERR;
                }
                catch (Exception e) {
		    exception = e;
                    errcode = NdmpCons.NDMP_IO_ERR;
		}
		break;
	}

	synchronized(output) {
	    output.markStartRec();

	    writeHeader();

	    // The reply is sent after every branch, including the refused ones.
	    output.putLong(errcode);

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(30, "Error code: "+ NdmpCons.ErrStrings[errcode]);
	if (exception != null)
	    debug.println(50, exception, "IOException: ");
    }

    protected
    NdmpdMessageTapeCloseReply(int seq
		, NdmpdData ndmpdData, NdmpdMover ndmpdMover, NdmpdTape ndmpdTape
		, NdmpdInput input, NdmpdOutput output) {
	super(seq);
	method =	NdmpCons.NDMP_TAPE_CLOSE;
	name =		"NDMP_TAPE_CLOSE";
	this.ndmpdData =	ndmpdData;
	this.ndmpdMover =	ndmpdMover;
	this.ndmpdTape =	ndmpdTape;
	this.input =	input;
	this.output =	output;
    }
}
