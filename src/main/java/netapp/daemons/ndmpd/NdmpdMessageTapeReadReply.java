package netapp.daemons.ndmpd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class processes the NDMP_TAPE_READ message.
 *
 * @see NdmpdTape
 */
class NdmpdMessageTapeReadReply extends NdmpdMessage {

    /** NdmpdTape object that services the operation. */
    private NdmpdTape ndmpdTape;

    /** Number of bytes requested and actually read. */
    private int count;

    /** Error code. */
    private int errcode;

    /** IOException object for logging. */
    private Exception exception;

    protected void readBody() throws IOException {
        count = input.getLong();
    }

    /**
     * Reads up to count bytes in one read call and returns what came back, which may be fewer
     * bytes.
     */
    protected void execute() throws IOException {
        InputStream inputStr; // Tape inputstream
        byte[] buf = null; // Read buffer

        // Check tape connection
	if (!ndmpdTape.opened()) {
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
            count = 0;
        } else if ((count <= 0) || (count > 2097152)) {
            // Read count must lie between 1 byte and 2 MB
            errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
            count = 0;
        } else {
            inputStr = ndmpdTape.getInputStream();
            if (inputStr == null) {
                errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
                count = 0;
            } else {
                try {
                    // Read data
                    errcode = NdmpCons.NDMP_NO_ERR;
                    buf = new byte[count];
                    // count is overwritten with the bytes actually read. A negative return means
                    // end of data, reported as error 12 with no bytes.
                    if ((count = inputStr.read(buf)) < 0) {
                        errcode = NdmpCons.NDMP_EOF_ERR;
                        count = 0;
                    }
                } catch (EOFException e) {
                    exception = e;
                    errcode = NdmpCons.NDMP_EOF_ERR;
                } catch (IOException e) {
                    exception = e;
                    errcode = NdmpCons.NDMP_IO_ERR;
                }
            }
        }

        // Write the response back
        synchronized(output) {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.putLong(count);
            // buf is null on the error paths; count is 0 on all of them except the caught
            // exceptions.
            output.putFixedLenBytes(buf, count);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug logger) {
        logger.println(30, "Error code: " +
            NdmpCons.ErrStrings[errcode]);
        logger.println(30, "Count: " + count);
        if (exception != null) {
            logger.println(50, exception, "IOException: ");
        }
    }


    ////////////////////////////////////////////////////////////
    // Constructor for the NdmpdMessageTapeReadReply class.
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
    protected NdmpdMessageTapeReadReply(int messageId, NdmpdTape tape,
                                        NdmpdInput input, NdmpdOutput output) {
        super(messageId);
        method = NdmpCons.NDMP_TAPE_READ;
        name = "NDMP_TAPE_READ";
        ndmpdTape = tape;
        this.input = input;
        this.output = output;
    }
}
