/*
 * Handles a mover listen request, where this side opens a server socket and waits for the peer. In
 * version 2, an idle mover asked for data mode over TCP makes the data server listen through a
 * data socket acceptor. Otherwise an idle mover in read or write mode listens itself, over TCP
 * through a mover socket acceptor or over a local connection needing no setup. The reply echoes
 * the error code, the connection type and its address fields.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.ServerSocket;

class NdmpdMessageMoverListenReply extends NdmpdMessage {

  private int       mode;
  private int       dataConnectionType;
  private NdmpdData ndmpdData;
  private NdmpdMover ndmpdMover;
  private int       errcode;
  /**
   * Holds an IOException from opening the server socket, for writeLog.
   */
  private Exception exception;

  protected void readBody() throws IOException {
    mode               = input.getLong();
    dataConnectionType = input.getLong();
  }


  protected void execute() throws IOException {

    NdmpdMoverSocketAcceptor moverSocketAcceptor = null;
    ServerSocket ss = null;

    // version 2 no-action mode over TCP: the data server listens instead
    if ((mode == NdmpCons.NDMP_MOVER_MODE_DATA) &&
      (ndmpdMover.getState() == NdmpdMover.STATE_IDLE) &&
      (version == 2) &&
      (dataConnectionType == NdmpCons.NDMP_ADDR_TCP)) {

      try {

        // Port 0 asks the system for any free port, and the chosen one is read back with
        // getLocalPort.
        ss = new ServerSocket(0);

        // The data server and the mover record the same address and port, so the reply, which
        // reads them from the mover, reports where the data server listens.
        ndmpdData.setTcpIpAddr(ndmpdData.getClientAddr());
        ndmpdData.setTcpPort(ss.getLocalPort());

        ndmpdMover.setTcpIpAddr(ndmpdData.getClientAddr());
        ndmpdMover.setTcpPort(new Integer(ss.getLocalPort()).shortValue());

        NdmpdDataSocketAcceptor dataSocketAcceptor = new NdmpdDataSocketAcceptor(ss, ndmpdData);
        ndmpdData.setSocketAcceptor(dataSocketAcceptor);

        errcode = NdmpCons.NDMP_NO_ERR;

      } catch (IOException e) {
        exception          = e;
        // Falling back to local means the reply writes no address after the type.
        dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;

        if (moverSocketAcceptor != null) {
          moverSocketAcceptor.cleanup();
        }

        errcode = NdmpCons.NDMP_IO_ERR;
      }

      // Only the data server enters the listen state here; the mover's state is left as it was.
      if (errcode == NdmpCons.NDMP_NO_ERR) {
        ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_LISTEN);
        ndmpdData.setDataConnectionType(dataConnectionType);
        ndmpdMover.setMode(mode);
      }

    } else if ((ndmpdMover.getState() == NdmpdMover.STATE_IDLE) &&
      ((mode == NdmpCons.NDMP_MOVER_MODE_READ) ||
        (mode == NdmpCons.NDMP_MOVER_MODE_WRITE))) {

      switch (dataConnectionType) {
        case NdmpCons.NDMP_ADDR_LOCAL:
          // Only loopback is used for this option
          // Don't need to set up
          errcode = NdmpCons.NDMP_NO_ERR;
          break;

        case NdmpCons.NDMP_ADDR_TCP:
          try {
            ss = new ServerSocket(0);

            // The advertised address is the client address taken from the data server, and the
            // port is the one the new socket bound.
            ndmpdMover.setTcpIpAddr(ndmpdData.getClientAddr());
            ndmpdMover.setTcpPort(new Integer(ss.getLocalPort()).shortValue());

            moverSocketAcceptor = new NdmpdMoverSocketAcceptor(ss, ndmpdMover);
            ndmpdMover.setSocketAcceptor(moverSocketAcceptor);

            errcode = NdmpCons.NDMP_NO_ERR;

          } catch (IOException e) {
            exception          = e;
            dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;

            if (moverSocketAcceptor != null) {
              moverSocketAcceptor.cleanup();
            }

            errcode = NdmpCons.NDMP_IO_ERR;
          }
          break;

        case NdmpCons.NDMP_ADDR_FC:
          // Fibre channel and IPC are rejected, and the type is reset to local so the reply
          // carries no address fields.
          errcode            = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;
          break;

        case NdmpCons.NDMP_ADDR_IPC:
          errcode            = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          dataConnectionType = NdmpCons.NDMP_ADDR_LOCAL;
          break;

        default:
          // An unknown type keeps its value, so the reply echoes it with no address fields because
          // no reply case matches.
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          break;
      }

      // Only a successful setup moves the mover to listen and records mode and type; a failed
      // request leaves it idle.
      if (errcode == NdmpCons.NDMP_NO_ERR) {
        ndmpdMover.setState(NdmpdMover.STATE_LISTEN);
        ndmpdMover.setMode(mode);
        ndmpdMover.setDataConnectionType(dataConnectionType);
      }
    } else {
      // Reached when the mover is not idle or the mode fits neither branch; the type is echoed
      // unchanged.
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    }

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.putLong(errcode);
      output.putLong(dataConnectionType);

      switch (dataConnectionType) {
        case NdmpCons.NDMP_ADDR_LOCAL:
          // do nothing
          break;

        case NdmpCons.NDMP_ADDR_TCP:
          output.putLong(ndmpdMover. getTcpIpAddr());
          output.putShort(ndmpdMover. getTcpPort());
          break;

        case NdmpCons.NDMP_ADDR_FC:
          output.putLong(ndmpdMover.getFcLoopId());
          break;

        case NdmpCons.NDMP_ADDR_IPC:
          output.putBytes(ndmpdMover.getIpcCommData());
          break;
      }
      output.markEndRec();
    }
  }


  protected void writeLog(NdmpDebug debug) {
    debug.println(30, "Mode: " + mode);
    debug.println(30, "Data connection type: " + dataConnectionType);

    if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
      debug.println(30, "TCP Addr: " + ndmpdMover.getTcpIpAddr());
      debug.println(30, "TCP Port: " + ndmpdMover.getTcpPort());
    }
    debug.println(30, "Error code: " + NdmpCons.ErrStrings[errcode]);

    if (exception != null) {
      debug.println(50, exception, "IOException: ");
    }
  }


  protected NdmpdMessageMoverListenReply(int replysequence, NdmpdData data, NdmpdMover mover,
    NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_LISTEN;
    name      = "NDMP_MOVER_LISTEN";

    ndmpdData  = data;
    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }
}
