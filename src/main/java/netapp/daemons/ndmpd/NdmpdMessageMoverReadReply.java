/*
 * Accepts a mover read request that sets the offset and length of the next read and wakes the
 * stream user to perform it. The reply holds only an error code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;

class NdmpdMessageMoverReadReply extends NdmpdMessage {

  private NdmpdMover ndmpdMover;
  private long       offset;
  private long       length;
  private int        errcode;

  protected void readBody() throws IOException {

    // Each 64-bit value arrives as two 32-bit words joined by toLong. Java evaluates arguments
    // left to right, so the first word read becomes the first argument.
    offset = NdmpCons.toLong(input.getLong(), input.getLong());
    length = NdmpCons.toLong(input.getLong(), input.getLong());
  }

  protected void execute() throws IOException {

    // requires an active mover in write mode over TCP with no pending read
    if ((ndmpdMover.getState() != NdmpdMover.STATE_ACTIVE) ||
      (ndmpdMover.getMode() != NdmpCons.NDMP_MOVER_MODE_WRITE) ||
      (ndmpdMover.getBytesLeftToRead() > 0) ||
      (ndmpdMover.getDataConnectionType() != NdmpCons.NDMP_ADDR_TCP)) {

      // Offset and length stay in the fields for writeLog even when the request is refused.
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    } else {

      ndmpdMover.setReadOffset(offset);
      ndmpdMover.setReadLen(length);

      // The window values are stored before the stream user is woken.
      ndmpdMover.continueStreamUser();
      errcode = NdmpCons.NDMP_NO_ERR;
    }

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.putLong(errcode);
      output.markEndRec();
    }
  }

  protected void writeLog(NdmpDebug debug) {
    debug.println(30,
      "Error code: " + NdmpCons.ErrStrings[errcode]);
    debug.println(30,
      "Offset: " + offset);
    debug.println(30,
      "Length: " + length);
  }

  protected NdmpdMessageMoverReadReply(int replysequence, NdmpdMover mover,
    NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method = NdmpCons.NDMP_MOVER_READ;
    name   = "NDMP_MOVER_READ";

    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }

}
