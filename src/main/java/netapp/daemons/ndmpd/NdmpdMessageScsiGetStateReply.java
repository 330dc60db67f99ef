/*
 * Answers an NDMP_SCSI_GET_STATE request with the adapter, target id and LUN that the shared
 * NdmpdScsi reports. When the device is not open, the error code is NDMP_DEV_NOT_OPEN_ERR and the
 * three values stay at -1. The reply is one record: error code, then the three shorts.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageScsiGetStateReply extends NdmpdMessage {
    private NdmpdScsi  ndmpdScsi;
    private int        errcode;
    private short      targetcontroller;
    private short      targetid;
    private short      targetlun;

    protected void
    readBody() throws IOException {
	/*
	 * reply doesn't need a thing
	 */
    }

    protected void
    execute() throws IOException {

	// -1 is the value sent for all three when no device is open; these assignments run before the
	// open check so that path sends them.
	targetlun = (short)-1;
	targetid = (short)-1;
	targetcontroller = (short)-1;

	if(!ndmpdScsi.opened()) {
	    errcode = NdmpCons.NDMP_DEV_NOT_OPEN_ERR;
	}
	else {
	    // These values are read from the device object only while it is open.
	    targetcontroller = ndmpdScsi.getHostAdapter();
	    targetid = ndmpdScsi.getTargetId();
	    targetlun = ndmpdScsi.getTargetLun();
	    errcode = NdmpCons.NDMP_NO_ERR;
	}

	synchronized(output) {
	    output.markStartRec();

	    writeHeader();

	    output.putLong(errcode);
	    // The order is controller, id, lun, each as a short.
	    output.putShort(targetcontroller);
	    output.putShort(targetid);
	    output.putShort(targetlun);

	    output.markEndRec();
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(30, "Error code: "+ NdmpCons.ErrStrings[errcode]);
	debug.println(30, "Target adapater: "+targetcontroller);
	debug.println(30, "Target id: "+targetid);
	debug.println(30, "Target lun: "+targetlun);
    }

    protected
    NdmpdMessageScsiGetStateReply(int seq, NdmpdScsi ndmpdScsi
				 , NdmpdInput input, NdmpdOutput output) {
	super(seq);
	method =	NdmpCons.NDMP_SCSI_GET_STATE;
	name =		"NDMP_SCSI_GET_STATE";
	this.ndmpdScsi = 	ndmpdScsi;
	this.input =	input;
	this.output =	output;
    }
}
