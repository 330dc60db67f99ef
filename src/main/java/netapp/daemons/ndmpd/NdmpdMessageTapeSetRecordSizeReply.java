package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class processes the NDMP_TAPE_SET_RECORD_SIZE message  and
 * performs the actual setting of <i>len</i>.
 *
 * @see NdmpdMover
 */
class NdmpdMessageTapeSetRecordSizeReply extends NdmpdMessage {

    /** The NdmpdMover object associated with the tape. */
    private NdmpdMover ndmpdMover;

    /** Record size in bytes. */
    private int len;

    /** Error code. */
    private int errcode;

    protected void readBody() throws IOException {
       len = input.getLong();
    }

    protected void execute() throws IOException {
        // Record size must lie between 1 byte and 2 MB
        if ((len <= 0) || (len > NdmpCons.NDMP_TAPE_RECORD_SIZE_MAX)) {
            errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
        } else {
            // The mover has to be idle
            if (ndmpdMover.getState() != NdmpdMover.STATE_IDLE) {
                errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
            } else {
                ndmpdMover.setRecordSize(len);
                errcode = NdmpCons.NDMP_NO_ERR;
            }
        }

        // Write the response back
        synchronized(output) {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug logger) {
        logger.println(30, "Record size: " + len);
        logger.println(30, "Error code: " +
            NdmpCons.ErrStrings[errcode]);
    }

    ////////////////////////////////////////////////////////////
    // Constructor for the NdmpdMessageTapeSetRecordSizeReply class.
    // Initializes protocol parameters and the associated objects.
    //
    // @param  messageID  Message identifier of the request.
    //
    // @param  mover  <i>NdmpdMover</i> object associated with the session.
    //
    // @param  input  Message input stream.
    //
    // @param  output  Message output stream.
    ////////////////////////////////////////////////////////////
    protected NdmpdMessageTapeSetRecordSizeReply(int messageId,
                                                 NdmpdMover mover,
                                                 NdmpdInput input, NdmpdOutput output) {
        super(messageId);
        method = NdmpCons.NDMP_TAPE_SET_RECORD_SIZE;
        name = "NDMP_TAPE_SET_RECORD_SIZE";
        ndmpdMover = mover;
        this.input = input;
        this.output = output;
    }
}
