/*
 * Handles an NDMP_SCSI_OPEN request. readBody reads the device name. execute may add a /dev/
 * prefix, refuses if the shared SCSI or tape device is already open, and otherwise tries to open
 * the SCSI device. Each outcome and each exception maps to one error code, and the reply is always
 * written in the finally block.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.device.DeviceBusyException;
import netapp.device.DeviceNotFoundException;

class NdmpdMessageScsiOpenReply extends NdmpdMessage {
    private String     devicename;
    private NdmpdScsi  ndmpdScsi;
    private NdmpdTape  ndmpdTape;
    private int        errcode;
    private Exception  exception;

    protected void
    readBody() throws IOException {
	devicename = input.getString();
    }

    protected void
    execute() throws IOException {
	exception = null;
	try {
	    // Names starting with "mc" or "spt" get a /dev/ prefix, so "mc0" becomes "/dev/mc0"; other
	    // names are used as given. A name too short for substring throws, for example "st" at the
	    // three-character check, and ends as NDMP_NO_DEVICE_ERR in the general catch.
	    if(devicename.substring(0,2).equals("mc")) {
		devicename = "/dev/" + devicename;
	    }
	    else if(devicename.substring(0, 3).equals("spt")) {
		devicename = "/dev/" + devicename;
	    }

	    // Only one device may be open at a time across SCSI and tape, so an open tape also blocks
	    // this request.
	    if((ndmpdScsi.opened()) || (ndmpdTape.opened())) {
		errcode = NdmpCons.NDMP_DEVICE_OPENED_ERR;
	    }
	    else if(!ndmpdScsi.open(devicename)) {
		errcode = NdmpCons.NDMP_DEVICE_BUSY_ERR;
	    }
	    else {
		errcode = NdmpCons.NDMP_NO_ERR;
	    }
	}
	catch (DeviceNotFoundException e) {
	    errcode = NdmpCons.NDMP_NO_DEVICE_ERR;
	    exception = e;
	}
	catch (DeviceBusyException e) {
	    errcode = NdmpCons.NDMP_DEVICE_BUSY_ERR;
	    exception = e;
	}
	catch (Exception e) {
	    // Any other failure, including a null or short name, is reported as no device.
	    errcode = NdmpCons.NDMP_NO_DEVICE_ERR;
	    exception = e;
	}
	finally {
	    // The reply is written from finally, so the client gets an error code on every path that
	    // sets one.
	    synchronized(output) {
		output.markStartRec();

		writeHeader();

		output.putLong(errcode);

		output.markEndRec();
	    }
	}
    }

    protected void
    writeLog(NdmpDebug debug) {
	debug.println(30, "Error code: "+ NdmpCons.ErrStrings[errcode]);
	debug.println(30, "Device name: "+devicename);

	if (exception != null)
	    debug.println(50, exception, "Exception: ");
    }

    protected
    NdmpdMessageScsiOpenReply(int seq, NdmpdScsi ndmpdScsi
			, NdmpdTape ndmpdTape, NdmpdInput input
			, NdmpdOutput output) {
	super(seq);
	method =	NdmpCons.NDMP_SCSI_OPEN;
	name =		"NDMP_SCSI_OPEN";
	this.ndmpdScsi = 	ndmpdScsi;
	this.ndmpdTape = 	ndmpdTape;
	this.input =	input;
	this.output =	output;
    }
}
