package netapp.daemons.ndmpd;

import java.io.IOException;

/**
 * This class processes the NDMP_TAPE_OPEN message. The tape to use is
 * specified by logical device name.
 *
 * @see NdmpdTape
 */
class NdmpdMessageTapeOpenReply extends NdmpdMessage {

    /** NdmpdTape object that services the operation. */
    private NdmpdTape ndmpdTape;

    /** NdmpdScsi object that contains information about SCSI devices. */
    private NdmpdScsi ndmpdScsi;

    /** Logical tape device name. */
    private String devicename;

    /** Tape open mode. */
    private int mode;

    /** Error code. */
    private int errcode;

    /** IOException object for logging. */
    private Exception exception;

    protected void readBody() throws IOException {
        devicename = input.getString();
        mode = input.getLong();
    }

    /**
     * Only one device can be open per session, so an open tape or SCSI device blocks the request
     * with error 3.
     */
    protected void execute() throws IOException {

        // Check if tape or SCSI device is opened
	if (ndmpdTape.opened() || ndmpdScsi.opened()) {
            // Device open errors
            errcode = NdmpCons.NDMP_DEVICE_OPENED_ERR;
	} else {
            // Open tape device
            try {
                ndmpdTape.open(devicename, mode);
                errcode = NdmpCons.NDMP_NO_ERR;
            } catch (IOException e) {
                exception = e;
                // A failed open is cleaned up so that opened() does not report a half-open tape on
                // later requests.
                ndmpdTape.cleanup(true);
                errcode = NdmpCons.NDMP_IO_ERR;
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
        logger.println(30, "Error code: " +
            NdmpCons.ErrStrings[errcode]);
        logger.println(30, "Device name: " + devicename);
        logger.println(30, "Mode: " + mode);
        if (exception != null) {
            logger.println(50, exception, "IOException: ");
        }
    }

    ////////////////////////////////////////////////////////////
    // Constructor for the NdmpdMessageTapeOpenReply class.
    // Initializes protocol parameters and the associated objects.
    //
    // @param  messageID  Message identifier of the request.
    //
    // @param  tape  <i>NdmpdTape</i> object associated with the session.
    //
    // @param  scsi  <i>NdmpdScsi</i> object associated with the session.
    //
    // @param  input  Message input stream.
    //
    // @param  output  Message output stream.
    ////////////////////////////////////////////////////////////
    protected NdmpdMessageTapeOpenReply(int messageID, NdmpdTape tape,
                                        NdmpdScsi scsi, NdmpdInput input, NdmpdOutput output) {
	super(messageID);
        method = NdmpCons.NDMP_TAPE_OPEN;
        name = "NDMP_TAPE_OPEN";
        ndmpdTape = tape;
        ndmpdScsi = scsi;
        this.input = input;
        this.output = output;
    }
}
