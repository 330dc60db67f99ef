package netapp.daemons.ndmpd;

import java.io.IOException;
import java.io.OutputStream;

import netapp.device.EOMException;

/**
 * This class processes the NDMP_TAPE_WRITE message.
 *
 * @see NdmpdTape
 */
class NdmpdMessageTapeWriteReply extends NdmpdMessage {

    /** NdmpdTape object that services the operation. */
    private NdmpdTape ndmpdTape;

    /** Tape data to write. */
    private byte[] buf;

    /** Error code. */
    private int errcode;

    /** IOException object for logging. */
    private Exception exception;

    protected void readBody() throws IOException {
        buf = input.getBytes();
    }

    /**
     * Writes the whole buffer in one call. The reply count is either buf.length or 0, never a
     * partial count.
     */
    protected void execute() throws IOException {
        OutputStream outputStr;
        int count = 0; // Output data count

        // Check tape connection
	if (!ndmpdTape.opened()) {
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        } else {
            outputStr = ndmpdTape.getOutputStream();
            if (outputStr == null) {
                errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
            } else if (buf == null) {
                errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
            } else {
                try {
                    // Write data
                    outputStr.write(buf);
                    count = buf.length;
                    errcode = NdmpCons.NDMP_NO_ERR;
                } catch (EOMException e) {
                    // Write reaches EOM
                    exception = e;
                    errcode = NdmpCons.NDMP_EOM_ERR;
                } catch (IOException e) {
                    // Write error
                    exception = e;
                    errcode = NdmpCons.NDMP_IO_ERR;
                }
            }
        }

        // write the response back
        synchronized(output) {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.putLong(count);
            output.markEndRec();
        }

    }

    protected void writeLog(NdmpDebug logger) {
        logger.println(30, "Error code: " +
            NdmpCons.ErrStrings[errcode]);
        if (buf != null) {
            logger.println(30, "Buffer size: " + buf.length);
        }
        if (exception != null) {
            logger.println(50, exception, "IOException: ");
        }
    }

    ////////////////////////////////////////////////////////////
    // Constructor for the NdmpdMessageTapeWriteReply class.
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
    protected NdmpdMessageTapeWriteReply(int messageId, NdmpdTape tape,
                                         NdmpdInput input, NdmpdOutput output) {
        super(messageId);
        method = NdmpCons.NDMP_TAPE_WRITE;
        name = "NDMP_TAPE_WRITE";
        ndmpdTape = tape;
        this.input = input;
        this.output = output;
    }
}
