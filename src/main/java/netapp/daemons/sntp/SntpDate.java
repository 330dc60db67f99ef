package netapp.daemons.sntp;

/**
 * Converts between NTP timestamps (seconds since 1900 in the high 32
 * bits, a binary fraction in the low 32) and Java milliseconds since 1970.
 */

public class SntpDate {

  /** Seconds from 1900-01-01 to 1970-01-01. */
  public static final long EPOCH_OFFSET = 2208988800L;

  /**
   * @return the milliseconds since 1970, or 0 for a zero timestamp
   */

  public static long convertToDate( long ntpTime ) {
    if ( ntpTime == 0 ) {
      return( 0 );
    }
    long secs = ntpTime >>> 32;
    long frac = ntpTime & 0xffffffffL;
    // The fraction times 1000, plus half of 2^32, shifted down 32 bits rounds to the nearest
    // millisecond; e.g. a fraction of 0x80000000 gives 500.
    return( ( secs - EPOCH_OFFSET ) * 1000 + (( frac * 1000 + 0x80000000L ) >>> 32 ));
  }

  public static long convertToNtpTime( long millis ) {
    long secs = millis / 1000;
    long ms = millis % 1000;
    // Java's % keeps the sign of millis; e.g. -1 gives ms -1, made 999 with secs -1, so the
    // fraction stays positive.
    if ( ms < 0 ) {
      ms += 1000;
      secs--;
    }
    return( (( secs + EPOCH_OFFSET ) << 32 ) | (( ms << 32 ) / 1000 ));
  }
}
