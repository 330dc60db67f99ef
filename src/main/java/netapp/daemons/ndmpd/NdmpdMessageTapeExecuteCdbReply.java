package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.device.ScsiCcb;

/**
 * This class processes the NDMP_TAPE_EXECUTE_CDB message.
 *
 * @see NdmpdTape
 */
class NdmpdMessageTapeExecuteCdbReply extends NdmpdMessage {

    /** NdmpdTape object that services the message. */
    private NdmpdTape ndmpdTape;

    /** Data direction flags. */
    private int flags;

    /** SCSI command timeout. */
    private int timeout;

    /** Expected length of data read from the SCSI device, if any. */
    private int datainlen;

    /** SCSI command descriptor block bytes. */
    private byte[] cdb;

    /** Returned SCSI data bytes, if any. */
    private byte[] datain;

    /** Data bytes sent to the SCSI device, if any. */
    private byte[] dataout;

    /** Length of data sent to the SCSI device. */
    private int dataoutlen;

    /** Error code. */
    private int errcode;

    /** Returned SCSI status. */
    private byte status;

    /** Sense data bytes. */
    private byte[] extsense;

    /** Length of the sense bytes. */
    private int extsenselen;

    /** IOException object for logging. */
    private Exception exception;

    protected void readBody() throws IOException {
        // Reads the request fields in wire order: flags, timeout, expected input length, CDB, then
        // output data. Reordering these would misparse the message.
        flags = input.getLong();
        timeout = input.getLong();
        // A zero timeout from the client is replaced with 900 so the command is never issued with
        // a zero timeout.
        if (timeout == 0) {
            timeout = 900;
        }
        datainlen = input.getLong();
        cdb = input.getBytes();
        dataout = input.getBytes();
    }

    /**
     * Builds the SCSI control block from the request, runs it only when every check passed, and
     * always writes a reply, even on error.
     */
    protected void execute() throws IOException {
        ScsiCcb xcb = new ScsiCcb(); // The SCSI control block object

         // Set the sense length to maximum length of 256 bytes
        extsenselen = 256;
        // A fresh 256-byte sense buffer is made per call; sense_len is then set to how much of it
        // is returned.
        extsense = new byte[extsenselen];
        // Starts datain as an empty array so the reply write has a buffer even on paths that never
        // read data.
        datain = new byte[0];
        errcode = NdmpCons.NDMP_NO_ERR;

        // Check if tape opened
        if (!ndmpdTape.opened()) {
            // With the tape closed, nothing reaches the device and the reply carries no data or
            // sense bytes.
            xcb.sense_len = 0;
            datainlen = 0;
            dataoutlen = 0;
            errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
        } else {
             // Set input parameters of the ScsiCcb
            xcb.flags = flags;
            xcb.timeout = timeout;
            xcb.cdb = cdb;
            xcb.cdb_len = cdb.length;
            xcb.sense = extsense;
            xcb.sense_len = extsenselen;

             // Takes different actions based on the data direction flag
            if (flags == NdmpCons.NDMP_SCSI_DATA_IN) {
                // Flag 1 is a read from the device. Lengths below zero or above 2097152 (2 MB) are
                // rejected before the buffer is allocated.
                if ((datainlen < 0) || (datainlen > 2097152)) {
                     // Expected data length must lie between 0 and 2 MB
                    datainlen = 0;
                    dataoutlen = 0;
                    xcb.data = null;
                    xcb.data_len = 0;
                    errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
                } else {
                     // Returns data from SCSI device
                     // Allocate a buffer to hold data to be read
                    datain = new byte[datainlen];
                    dataoutlen = 0;

                     // Set up the data buffer in ScsiCcb
                    xcb.data = datain;
                    xcb.data_len = datain.length;
                }
            } else if (flags == NdmpCons.NDMP_SCSI_DATA_OUT) {
                 // Writes dataout to SCSI device
                datainlen = 0;

                 // Set up the data buffer in ScsiCcb
                xcb.data = dataout;
                // Flag 2 is a write, so the whole dataout array is sent to the device.
                xcb.data_len = dataout.length;
            } else {
                 // No data exchanged with the SCSI device
                dataout = null;
                dataoutlen = 0;
                datain = null;
                datainlen = 0;
                xcb.data = null;
                xcb.data_len = 0;
                // Flag 0 means no data phase. Any flag other than 0, 1 or 2 also lands here but is
                // rejected with error 9.
                if (flags != 0) {
                    errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
                }
            }
        }

         // Executes the SCSI command with cdb and dataout
        if (errcode == NdmpCons.NDMP_NO_ERR) {
            try {
                ndmpdTape.execute(xcb);
                if (flags == NdmpCons.NDMP_SCSI_DATA_IN) {
                    // After a read, the device's own data and data_len replace the request values,
                    // so the reply may hold fewer bytes than asked for.
                    datain = xcb.data;
                    datainlen = xcb.data_len;
                    dataoutlen = 0;
                } else if (flags == NdmpCons.NDMP_SCSI_DATA_OUT) {
                    dataoutlen = xcb.data_len;
                    datain = null;
                    datainlen = 0;
                }
            } catch (IOException e) {
                exception = e;
                errcode = NdmpCons.NDMP_IO_ERR;
            }
        } else {
             // Sets response parameters due to some errors
            xcb.sense_len = 0;
            // Zeroes the lengths and status so a failed request returns no sense bytes and a zero
            // status.
            xcb.data_len = 0;
            xcb.status = 0;
        }
        status = xcb.status;

         // Writes response to the connection buffer
        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.putByte(xcb.status);
            output.putLong(dataoutlen);
            // datain is null on the write and no-data paths; datainlen is 0 there, so nothing is
            // read from it.
            output.putBytes(datain, datainlen);
            output.putBytes(xcb.sense, xcb.sense_len);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug logger) {
        logger.println(30, "Error code: " +
            NdmpCons.ErrStrings[errcode]);
        logger.println(30, "Flags: " + flags);
        logger.println(30, "Timeout: " + timeout);
        logger.println(30, "Status: " + status);
        logger.println(30, "Datainlen: " + datainlen);
        logger.println(30, "Dataoutlen: " + dataoutlen);
        logger.println(30, "Senselen: " + extsenselen);
        if (exception != null) {
            logger.println(50, exception, "Exception: ");
        }
    }

    ////////////////////////////////////////////////////////////
    // Constructor for the NdmpdMessageTapeExecuteCdbReply class.
    // Initializes protocol parameters and the associated objects.
    // <p>
    // <i>messageID</i>  Message identifier of the request.
    // <p>
    // <i>tape</i>  <i>NdmpdTape</i> object associated with the session.
    // <p>
    // <i>input</i>  Message input stream.
    // <p>
    // <i>output</i>  Message output stream.
    ////////////////////////////////////////////////////////////
    protected NdmpdMessageTapeExecuteCdbReply(int messageID, NdmpdTape tape,
                                              NdmpdInput input, NdmpdOutput output) {
        super(messageID);
        method = NdmpCons.NDMP_TAPE_EXECUTE_CDB;
        name = "NDMP_TAPE_EXECUTE_CDB";
        ndmpdTape = tape;
        this.input = input;
        this.output = output;
    }

}
