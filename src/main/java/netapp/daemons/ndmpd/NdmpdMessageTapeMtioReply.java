package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class processes the NDMP_TAPE_MTIO message.
 *
 * @see NdmpdTape
 */
class NdmpdMessageTapeMtioReply extends NdmpdMessage {

    /** NdmpdTape object that services the operation. */
    private NdmpdTape ndmpdTape;

    /** Tape operation. */
    private int operation;

    /** Tape operation count. */
    private int count;

    /** Error code. */
    private int errcode;

    /** Number of tape operations requested but not performed. */
    private int residCount = 0;

    /** IOException object to log. */
    private Exception exception;

    /**
     * Count is always read, even for operations that ignore it.
     */
    protected void readBody() throws IOException {
         // Read in the tape operation and number of times to perform it
         // Data is ignored for rewind and offline
        operation = input.getLong();
        count = input.getLong();
    }

    protected void execute() throws IOException {
        String op; // Tape operation

        // Check tape connection
        if (!ndmpdTape.opened()) {
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        } else {
            try {
                // Boxed so that rewind and offline can pass null instead of a count.
                Integer countIn = new Integer(count); // Count for tape operation
                errcode = NdmpCons.NDMP_NO_ERR;

                // For the operations rewind and offline, there is no argument
                switch (operation) {
                    case NdmpCons.NDMP_MTIO_FSF:
                        op = "fsf";
                        break;
                    case NdmpCons.NDMP_MTIO_BSF:
                        op = "bsf";
                        break;
                    case NdmpCons.NDMP_MTIO_FSR:
                        op = "fsr";
                        break;
                    case NdmpCons.NDMP_MTIO_BSR:
                        op = "bsr";
                        break;
                    case NdmpCons.NDMP_MTIO_REW:
                        op = "rewind";
                        countIn = null;
                        break;
                    case NdmpCons.NDMP_MTIO_EOF:
                        op = "eof";
                        break;
                    case NdmpCons.NDMP_MTIO_OFF:
                        op = "offline";
                        countIn = null;
                        break;
                    default:
                         // Illegal or unknown tape operation
                        errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
                        op = null;
                }

                 // Perform operation
                if (errcode == NdmpCons.NDMP_NO_ERR) {
                    // mtio returns the number of operations it could not perform, as an Integer.
                    residCount = ((Integer)ndmpdTape.mtio(op, countIn)).intValue();
                }
            } catch (IOException e) {
                 // Reaching the end of media after partial progress is not
                 // reported as an error
                errcode = NdmpCons.NDMP_IO_ERR;
                // A device error that hit end of media after some progress (residual differs from
                // the requested count) is reported as success with residual 0. Otherwise the
                // residual is passed back with error 7.
                if (ndmpdTape.getEomStatus()
                    && (ndmpdTape.getResidual() != count)) {
                    errcode = NdmpCons.NDMP_NO_ERR;
                    residCount = 0;
                } else {
                    residCount = ndmpdTape.getResidual();
                    exception = e;
                }
            }
        }

        // Write the response back
        synchronized(output) {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.putLong(residCount);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug logger) {
        logger.println(30, "Operation: " + operation);
        logger.println(30, "Count: " + count);
        logger.println(30, "Error code: " +
            NdmpCons.ErrStrings[errcode]);
        logger.println(30, "Residual count: " + residCount);
        if (exception != null) {
            logger.println(50, exception, "IOException: ");
        }
    }

    ////////////////////////////////////////////////////////////
    // Constructor for the NdmpdMessageTapeMtioReply class.
    // Initializes protocol parameters and the associated objects.
    //
    // @param  messageID  Message identifier of the request.
    //
    // @param  tape  <i>NdmpdTape</i> object associated with the session.
    //
    // @param  input  Message input stream.
    //
    // @param  output  Message output stream.
    ////////////////////////////////////////////////////////////
    protected NdmpdMessageTapeMtioReply(int messageId, NdmpdTape tape,
                                        NdmpdInput input, NdmpdOutput output) {
        super(messageId);
        method = NdmpCons.NDMP_TAPE_MTIO;
        name = "NDMP_TAPE_MTIO";
        ndmpdTape = tape;
        this.input = input;
        this.output = output;
    }
}
