/*
 * Handles a data stop request: if the data side accepts the move to idle, the session gets a new
 * data object, and in protocol version 1 a new mover too, and the reply carries no error;
 * otherwise it carries an illegal-state error.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageDataStopReply extends NdmpdMessage {

    private Ndmpd session;
    private NdmpdData ndmpdData;
    private int errcode;

    protected void readBody() throws IOException {}

    protected void execute() throws IOException {

        // setState reports whether the change was accepted, and only then is session state
        // replaced.
        if (ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_IDLE)) {
            session.newData();

            if (version == 1) {
                session.newMover();
            }

            errcode = NdmpCons.NDMP_NO_ERR;
        }
        else {
            errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
        }

        synchronized (output) {
            output.markStartRec();
            writeHeader();
            output.putLong(errcode);
            output.markEndRec();
        }
    }

    protected void writeLog(NdmpDebug dbg) {
        dbg.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
    }

    protected NdmpdMessageDataStopReply(int messageID, Ndmpd session_, NdmpdData ndmpdData_,
            NdmpdInput input_, NdmpdOutput output_) {
        super(messageID);
        method = NdmpCons.NDMP_DATA_STOP;
        name = "NDMP_DATA_STOP";
        session = session_;
        ndmpdData = ndmpdData_;
        input = input_;
        output = output_;
    }
}
