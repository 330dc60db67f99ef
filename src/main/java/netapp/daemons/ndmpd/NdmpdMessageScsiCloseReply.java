/*
 * Answers an NDMP_SCSI_CLOSE request. If the shared SCSI device is open, it is cleaned up and the
 * reply reports no error; otherwise the reply reports that the device is not open. The reply body
 * is just the error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageScsiCloseReply extends NdmpdMessage {
    private NdmpdScsi  ndmpdScsi;
    private int        errcode;

    protected void
    readBody() throws IOException {
	/*
	 * reply doesn't need a thing
	 */
    }

    protected void
    execute() throws IOException {

	if(ndmpdScsi.opened()) {
	    // Only an open device is cleaned up, so closing twice gives NDMP_DEV_NOT_OPEN_ERR the
	    // second time.
	    ndmpdScsi.cleanup(true);
	    errcode = NdmpCons.NDMP_NO_ERR;
	}
	else {
	    errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
	}

	synchronized(output) {
	    output.markStartRec();

	    writeHeader();

	    output.putLong(errcode);

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	// errcode indexes NdmpCons.ErrStrings, so this logs the code set by execute; before execute it
	// still holds zero.
	debug.println(30, "Error code: "+NdmpCons.ErrStrings[errcode]);
    }

    protected
    NdmpdMessageScsiCloseReply(int seq, NdmpdScsi ndmpdScsi
				 , NdmpdInput input, NdmpdOutput output) {
	super(seq);
	method =	NdmpCons.NDMP_SCSI_CLOSE;
	name =		"NDMP_SCSI_CLOSE";
	this.ndmpdScsi = 	ndmpdScsi;
	this.input =	input;
	this.output =	output;
    }
}
