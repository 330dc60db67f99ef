package netapp.daemons.sntp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A class providing InetAddress based transport using DatagramSockets
 *
 * The transport can be set up as either a NTP client or server. In the latter 
 * case, a fixed port number (such as NTP_PORT or RFC868_PORT) is used.
 *
 * To use this class, an instance of this class is created and initialized 
 * with an SntpEncoder instance and registered with a set of SntpXportClients. 
 * Then to send using the transport, a netapp.daemons.sntp.SntpMessage is 
 * sent to an InetAddress and port.  Any 
 * datagrams received on the transport are 
 * then passed up to the SntpXportClient instances.<p>
 *
 * @see netapp.daemons.sntp.SntpXport
 * @see netapp.daemons.sntp.JavaSntpEncoder
 */

public class InetSntpXport extends SntpXport implements Runnable {

  public static final int NTP_PORT = 123;

  public final static int RFC868_PORT = 37;

  /**
   * Size of the reused receive buffer; the socket cuts longer datagrams to this many bytes.
   */
  public final static int SNTP_PACKET_SZ = 1024;

  /**
   * Listener lifecycle: S_NEW until run starts, S_RUNNING inside the loop, S_DONE after it exits.
   */
  protected final static int S_NEW = 0;
  protected final static int S_RUNNING = 1;
  protected final static int S_DONE = 2;

  protected DatagramSocket sock_;

// Locking prevents discard from nulling out sock_ while it's in use

  protected Integer sockLock_;

  protected SntpEncoder encoder_;
  protected int port_;

  protected java.lang.Thread xportThread_;

  protected boolean discard_;
  protected int xportState_;

  public InetSntpXportStats stats_;

  /**
   * Sends an SntpMessage to a specified address and port.  This 
   * functional interface enables one to process an upcalled response 
   * fully and then reuse the upcalled message or to form additional 
   * messages to other hosts and/or ports.
   *
   * @param msg the SntpMessage to send
   * @param dst the destination InetAddress
   * @param dPort the destination port
   *
   * @exception SntpXportException indicates that the transport has been 
   * taken down or is unable for some other reason to accept the message.
   * @exception SntpEncoderException indicates an exception in the encoder
   * @exception java.io.IOException signals a socket error
   *
   * @see netapp.daemons.sntp.SntpMessage
   */

  public void send( SntpMessage msg, InetAddress dst, int dPort ) 
       throws SntpXportException, 
              SntpEncoderException,
              java.io.IOException {

    // discard nulls sock_, so any send after discard fails here instead of reaching the socket.
    if ( sock_ == null ) {
      stats_.nSntpXportException++;
      throw new SntpXportException( "Socket uninitialized" );
    }

    try {
      byte[] bsend = encoder_.encode( this, msg );
      
      if ( debugLevel_ == 2 ) {
        netapp.daemons.sntp.DumpBytes.dump( bsend, 0, bsend.length, 0 );
      }
      DatagramPacket sndPkt = new DatagramPacket( bsend, bsend.length, 
	dst, dPort );
	
      sock_.send( sndPkt );
    } catch ( SntpEncoderException sen ) {
      stats_.nSntpEncoderException++;
      throw( sen );
    } catch ( Exception e ) {
      stats_.nUnknownException++;
      throw( new SntpXportException( e.toString() ) );
    }
  }

  /**
   * A standard interface to a self-identifying character string
   *
   * @return String which represents the DatagramSocket transport
   */

  public String type() {
    return( "UDP/IP" );
  }

  /**
   * Use to flush the internal buffers, release the datagram socket, 
   * and kill the listener thread.
   */

  public synchronized void discard() {
    if ( debugLevel_ == 2 ) {
      System.out.println( 
        "InetSntpXport.discard called on " + this +
        "xportThread_ " + xportThread_ );
    }
    // Set first so the receive loop stops at its next check, whether receive returns a packet or
    // fails.
    discard_ = true;
    try {
      // Errors from resetClient are ignored so the socket is still closed.
      resetClient();
    } catch( Exception e ) { }
    if ( xportThread_ != null ) {
      if ( debugLevel_ == 2 ) {
        System.out.println( "calling interrupt" );
      }
      // Closing the socket below is what releases a thread blocked in DatagramSocket.receive;
      // receive then throws, run counts it, and the loop condition ends the thread.
      xportThread_.interrupt();
    }
    synchronized( sockLock_ ) {
try {
      if ( sock_ != null ) {
        if ( debugLevel_ == 2 ) {
          System.out.println( "calling close" );
        }
        sock_.close();
        sock_ = null;
      }
} catch ( Exception e ) {
}
    }
  }

  /**
   * Can be called only once: the thread is created unstarted in the constructor, a second start
   * throws IllegalThreadStateException, and after run ends xportThread_ is null.
   */
  public void startThread() {
    xportThread_.start();
  }

  /**
   * All the work actually gets done here.  This method is run
   * as an independent thread.
   */

  public void run() {
    // One buffer and one packet are reused for every receive.
    byte[] brecv = new byte[SNTP_PACKET_SZ];
    DatagramPacket rcvdPkt = 
      new DatagramPacket( brecv, SNTP_PACKET_SZ );
    SntpMessage msg;
    java.io.PrintStream str = System.out;

    xportState_ = S_RUNNING;
    if ( debugLevel_ == 2 ) {
      System.out.println( 
        "xportThread_ " + xportThread_ + " started" );
    }
    while ( !discard_ && sock_ != null ) {
      try {
        if ( debugLevel_ == 2 ) {
          System.out.println( "InetSntpXport.run: waiting on receive" );
        }
//  force all incoming packet lengths back - do this here so that
//  payload can be owned entirely by caller once upcall is done

        rcvdPkt.setLength( SNTP_PACKET_SZ );

        // Blocks until a datagram arrives or the socket is closed.
        sock_.receive( rcvdPkt );

        // discard may run while receive is blocked; a packet arriving then is dropped rather than
        // decoded.
        if ( discard_ ) {
          if ( debugLevel_ == 2 ) {
            System.out.println( "InetSntpXport.run: discard after rcv" );
          }
          break;
        }
     
        long initTs = System.currentTimeMillis();
        msg = encoder_.decode( this, rcvdPkt.getData() );
        if ( debugLevel_ == 2 ) {
          System.out.print( "Received time from " +
            rcvdPkt.getAddress() + "/" +
            rcvdPkt.getPort() + ": " );
          msg.printTime( str, "receiveTimestamp", msg.receiveTimestamp );
          System.out.println( );
        }

        // Checked again because discard may happen during decoding; once discard_ is seen, no
        // upcall is made.
        if ( discard_ ) {
          if ( debugLevel_ == 2 ) {
            System.out.println( "InetSntpXport.run: discard before upcall" );
          }
          break;
        }
        clientUpcall( rcvdPkt.getAddress(), 
                      rcvdPkt.getPort(), msg );

      } catch ( java.io.IOException ioe ) {
        if ( debugLevel_ == 2 ) {
          System.out.println( "InetSntpXport.run: IOException received" );
        }
        stats_.nIOException++;
        continue;
      } catch ( SntpEncoderException sene ) {
        if ( debugLevel_ == 2 ) {
          System.out.println( "InetSntpXport.run: SntpEncoderException rcved" );
        }
        stats_.nSntpEncoderException++;
        continue;
      } catch ( Exception e ) {
        if ( debugLevel_ == 2 ) {
          System.out.println( "InetSntpXport.run: Exception received" );
        }
        stats_.nUnknownException++;
        continue;
      }
    }
    if ( debugLevel_ == 2 ) {
      System.out.println( "xportThread_ " + xportThread_ +
        " exiting, discard_ " + discard_ );
    }
    // Done under sockLock_ so this close cannot interleave with the close-and-null in discard.
    synchronized( sockLock_ ) {
try {
      if ( sock_ != null ) {
        sock_.close();
      }
} catch ( Exception e ) {
}
    }
    // Cleared so a later discard does not interrupt a finished thread; done() reports true from
    // here on.
    xportThread_ = null;
    xportState_ = S_DONE;
    if ( debugLevel_ == 2 ) {
      System.out.println( "xportThread_ done" );
    }
  }

  /**
   * The port actually bound, so with the no-argument constructor it is the system-chosen port.
   */
  public int getLocalPort() {
    return( port_ );
  }

  /**
   * True only after run has exited; a transport whose thread was never started stays false.
   */
  public boolean done() {
    if ( xportThread_ != null && debugLevel_ == 2 ) {
      System.out.println( "done: xportThread_ " + xportThread_ +
        "state: " + xportState_ );
    }
    return( xportState_ == S_DONE );
  }

  /**
   * Public constructor
   *
   * @param encoder swaps bytes between a byte array and an SntpMessage 
   */

  public InetSntpXport( SntpEncoder encoder ) 
    throws SntpXportException {
    xportState_ = S_NEW;

    // The thread name joins the caller's thread name and the bound port, e.g. "main" and port
    // 51234 give "main_InetSntp_51234".
    String threadName = java.lang.Thread.currentThread().getName() +
      "_InetSntp_";

    stats_ = new InetSntpXportStats();

    encoder_ = encoder;
    try {
      sock_ = new DatagramSocket();
      // sockLock_ exists only once the socket was created; run and discard both synchronize on it.
      sockLock_ = new Integer( 0 );
      port_ = sock_.getLocalPort();
      discard_ = false;
      // Created but not started; startThread starts it.
      xportThread_ = new Thread( this, threadName + port_ );
    } catch ( SocketException se ) {
      stats_.nSocketException++;
      if ( debugLevel_ >= 1 ) {
        System.out.println( "Socket exception in InetSntpXport: " +
          se.toString() + "\n" +
          "Encoder: " + encoder );
      }
      throw new SntpXportException( "Socket exception: " + 
        se.toString() );
    } catch ( IllegalThreadStateException itse ) {
      stats_.nIllegalThreadStateException++;
      throw new SntpXportException( "Thread state exception" +
        itse.toString() );
    } catch ( Exception e ) {
      stats_.nUnknownException++;
      throw new SntpXportException( e.toString() );
    }
  }

  /**
   * Public constructor
   *
   * @param encoder swaps bytes between a byte array and an SntpMessage 
   * @param port the port to listen on
   */

  public InetSntpXport( SntpEncoder encoder, int port ) 
      throws SntpXportException {

    xportState_ = S_NEW;
    stats_ = new InetSntpXportStats();
    encoder_ = encoder;
    try {
      // A fixed port such as NTP_PORT makes this a server transport; port 0 binds a system-chosen
      // port, which port_ then records.
      sock_ = new DatagramSocket( port );
      sockLock_ = new Integer( 0 );
      port_ = sock_.getLocalPort();
      discard_ = false;
      xportThread_ = new Thread( this );
    } catch ( SocketException se ) {
      stats_.nSocketException++;
      // Unlike the other constructor, this message is printed at every debug level.
      System.out.println( "Socket exception in InetSntpXport: " +
        se.toString() + "\n" +
        "Encoder: " + encoder + " Port: " + port );
      throw new SntpXportException( "SocketException" + 
        se.toString() );
    } catch ( IllegalThreadStateException itse ) {
      stats_.nIllegalThreadStateException++;
      throw new SntpXportException( "Thread state exception" +
        itse.toString() );
    } catch ( Exception e ) {
      stats_.nUnknownException++;
      throw new SntpXportException( e.toString() );
    }
  }
}
