/*
 * Runs one SCSI command block for the client. readBody takes the flags, timeout, requested data-in
 * length, CDB and data-out bytes. execute checks the device and data direction, fills a ScsiCcb
 * and passes it to the shared NdmpdScsi. It replies with error code, status, data-out count,
 * data-in bytes and sense bytes.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.device.ScsiCcb;

class NdmpdMessageScsiExecuteCdbReply extends NdmpdMessage {
    private NdmpdScsi  ndmpdScsi;
    private int        flags;
    private int        timeout;
    private int        datainlen;
    private byte[]     cdb;
    private byte[]     dataout;
    private int        errcode;
    private byte       status;
    private int        dataoutlen;
    private byte[]     datain;
    private byte[]     extsense;
    private int        extsenselen;
    private Exception  exception;

    protected void
    readBody() throws IOException {
	flags =             input.getLong();
	timeout =           input.getLong();
	if(timeout == 0)
	    timeout = 900; //sugg sec. when 0
	datainlen =         input.getLong();
	cdb =               input.getBytes();
	dataout =           input.getBytes();
    }

    protected void
    execute() throws IOException {
	ScsiCcb	ccb = new ScsiCcb();

	// A 256-byte sense buffer goes into the CCB; the reply sends ccb.sense_len bytes of ccb.sense.
	extsenselen = 256;
	extsense = new byte[extsenselen];
	datain = new byte[0];
	errcode = NdmpCons.NDMP_NO_ERR;

	// With the device closed, nothing reaches the device and every reply length is zero.
	if(!ndmpdScsi.opened()) {
	    ccb.sense_len = 0;
	    datainlen = 0;
	    dataoutlen = 0;
	    errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
	}
	else {
	    ccb.flags = flags;
	    ccb.timeout = timeout;
	    ccb.cdb = cdb;
	    ccb.cdb_len = cdb.length;
	    ccb.sense = extsense;
	    ccb.sense_len = extsenselen;

	    // The direction is chosen by exact equality with NDMP_SCSI_DATA_IN or NDMP_SCSI_DATA_OUT.
	    // A requested length of 512 allocates a 512-byte receive buffer; a negative length gives
	    // NDMP_ILLEGAL_ARGS_ERR and an empty buffer.
	    if (flags == NdmpCons.NDMP_SCSI_DATA_IN) {
		if (datainlen < 0) {
		    datainlen = 0;
		    errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
		}
		else
		    datain = new byte[datainlen];
		dataoutlen = 0;
		ccb.data = datain;
		ccb.data_len = datain.length;
	    }
	    else if (flags == NdmpCons.NDMP_SCSI_DATA_OUT) {
		datainlen = 0;
		// The bytes received from the client are sent to the device as they are.
		ccb.data = dataout;
		ccb.data_len = dataout.length;
	    }
	    else {
		// Any other flags value means no data moves in either direction; only flags 0 is accepted,
		// and any other value gets NDMP_ILLEGAL_ARGS_ERR.
		dataout = null;
		dataoutlen = 0;
		datain = null;
		datainlen = 0;
		ccb.data = null;
		ccb.data_len = 0;

		// only valid if no data is involved
		if (flags != 0)
		    errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
	    }
	}

	// The command runs only when no error has been set so far. On success, data-in results come
	// from ccb.data and ccb.data_len, and for data-out ccb.data_len becomes the count reported
	// back.
	if (errcode == NdmpCons.NDMP_NO_ERR) try {
	    ndmpdScsi.execute(ccb);
	    if (flags == NdmpCons.NDMP_SCSI_DATA_IN) {
		datain = ccb.data;
		datainlen = ccb.data_len;
		dataoutlen = 0;
	    }
	    else if (flags == NdmpCons.NDMP_SCSI_DATA_OUT) {
		dataoutlen = ccb.data_len;
		datain = null;
		datainlen = 0;
	    }
	}

	catch (IOException e) {
	    // Only an IOException from the device is caught; it is kept for writeLog and reported as
	    // NDMP_IO_ERR.
	    exception = e;
	    errcode = NdmpCons.NDMP_IO_ERR;
	}
	else {
	    // On an earlier error, sense length, data length and status are cleared, so the reply
	    // carries status 0 and no sense bytes.
	    ccb.sense_len = 0;
	    ccb.data_len = 0;
	    ccb.status = 0x00;
	}

	synchronized(output) {
	    output.markStartRec();

	    writeHeader();

	    output.putLong(errcode);
	    output.putByte(ccb.status);
	    output.putLong(dataoutlen);
	    // Writes datainlen bytes of datain; when no data moves, datain is null and the length is
	    // 0.
	    output.putBytes(datain, datainlen);
	    output.putBytes(ccb.sense, ccb.sense_len);

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(30, "Error code: "+ NdmpCons.ErrStrings[errcode]);
	debug.println(30, "Flags: "+flags);
	debug.println(30, "Timeout: "+timeout);
	debug.println(30, "Status: "+status);
	debug.println(30, "Datainlen: "+datainlen);
	debug.println(30, "Dataoutlen: "+dataoutlen);
	debug.println(30, "Senselen: "+extsenselen);

	// The exception is logged at level 50 only when the device call failed.
	if (exception != null)
	    debug.println(50, exception, "Exception: ");
    }

    protected
    NdmpdMessageScsiExecuteCdbReply(int seq, NdmpdScsi ndmpdScsi
				 , NdmpdInput input, NdmpdOutput output) {
	super(seq);
	method =	NdmpCons.NDMP_SCSI_EXECUTE_CDB;
	name =		"NDMP_SCSI_EXECUTE_CDB";
	this.ndmpdScsi = 	ndmpdScsi;
	this.input =	input;
	this.output =	output;
    }
}
