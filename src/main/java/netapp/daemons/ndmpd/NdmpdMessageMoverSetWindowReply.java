/*
 * Sets the mover's window, an offset and a length each sent as two 32-bit words, when the mover is
 * listening or paused. Otherwise the reply reports an illegal-state error.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageMoverSetWindowReply extends NdmpdMessage {

  private NdmpdMover ndmpdMover;
  private long       windowOffset;
  private long       windowLen;
  private int        errcode;

  protected void readBody() throws IOException {

    windowOffset = NdmpCons.toLong(input.getLong(), input.getLong());
    windowLen    = NdmpCons.toLong(input.getLong(), input.getLong());
  }

  protected void execute() throws IOException {

    // only allowed while listening (1) or paused (3)
    if ((ndmpdMover.getState() == NdmpdMover.STATE_LISTEN) ||
      (ndmpdMover.getState() == NdmpdMover.STATE_PAUSED)) {
      // The values are stored with no range checks, so any 64-bit offset and length, zero
      // included, are accepted.
      ndmpdMover.setWindowOffset(windowOffset);
      ndmpdMover.setWindowLen(windowLen);

      errcode = NdmpCons.NDMP_NO_ERR;
    } else {
      // An idle or active mover keeps its previous window.
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.putLong(errcode);
      output.markEndRec();
    }
  }

  /**
   * These lines print the requested values, not the ones held by the mover.
   */
  protected void writeLog(NdmpDebug debug) {
    debug.println(30, "Window offset: " + windowOffset);
    debug.println(30, "Window length: " + windowLen);
    debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);
  }


  protected NdmpdMessageMoverSetWindowReply(int replysequence, NdmpdMover mover,
    NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_SET_WINDOW;
    name      = "NDMP_MOVER_SET_WINDOW";

    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }

}
