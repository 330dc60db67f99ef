/*
 * Standalone SNTP client that sends one request and then either prints the server's date or
 * adjusts the local clock. main parses flags, builds a JavaSntpEncoder and InetSntpXport,
 * registers this object as the transport's client, starts the receive thread, sends one request to
 * the target's NTP port, then blocks in sleep for up to 10 seconds. The transport thread delivers
 * replies through upcall, which filters them by source, acts on the first accepted one, sets done_
 * and notifies the waiting main thread. targetAddr_ and activeOriginateTimestamp_ must be set
 * before the send, because upcall and adjTime read them.
 */
package netapp.daemons.sntp;

import java.net.InetAddress;

import netapp.util.ONTAP;

/**
 * This class is a very naive SNTP client which resets the local time 
 * provided that the offset between server time and the local time is 
 * larger than some tolerance.
 *
 * The request is sent to the NTP port of the host given by the -target 
 * flag on the command line.
 */

public class SntpClient implements SntpXportClient {

  /**
   * Skews and tolerances here are in milliseconds. DEFAULT_SKEW, when passed as the tolerance to
   * adjTime, turns off the upper-bound check; MINIMUM_SNTP_SKEW is the lower bound that upcall
   * passes.
   */
  public static final long DEFAULT_SKEW     = -1;
  public static final long MINIMUM_SNTP_SKEW  = 50;
  public static final long MINIMUM_RFC868_SKEW = 1500;

  protected Object waiter_;
  protected String target_;
  protected boolean setTime_;
  protected java.io.PrintStream str_;
  protected boolean verbose_;
  protected int debugLevel_;
  /**
   * Local millisecond clock at the moment the request was sent; upcall hands it to SntpClientInfo
   * together with the local receive time.
   */
  protected long activeOriginateTimestamp_;
  /**
   * Resolved target address; upcall rejects replies while this is null or when they come from any
   * other address.
   */
  protected InetAddress targetAddr_;

  /**
   * Set only by upcall while holding this object's monitor, and read by sleep and main to tell a
   * reply from a timeout.
   */
  protected boolean done_;
  /**
   * Bit flags OR'd into parseDone; each option has its own bit, so a test against zero
   * (HAVE_NOTHING) means the option was not seen.
   */
  public static final int HAVE_NOTHING     = 0;
  public static final int HAVE_VERBOSE     = 1;
  public static final int HAVE_SET         = 2;
  public static final int HAVE_TARGET      = 4;
  public static final int HAVE_DEBUG       = 8;
  public static final int HAVE_DEBUG_ALOT  = 16;

  /**
   * Main is the entry point for this standalone process <p>
   *
   * @param argv[] the argument list for the process <p>
   */

  public static void main( String argv[] ) {
    java.lang.Thread th = java.lang.Thread.currentThread();
    th.setName( new String( "SntpClient" ));

    String target = "???";
    boolean time_set = false;
    boolean verbose = false;
    int debugLevel = 0;
    int i;

    int parseDone = HAVE_NOTHING;

    for ( i = 0; i < argv.length; i++ ) {
      if ( argv[ i ].equals( "-target" )) {
        // A second -target is rejected rather than overriding the first.
        if ( ( parseDone & HAVE_TARGET ) != HAVE_NOTHING ) {
          usage( System.err, argv[ i ] );
          return;
        }
        // -target as the last argument has no host after it.
        if ( i + 1 >= argv.length ) {
          usage( System.err, argv[ i ] );
          return;
        }
        // Pre-increment consumes the host argument so the loop does not parse it as a flag.
        target = argv[ ++i ];
        parseDone |= HAVE_TARGET;
      } else if ( argv[ i ].equals( "-verbose" )) {
        parseDone |= HAVE_VERBOSE;
      } else if ( argv[ i ].equals( "-debug" )) {
        parseDone |= HAVE_DEBUG;
      } else if ( argv[ i ].equals( "-debug_alot" )) {
        parseDone |= HAVE_DEBUG_ALOT;
      } else if ( argv[ i ].equals( "-set" )) {
        parseDone |= HAVE_SET;
      } else {
        // Any unrecognised argument prints the general usage and exits before anything is sent.
        usage( System.err );
        return;
      }
    }

    if( ( parseDone & HAVE_TARGET ) == 0 ) {
      usage( System.err, "-target not specified" );
      return;
    }

    // -set is refused whenever ONTAP.isSimulator reports true.
    if( ( parseDone & HAVE_SET ) != 0 &&
        netapp.util.ONTAP.isSimulator()) {
      usage( System.err, "-set specified on simulator" );
      return;
    }

    InetAddress ia;
    try {
      ia = InetAddress.getByName( target );
      // Flag booleans are derived only after the host name resolves; an unknown host returns
      // first.
      time_set = ( parseDone & HAVE_SET ) != 0;
      verbose = ( parseDone & HAVE_VERBOSE ) != 0;
    } catch ( java.net.UnknownHostException uhe ) {
      System.out.println( "Unknown host: " + target );
      return;
    }

    debugLevel =  0;
    if ( ( parseDone & HAVE_DEBUG ) == HAVE_DEBUG ) {
      debugLevel = 1;
    }
    // Checked after -debug, so when both flags are given the level ends up as 2.
    if ( ( parseDone & HAVE_DEBUG_ALOT ) == HAVE_DEBUG_ALOT ) {
      debugLevel = 2;
    }

    SntpClient nc =
      new SntpClient( th, target, time_set,
                      System.out, verbose, debugLevel );

    SntpEncoder enc = new JavaSntpEncoder( );
    SntpXport xport = null;

    enc.setDebugLevel( debugLevel );

    try {
      // The no-port constructor binds an ephemeral local port; the receive thread starts before
      // the send so the reply cannot arrive unobserved.
      xport = new InetSntpXport( enc );
      xport.setDebugLevel( debugLevel );
      xport.addClient( nc );
      xport.startThread();

      SntpMessage msg2 = new SntpMessage(  );
      // Must precede the send: a reply processed before targetAddr_ is set would be ignored by
      // upcall's filter.
      nc.targetAddr_ = ia;
      nc.activeOriginateTimestamp_ = System.currentTimeMillis();
      xport.send( msg2, ia, InetSntpXport.NTP_PORT );

// Wait up to 10 seconds for the reply

      nc.sleep( 10000 );

      // Still false after sleep returns means the wait timed out without an accepted reply.
      if ( !nc.done_ ) {
        System.out.println( "No response from " + target );
      }

    } catch ( SntpXportException sxe ) {
      System.out.println( "Transport exception: " + argv[ 0 ] );
    } catch ( SntpEncoderException see ) {
      System.out.println( "Encoder exception: " + argv[ 0 ] );
    } catch ( java.io.IOException ioe ) {
      System.out.println( "IOException" );
    } catch ( InterruptedException ie ) {
      System.out.println( "Interrupt" );
    }

    // Runs after the try, including after the caught exceptions, so the socket is closed and the
    // receive thread interrupted.
    if ( xport != null ) {
      xport.discard();
    }
  }

  public synchronized void sleep( long millis )
         throws InterruptedException {
    // Checking done_ under the monitor means a reply that arrived before this call is not waited
    // for; wait returns on notify or after millis.
    if ( !done_ ) {
      wait( millis );
    }
  }

 /**
  * An upcall containing an SntpMessage with a timestamp update.
  */

  public synchronized void upcall( SntpXport xport, 
                      InetAddress inetAddr, int port,
                      SntpMessage msg ) {
    // Taken before filtering so it is as close as possible to the actual arrival time.
    long sSinceEpoch = System.currentTimeMillis();

// Only accept replies from the NTP port of the host the request was sent to

    if ( inetAddr == null || targetAddr_ == null ||
         !targetAddr_.equals( inetAddr ) ||
         port != InetSntpXport.NTP_PORT ) {
      if ( debugLevel_ >= 1 ) {
        str_.println( "Ignoring reply from " + inetAddr + "/" + port );
      }
      return;
    }
    // Converts the server's transmit timestamp to Java epoch milliseconds, used only for the
    // printed date.
    long updateTimestamp = SntpDate.convertToDate( msg.transmitTimestamp );

    java.util.Date d = new java.util.Date( updateTimestamp );

    if ( debugLevel_ == 2 ) {
      str_.print( "Received upcall containing new time: " );
      str_.println( "referenceTimestamp " + msg.referenceTimestamp );
    }

    if ( debugLevel_ == 2 ) {
      msg.print( str_ ) ;
    }

    // Passing DEFAULT_SKEW as the tolerance means any offset of at least MINIMUM_SNTP_SKEW is
    // applied, however large.
    if ( setTime_ ) {
      SntpClientInfo ci = new SntpClientInfo( msg, 
        activeOriginateTimestamp_, sSinceEpoch );

      SntpClientInfo[] ciArray = new SntpClientInfo[ 1 ];
      ciArray[ 0 ] = ci;

      adjTime( ciArray, target_, inetAddr, DEFAULT_SKEW, 
        MINIMUM_SNTP_SKEW, str_, true, verbose_, debugLevel_ );
    } else {
      str_.println( "Date: " + d.toString() );
    }

    // Reached only for accepted replies, so ignored packets do not end main's wait early.
    done_ = true;
    notify();

  }

/** Adjusts the system clock

 * @return true if the time was adjusted
 */

  public static boolean adjTime(
		  SntpClientInfo[] cinfoArray,
		  String target_,
		  InetAddress inetAddr,
		  long timetoler_,
		  long minSkew,
		  java.io.PrintStream str_,
		  boolean doSysLog,
		  boolean verbose_,
		  int debugLevel_) {

   if ( debugLevel_ == 2 ) {
    str_.println( "adjTime called with " + cinfoArray.length + " entries " );
   }

// Average the skews of all usable replies

  int nSelected = 0;
  // ngoodm counts entries with non-negative displacement and gminsum sums their skews; (long) 0.0
  // is just zero.
  int ngoodm = 0;
  long gminsum = (long) 0.0;

  for ( int i = 0; i < cinfoArray.length; i++ ) {
    // Null array slots are skipped without being counted.
    if ( cinfoArray[i] == null )
      continue;
    SntpClientInfo ci = cinfoArray[i];

// A negative displacement means the reply arrived during a backward clock change

    if ( ci.displacement < 0 ) {

      // Logged and excluded from both the count and the sum.
      netapp.util.ONTAP.syslog( ONTAP.LOG_INFO, "Time update from " + inetAddr +
          " arrived during a backward clock " +
          " change, ignoring" );

    } else {

      long skew = ci.skew;

      if ( debugLevel_ >= 1 ) {
        str_.println( "Skew according to reply is " + skew );
      }

      ngoodm++;
      nSelected = i;
      gminsum += skew;
    }
  }

  // With no usable entry (all null or all with negative displacement) nothing is adjusted.
  if (ngoodm == 0) {
    if ( verbose_ || debugLevel_ >= 1 ) {
      System.out.println( "adjTime: no useful updates" );
    }
    return( false );
  }

// Now compute the correction

    long divisor = ngoodm;
    // Integer division truncates toward zero: skews 100 and 201 give 301 / 2 = 150.
    long gavetime = gminsum / divisor;

// -gavetime to get sign correct

    gavetime = -gavetime;
    // gavetime is the correction added to the clock; a skew average of 150 becomes -150.
    long gavetimeAbs = ( gavetime < 0 ) ? -gavetime :gavetime;

    String stime = printableSecs( true, gavetime );

    if ( debugLevel_ >= 1 ) {
      str_.println( "Average skew is " + stime );
    }

    // Offsets beyond the tolerance are only logged at notice level, never applied. With tolerance
    // 1000 and gavetime -1500, this branch returns false.
    if ( ( timetoler_ !=  DEFAULT_SKEW ) &&
         ( gavetimeAbs > timetoler_ )) {

      String trelBound  = printableSecs( false, timetoler_ );

      long currentTime = System.currentTimeMillis();
      // The server's time as estimated by applying the correction to the current local time.
      long estimatedUTCTime = gavetime + currentTime;
      java.util.Date estimatedUTCDatetime = new java.util.Date( estimatedUTCTime );

// Currently, only the sysLog version of the message gets emitted.

      String logmsg;
      // The target string "cluster" selects partner wording and adds a hint about timezone
      // settings.
      if ( target_.equals( "cluster" )) {
        logmsg = "Cluster partner";
        logmsg += " reports that the time is " + estimatedUTCDatetime +
                   ",\nbut the filer thinks the time is " +
                   new java.util.Date(System.currentTimeMillis()) + ".\n" +
                   "This time offset is too large to cause us to " +
                   "modify the time automatically\n" +
                   "(max allowable skew: " + trelBound + ").  " +
                   "If the time reported by the time server\n" +
		   "is correct, set the filer time using the " +
                   "'date' command.  " +
                   "Check the timezone and options.timed and options.timezone settings here and on the partner.";
      } else {
        logmsg = "NTP server '" + target_ + "'";
        logmsg += " reports that the time is " + estimatedUTCDatetime +
                   ",\nbut the filer thinks the time is " +
                   new java.util.Date(System.currentTimeMillis()) + ".\n" +
                   "This time offset is too large to cause us to " +
                   "modify the time automatically\n" +
                   "(max allowable skew: " + trelBound + ").  " +
                   "If the time reported by the time server\n" +
		   "is correct, set the filer time using the " +
                   "'date' command.";
      }

      netapp.util.ONTAP.syslog(ONTAP.LOG_NOTICE, logmsg);
      return(false);
    }

    // Strict comparison: with minSkew 50, an offset of 40 ms is left alone, while exactly 50 ms is
    // applied.
    if ( gavetimeAbs < minSkew ) {
      String trelBound  = printableSecs( false, minSkew );
      String logmsg = "Time offset within tolerance [" + target_ + "]: actual " + stime + ", tolerance " + trelBound + ", not changing time.";

      if (verbose_) {
        str_.println( logmsg);
      }
      if (doSysLog) {
        netapp.util.ONTAP.syslog(ONTAP.LOG_INFO, logmsg);
      }
      return(false);
    }


    // Read before the adjustment, so serverTime is the pre-adjustment time plus the correction.
    long curTime = System.currentTimeMillis();
    ONTAP.adjustTimeMillis( gavetime );

    long serverTime = curTime + gavetime;

    if (verbose_) {
      str_.println( "timed: adjusting time: " +
              "filer thinks time is " +
              new java.util.Date( curTime ) + "." );
      str_.println( "Time reported by time server " +
              target_ + " is " + new java.util.Date(serverTime) +
              " (skew " + stime + ").");
    }

    if (doSysLog) {
      String logmsg;
      logmsg = "timed: adjusting time: " +
              "filer thinks time is " +
              new java.util.Date( curTime ) + ".\n";

      logmsg += "Time reported by time server " +
              target_ + " is " + new java.util.Date(serverTime) +
              " (skew " + stime + ").";

      netapp.util.ONTAP.syslog(ONTAP.LOG_INFO, logmsg);
    }

    return(true);
  }

  /**
   * Formats a millisecond value as seconds with three decimals: 1234 gives whole 1, rem 234,
   * digits 2, 3, 4, so "1.234 secs". Zero and negatives get a "-" prefix, so -50 gives "-0.050
   * secs".
   */
  public static String printableSecs( boolean signPrefix,
                                      long           secs ) {

    String sign;
    long secsAbs;

    sign = ( secs > 0 ) ?  "+" : "-";
    secsAbs = ( secs > 0 ) ?  secs : -secs;

// Converts the absolute value of the offset to a printable string

    long whole = secsAbs/1000;
    long rem = secsAbs - 1000 * whole;
    long tenth = rem/100;
    long hundredth = (rem - tenth*100) / 10;
    long hundredthrem = rem - 100*tenth - 10*hundredth;
    String timeLine = whole + "." + tenth + hundredth + hundredthrem + " secs";
    String signedTimeLine = sign + timeLine;

    return ( ( signPrefix ) ? signedTimeLine : timeLine );
  }

  /**
   * The one-argument form names the offending argument or condition; the other prints the general
   * syntax.
   */
  public static void usage( java.io.PrintStream str, String arg ) {
    str.println( "Usage is incorrect ... " + arg );
  }

  public static void usage( java.io.PrintStream str ) {
    str.println( "Usage: SntpClient -target <host> [-verbose] [-set]" );
  }

  /**
   * Constructor
   */

  SntpClient( Object notify,
              String target,
              boolean setTime,
              java.io.PrintStream str,
              boolean verbose,
              int     debugLevel ) {
    // main passes its own thread as notify; sleep and upcall synchronise on this client object.
    waiter_ = notify;
    target_ = target;
    setTime_ = setTime;
    str_ = str;
    verbose_ = verbose;
    debugLevel_ = debugLevel;
    done_ = false;
  }
}
