package netapp.daemons.sntp;

import java.net.InetAddress;

/**
 * A simple utility class which upcalls any received packet to an outputstream.
 * It is used primarily for debugging
 */

public class DebugXportClient implements SntpXportClient {

  /**
   * Every upcall writes to this stream; it is stored as given, so a null stream makes the first
   * upcall throw.
   */
  protected java.io.PrintStream str_;

  /**
   * An upcall containing an SntpMessage <p>
   *
   * @param xport the originating transport instance
   * @param addr the source address <p>
   * @param port the source port <p>
   * @param msg the SntpMessage <p>
   */

  public void upcall( SntpXport xport, InetAddress addr, int port, 
		      SntpMessage msg ) {

    str_.println( "Received: " 
                  + xport.type() + ", " 
		  + addr.getHostAddress() + ", " 
		  + port );

    msg.print( str_ ) ;

    long date = SntpDate.convertToDate( msg.receiveTimestamp );

    // Only a nonzero result is turned into a Date; zero is printed as the raw value alone.
    if ( date != 0 ) {
      java.util.Date d = new java.util.Date( date );
      str_.println( 
        "Date (long) " + date );
      str_.println(
        "Date is : " + d.toString() );
    } else {
      str_.println( "Date (long) 0" );
    }
  }
  
  /**
   * Public constructor
   *
   * @param str the PrintStream to write to
   */

  public DebugXportClient( java.io.PrintStream str ) {
    str_ = str;
  }
}
