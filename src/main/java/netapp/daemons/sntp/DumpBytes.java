package netapp.daemons.sntp;

/**
 * Prints bytes in hex, 16 to a line, for debugging.
 */

public class DumpBytes {

  /**
   * @param b the bytes
   * @param off the first byte to print
   * @param len how many bytes to print
   * @param base the address shown for the first byte
   */

  public static void dump( byte[] b, int off, int len, int base ) {
    StringBuffer line = new StringBuffer();
    for ( int i = 0; i < len; i++ ) {
      // Every 16 bytes a new line begins, and the previous one is printed first.
      if ( i % 16 == 0 ) {
        if ( i > 0 ) {
          System.out.println( line.toString() );
        }
        line.setLength( 0 );
        String a = Integer.toHexString( base + i );
        // The address is padded to 4 hex digits, e.g. 0x1a gives "001a:"; longer addresses are
        // printed whole.
        line.append( "0000".substring( Math.min( 4, a.length() )) + a + ":" );
      }
      int v = b[ off + i ] & 0xff;
      line.append( v < 16 ? " 0" : " " ).append( Integer.toHexString( v ));
    }
    // This prints the last, possibly partial, line; a len of 0 prints nothing.
    if ( line.length() > 0 ) {
      System.out.println( line.toString() );
    }
  }
}
