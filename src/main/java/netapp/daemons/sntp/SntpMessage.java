/*
 * Holds one NTP/SNTP message as public fields, filled either directly or through the full
 * constructor, and prints them for debugging. The four timestamps are 64-bit NTP values. print
 * writes each one in hex and, through SntpDate.convertToDate, as a java.util.Date.
 * referenceIdentifier is printed in hex.
 */
package netapp.daemons.sntp;

/**
 * The fields of an NTP/SNTP message (RFC 2030): a 48-byte header and
 * an optional authenticator (key identifier and digest).
 */

public class SntpMessage {

  public byte leapIndicator;
  public byte version;
  public byte mode;
  public byte stratum;
  public byte poll;
  public byte precision;
  public int rootDelay;
  public int rootDispersion;
  public int referenceIdentifier;
  public long referenceTimestamp;
  public long originateTimestamp;
  public long receiveTimestamp;
  public long transmitTimestamp;
  public int keyIdentifier;
  public byte[] extData;

  /**
   * A client request (version 3, mode 3).
   */

  public SntpMessage() {
    // Only version and mode are nonzero here. Leap indicator, stratum, poll, precision, delays,
    // identifier and all four timestamps are 0, and there is no authenticator (keyIdentifier 0,
    // extData null).
    this( (byte) 0, (byte) 3, (byte) 3, (byte) 0, (byte) 0, (byte) 0,
          0, 0, 0, 0L, 0L, 0L, 0L, 0, null );
  }

  public SntpMessage( byte leapIndicator, byte version, byte mode,
                      byte stratum, byte poll, byte precision,
                      int rootDelay, int rootDispersion,
                      int referenceIdentifier, long referenceTimestamp,
                      long originateTimestamp, long receiveTimestamp,
                      long transmitTimestamp, int keyIdentifier,
                      byte[] extData ) {
    this.leapIndicator = leapIndicator;
    this.version = version;
    this.mode = mode;
    this.stratum = stratum;
    this.poll = poll;
    this.precision = precision;
    this.rootDelay = rootDelay;
    this.rootDispersion = rootDispersion;
    this.referenceIdentifier = referenceIdentifier;
    this.referenceTimestamp = referenceTimestamp;
    this.originateTimestamp = originateTimestamp;
    this.receiveTimestamp = receiveTimestamp;
    this.transmitTimestamp = transmitTimestamp;
    this.keyIdentifier = keyIdentifier;
    this.extData = extData;
  }

  public void printTime( java.io.PrintStream str, String name, long ts ) {
    // A zero timestamp converts to 0 ms, and 0 is what suppresses the date. So a nonzero timestamp
    // equal to EPOCH_OFFSET << 32, which is 1970-01-01 00:00:00.000, also prints without a date.
    long date = SntpDate.convertToDate( ts );
    str.print( name + " " + Long.toHexString( ts ) +
               (( date != 0 ) ? " (" + new java.util.Date( date ) + ")" : "" ));
  }

  public void print( java.io.PrintStream str ) {
    str.println( "leapIndicator " + leapIndicator + ", version " + version +
                 ", mode " + mode + ", stratum " + stratum +
                 ", poll " + poll + ", precision " + precision );
    str.println( "rootDelay " + rootDelay + ", rootDispersion " +
                 rootDispersion + ", referenceIdentifier " +
                 Integer.toHexString( referenceIdentifier ));
    // printTime leaves its line open, so each call is followed by println.
    printTime( str, "referenceTimestamp", referenceTimestamp );
    str.println();
    printTime( str, "originateTimestamp", originateTimestamp );
    str.println();
    printTime( str, "receiveTimestamp", receiveTimestamp );
    str.println();
    printTime( str, "transmitTimestamp", transmitTimestamp );
    str.println();
  }
}
