/*
 * Replies to a request whose header was not accepted, sending a record with a header and no body
 * and setting the inherited error field to not-supported.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageInvalidHeaderMessageReply extends NdmpdMessage {

    private int errcode;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        // With no output stream there is nowhere to reply, so nothing is sent.
        if (output == null) {
            return;
        }

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {}

    protected NdmpdMessageInvalidHeaderMessageReply(int messageID, int method_, NdmpdOutput output_) {
        super(messageID);
        method = method_;
        name = "NDMP_INVALID_HEADER_MESSAGE";
        error = NdmpCons.NDMP_NOT_SUPPORTED_ERR;
        output = output_;
    }
}
