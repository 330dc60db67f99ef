/*
 * Replies to a request that arrived before authentication. The header echoes the request's message
 * type and carries the not-authorized error, with no body.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageNotAuthenticatedMessageReply extends NdmpdMessage {

  protected void readBody() throws IOException {
  }

  protected void execute() throws IOException {

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug) {
  }


  /**
   * No input is taken, since the refused request's body is never read.
   */
  protected NdmpdMessageNotAuthenticatedMessageReply(int replysequence, int mtype,
    NdmpdOutput output) {
    super(replysequence);

    method = mtype;
    name   = "NDMP_NOT_AUTHORIZED_MESSAGE";
    error  = NdmpCons.NDMP_NOT_AUTHORIZED_ERR;

    this.output = output;
  }

}
