/*
 * Handles a mover connect request, where the mover becomes the connecting side of a data
 * connection. readBody reads the mode and an address whose fields depend on the connection type.
 * execute requires an idle mover in read or write mode, then either pairs a local connection with
 * a listening data server or opens a TCP socket to the given address. On success the mode and type
 * are stored on the mover and, for TCP, its thread is loaded; the reply carries only the error
 * code.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

class NdmpdMessageMoverConnectReply extends NdmpdMessage {

  private NdmpdMover ndmpdMover;
  private NdmpdData  ndmpdData;
  /**
   * These fields are filled by readBody, and only those matching dataConnectionType are set; the
   * rest keep their defaults.
   */
  private int        mode;
  private int        dataConnectionType;
  private int        tcpIpAddr;
  private short      tcpPort;
  private int        fcLoopId;
  private byte[]     ipcCommData;
  private int        errcode;
  /**
   * Holds the IOException from a failed TCP connect so writeLog can print it; it stays null
   * otherwise.
   */
  private Exception  exception;

  protected void readBody() throws IOException {

    mode               = input.getLong();
    dataConnectionType = input.getLong();

    // address types: 0 = local, 1 = TCP, 2 = FC, 3 = IPC
    switch (dataConnectionType) {
      // An unknown type reads nothing more, and execute then rejects it in its default case.
      case NdmpCons.NDMP_ADDR_LOCAL:
        ;
        break;
      case NdmpCons.NDMP_ADDR_TCP:
        tcpIpAddr = input.getLong();
        tcpPort   = input.getShort();
        break;
      case NdmpCons.NDMP_ADDR_FC:
        fcLoopId = input.getLong();
        break;
      case NdmpCons.NDMP_ADDR_IPC:
        ipcCommData = input.getBytes();
        break;
    }
  }

  protected void execute() throws IOException {

    String host = null;

    if (ndmpdMover.getState() != NdmpdMover.STATE_IDLE) {
      errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
    } else if ((mode != NdmpCons.NDMP_MOVER_MODE_READ) && (mode != NdmpCons.NDMP_MOVER_MODE_WRITE)) {
      errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
    } else {

      switch (dataConnectionType) {
        case NdmpCons.NDMP_ADDR_LOCAL:

          // A local connection works only if this session's data server is already listening; both
          // sides are then moved on together.
          if (ndmpdData.getState() == NdmpCons.NDMP_DATA_STATE_LISTEN) {
            ndmpdData.setState(NdmpCons.NDMP_DATA_STATE_CONNECTED);
            ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);
          } else {
            errcode = NdmpCons.NDMP_ILLEGAL_STATE_ERR;
          }
          break;

        case NdmpCons.NDMP_ADDR_TCP:

          // The 32-bit address is split into four octets, high byte first; for example 0xC0A80001
          // becomes 192.168.0.1.
          host =  String.valueOf((tcpIpAddr >> 24) & 0xff) + "." +
            String.valueOf((tcpIpAddr >> 16) & 0xff) + "." +
            String.valueOf((tcpIpAddr >> 8) & 0xff) + "." +
            String.valueOf(tcpIpAddr & 0xff);

          try {

            int port = new Short(tcpPort).intValue();

            // the port arrives as a signed short
            if (port < 0) {
              // For example, a wire value of -25536 becomes 40000.
              port += 65536;
            }

            Socket s = new Socket(InetAddress.getByName(host), port);

            // The mover stores the connected socket's own address and port, which a later
            // get-state reply reports.
            ndmpdMover.setTcpIpAddr(s.getInetAddress());
            ndmpdMover.setTcpPort(new Integer(s.getPort()).shortValue());
            ndmpdMover.setSocket(s);
            ndmpdMover.setState(NdmpdMover.STATE_ACTIVE);

            errcode = NdmpCons.NDMP_NO_ERR;

          } catch (IOException e) {
            exception = e;
            errcode   = NdmpCons.NDMP_CONNECT_ERR;
          }
          break;

        case NdmpCons.NDMP_ADDR_FC:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          break;

        case NdmpCons.NDMP_ADDR_IPC:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          break;

        default:
          errcode = NdmpCons.NDMP_ILLEGAL_ARGS_ERR;
          break;
      }
    }


    // Mode and type are set only here, so a refused request leaves the mover's previous values in
    // place.
    if (errcode == NdmpCons.NDMP_NO_ERR) {
      ndmpdMover.setMode(mode);
      ndmpdMover.setDataConnectionType(dataConnectionType);

      if (dataConnectionType == NdmpCons.NDMP_ADDR_TCP) {
        ndmpdMover.loadMoverThread();
      }
    }

    synchronized (output) {
      output.markStartRec();
      writeHeader();
      output.putLong(errcode);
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


  protected NdmpdMessageMoverConnectReply(int replysequence, NdmpdData data,
    NdmpdMover mover, NdmpdInput input, NdmpdOutput output) {
    super(replysequence);

    method    = NdmpCons.NDMP_MOVER_CONNECT;
    name      = "NDMP_MOVER_CONNECT";

    ndmpdData  = data;
    ndmpdMover = mover;

    this.input  = input;
    this.output = output;
  }

}
