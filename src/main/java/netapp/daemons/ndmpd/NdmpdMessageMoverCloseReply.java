/*
 * Answers a mover close request. It closes the mover's streams when the mover is paused or active
 * and reports an illegal-state error otherwise, and the reply is the header followed by that
 * single error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageMoverCloseReply extends NdmpdMessage {

  private NdmpdMover ndmpdMover;
  private int        errcode;

  protected void readBody() throws IOException {
  }

  protected void execute() throws IOException {

    // only allowed while paused (3) or active (2)
    if ((ndmpdMover.getState() == NdmpdMover.STATE_PAUSED) ||
      (ndmpdMover.getState() == NdmpdMover.STATE_ACTIVE)) {

      ndmpdMover.closeMoveletStreams();

      errcode = NdmpCons.NDMP_NO_ERR;
    } else {
      // Close, unlike abort, is refused in the listen state and in every other state, without
      // touching the mover.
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


  protected NdmpdMessageMoverCloseReply(int replysequence, NdmpdMover mover,
    NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_CLOSE;
    name      = "NDMP_MOVER_CLOSE";

    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }
}
