/*
 * Handles a mover stop request by asking the mover to return to idle. If it accepts, the session
 * gets a new mover, and the one-code reply reports either success or an illegal-state error.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageMoverStopReply extends NdmpdMessage {

  private Ndmpd      session;
  private NdmpdMover ndmpdMover;
  private int        errcode;

  protected void readBody() throws IOException {}

  protected void execute() throws IOException {

    // back to idle; on success the session gets a fresh mover
    if (ndmpdMover.setState(NdmpdMover.STATE_IDLE)) {
      // The session replaces its mover only after the old one has accepted idle; this handler
      // still holds the old one.
      session.newMover();
      errcode = NdmpCons.NDMP_NO_ERR;
    } else {
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.putLong(errcode);
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug) {
    debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
  }


  protected NdmpdMessageMoverStopReply(int replysequence, Ndmpd session, NdmpdMover mover,
    NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_STOP;
    name      = "NDMP_MOVER_STOP";

    this.session = session;
    ndmpdMover   = mover;

    this.input  = input;
    this.output = output;
  }

}
