/*
 * Handles a mover abort request. readBody reads nothing, and execute tears down the mover's
 * streams according to its current state. The reply record holds only an error code, which
 * writeLog then prints.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageMoverAbortReply extends NdmpdMessage {

  private NdmpdMover ndmpdMover;
  private int        errcode;

  protected void readBody() throws IOException {
  }

  protected void execute() throws IOException {

    // mover states: 1 = listen, 2 = active, 3 = paused
    if (ndmpdMover.getState() == NdmpdMover.STATE_LISTEN) {
      // Only the listen branch clears the acceptor and socket references; active and paused movers
      // just have their streams aborted.
      ndmpdMover.setSocketAcceptor(null);
      ndmpdMover.setSocket(null);
      ndmpdMover.abortMoveletStreams();
      errcode = NdmpCons.NDMP_NO_ERR;
    } else if ((ndmpdMover.getState() == NdmpdMover.STATE_ACTIVE) ||
               (ndmpdMover.getState() == NdmpdMover.STATE_PAUSED)) {
      ndmpdMover.abortMoveletStreams();
      errcode = NdmpCons.NDMP_NO_ERR;
    } else {
      // Every other state also gets the no-error code, so abort is never refused.
      errcode = NdmpCons.NDMP_NO_ERR;
    }


    // Holding the output lock from markStartRec to markEndRec keeps this record from interleaving
    // with any other writer that also locks output.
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


  protected NdmpdMessageMoverAbortReply(int replysequence, NdmpdMover mover,
    NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_ABORT;
    name      = "NDMP_MOVER_ABORT";

    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }
}
