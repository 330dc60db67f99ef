/*
 * Replies to a request whose body could not be decoded. The reply echoes the request's message id
 * and method and carries only the XDR decode error code. The exception passed in is kept only so
 * writeLog can print it.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.onc.rpc.XDRRMException;

class NdmpdMessageInvalidBodyMessageReply extends NdmpdMessage {

    private int errcode;
    private XDRRMException xdrexc;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        errcode = NdmpCons.NDMP_XDR_DECODE_ERR;

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {

        // The exception may be null, and then nothing is logged.
        if (xdrexc != null) {
            dbg.println(50, xdrexc, "XDRRMException: ");
        }
    }

    protected NdmpdMessageInvalidBodyMessageReply(int messageID, int method_, XDRRMException xdrexc_,
            NdmpdOutput output_) {
        super(messageID);
        method = method_;
        name = "NDMP_INVALID_BODY_MESSAGE";
        xdrexc = xdrexc_;
        output = output_;
    }
}
