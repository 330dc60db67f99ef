/*
 * Resumes a paused mover. The state goes back to active before the stream user is told to
 * continue, and any other state gets an illegal-state error in the one-code reply.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageMoverContinueReply extends NdmpdMessage {

  private NdmpdMover ndmpdMover;
  private int        errcode;

  protected void readBody() throws IOException {
  }

  protected void execute() throws IOException {

    // paused (3) -> active (2)
    if (ndmpdMover.getState() == NdmpdMover.STATE_PAUSED) {
      ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);
      ndmpdMover.continueStreamUser();
      errcode = NdmpCons.NDMP_NO_ERR;
    } else {
      // A mover that is already active also lands here.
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


  protected NdmpdMessageMoverContinueReply(int replysequence, NdmpdMover mover,
    NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_CONTINUE;
    name      = "NDMP_MOVER_CONTINUE";

    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }

}
