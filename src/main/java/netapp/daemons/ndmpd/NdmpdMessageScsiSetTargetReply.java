/*
 * Handles an NDMP_SCSI_SET_TARGET request. readBody reads a device name, then controller, id and
 * LUN as shorts. execute passes the three values to the shared NdmpdScsi only if it is open. The
 * reply carries a single error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageScsiSetTargetReply extends NdmpdMessage {
    private NdmpdScsi  ndmpdScsi;
    private short      targetcontroller;
    private short      targetid;
    private short      targetlun;
    private int        errcode;

    protected void
    readBody() throws IOException {
	// The name is read only to move past it in the input; the target is set on the device that is
	// already open.
	input.getString(); // skip devicename
	targetcontroller =  input.getShort();
	targetid =          input.getShort();
	targetlun =         input.getShort();
    }

    protected void
    execute() throws IOException {

	if(ndmpdScsi.opened()) {
	    // The new target is stored only on an open device; a closed device leaves it unchanged and
	    // gets NDMP_DEV_NOT_OPEN_ERR.
	    ndmpdScsi.setTarget(targetcontroller, targetid, targetlun);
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
	debug.println(30, "Error code: "+ NdmpCons.ErrStrings[errcode]);
	debug.println(30, "Target controller: "+targetcontroller);
	debug.println(30, "Target id: "+targetid);
	debug.println(30, "Target lun: "+targetlun);
    }

    protected
    NdmpdMessageScsiSetTargetReply(int seq, NdmpdScsi ndmpdScsi
				 , NdmpdInput input, NdmpdOutput output) {
	super(seq);
	method =	NdmpCons.NDMP_SCSI_SET_TARGET;
	name =		"NDMP_SCSI_SET_TARGET";
	this.ndmpdScsi = 	ndmpdScsi;
	this.input =	input;
	this.output =	output;
    }
}
