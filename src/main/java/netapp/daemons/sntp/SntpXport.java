package netapp.daemons.sntp;

import java.net.InetAddress;
import java.util.Vector;

/**
 * A transport for SntpMessages.  Every message received is handed to
 * each registered SntpXportClient in the order they were added.
 *
 * @see netapp.daemons.sntp.InetSntpXport
 */

public abstract class SntpXport {

  protected int debugLevel_;

  /**
   * Holds SntpXportClient objects; the order of adding is the order of upcalls.
   */
  protected Vector clients_ = new Vector();

  public void setDebugLevel( int level ) {
    debugLevel_ = level;
  }

  public void addClient( SntpXportClient client ) throws SntpXportException {
    clients_.addElement( client );
  }

  /**
   * Drops all the registered clients.
   */

  public void resetClient() throws SntpXportException {
    clients_.removeAllElements();
  }

  protected void clientUpcall( InetAddress addr, int port, SntpMessage msg ) {
    // Copying first lets a client add clients or reset the list during its upcall without
    // disturbing this loop; the change applies from the next message.
    Object[] clients = new Object[ clients_.size() ];
    clients_.copyInto( clients );
    for ( int i = 0; i < clients.length; i++ ) {
      ((SntpXportClient) clients[ i ]).upcall( this, addr, port, msg );
    }
  }

  public abstract void send( SntpMessage msg, InetAddress dst, int dPort )
       throws SntpXportException, SntpEncoderException, java.io.IOException;

  public abstract String type();

  public abstract void discard();

  public abstract void startThread();

  public abstract int getLocalPort();

  public abstract boolean done();
}
