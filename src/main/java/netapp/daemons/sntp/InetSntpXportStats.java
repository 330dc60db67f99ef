package netapp.daemons.sntp;

/**
 * Counts the failures an InetSntpXport meets.
 */

public class InetSntpXportStats {

  /**
   * Each counter starts at 0 and counts one kind of failure.
   */
  public int nSntpXportException;
  public int nSntpEncoderException;
  public int nUnknownException;
  public int nIOException;
  public int nSocketException;
  public int nIllegalThreadStateException;
}
