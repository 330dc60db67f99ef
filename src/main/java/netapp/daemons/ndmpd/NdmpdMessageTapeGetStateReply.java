package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 *  This class processes the NDMP_TAPE_GET_STATE message.
 *
 * @see NdmpdTape
 */
class NdmpdMessageTapeGetStateReply extends NdmpdMessage {

    /** The NdmpdMover object associated with the tape.  */
    private NdmpdMover ndmpdMover;

    /** The NdmpdTape object that services the operation.  */
    private NdmpdTape ndmpdTape;

    /** Error code.  */
    private int errcode;

    /**
     * This request has no body beyond the header.
     */
    protected void readBody() throws IOException {
        // No READ BODY part
    }

    /**
     * Reports tape position and capability bits. A closed tape still gets a full reply, with
     * zeroed fields and error 6.
     */
    protected void execute() throws IOException {
        int flags = 0;
        int fileno = 0;
        int recordsize = 0;
        int recordno = 0;
        int blockno = 0;
        int datasize = 0;
        int softerrors = 0;
        int soffset = 0;
        int ssize = 0;
        int evolution = 0;
        int addlsize = 0;
        int partition = 0;
        int capabilities = 0;

        if (!ndmpdTape.opened()) {
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        } else {
            flags = ndmpdTape.getFlags();
            fileno = ndmpdTape.getFileno();
            // The record number and size come from the mover, not the tape. They are only sent in
            // version 1 replies.
            recordno = ndmpdMover.getRecordNum();
            recordsize = ndmpdMover.getRecordSize();
            blockno = ndmpdTape.getBlockno();
            datasize = 0;
            errcode = NdmpCons.NDMP_NO_ERR;
        }

        // Enable the following capability bits:
        //     capability.CAP_DYNAMIC
        //     capability.CAP_PARTITION_SELECT
        //     capability.CAP_PARTITIONING
        //     capability.CAP_SEGMENTATION

	capabilities |= 0x10;  // capability.CAP_DYNAMIC
	// The capability bits are set whatever the tape state, but are only sent when version is above
	// 2.
	capabilities |= 0x20;  // capability.CAP_PARTITION_SELECT
	capabilities |= 0x2;   // capability.CAP_PARTITIONING
	capabilities |= 0x40;  // capability.CAP_SEGMENTATION

        synchronized(output) {
            output.markStartRec();
            writeHeader();
            // Field order and presence depend on the protocol version. Capabilities and partition
            // exist only after version 2, and the record fields only in version 1.
            if (version > 2) {
                output.putLong(capabilities);
            }
            output.putLong(errcode);
            output.putLong(flags);
            output.putLong(fileno);
            if (version == 1) {
                 // v1
                output.putLong(recordno);
                output.putLong(recordsize);
            }
            output.putLong(softerrors);
            output.putLong(datasize);
            output.putLong(blockno);
            output.putLong(evolution);
            output.putLong(ssize);
            output.putLong(soffset);
            output.putLong(addlsize);
            if (version > 2) {
                output.putLong(partition);
            }
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug logger) {
        logger.println(30, "Error code: " +
            NdmpCons.ErrStrings[errcode]);
    }

    ////////////////////////////////////////////////////////////
    // Constructor for the NdmpdMessageTapeGetStateReply class.
    // Initializes protocol parameters and the associated objects.
    //
    // @param  messageID  Message identifier of the request.
    //
    // @param  mover  <i>NdmpdMover</i> object associated with the session.
    //
    // @param  tape  <i>NdmpdTape</i> object associated with the session.
    //
    // @param  input  Message input stream.
    //
    // @param  output  Message output stream.
    ////////////////////////////////////////////////////////////
    protected NdmpdMessageTapeGetStateReply(int messageID, NdmpdMover mover,
                                            NdmpdTape tape, NdmpdInput input, NdmpdOutput output) {
        super(messageID);
        method = NdmpCons.NDMP_TAPE_GET_STATE;
        name = "NDMP_TAPE_GET_STATE";
        ndmpdMover = mover;
        ndmpdTape = tape;
        this.input = input;
        this.output = output;
    }
}
