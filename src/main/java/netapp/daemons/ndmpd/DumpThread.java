/*
 * Runs one backup or restore as its own thread, driving a native dump engine through native
 * methods and a socket on 127.0.0.1. backup or recover stores the environment and stream and
 * starts the thread. run then checks a handshake and decides whether the data stream is a local
 * movelet tape stream or a plain stream. It copies the environment and, for a restore, the file
 * list into parallel arrays, starts the native session and reads typed messages until a finish,
 * abort or error. File history, environment, log, seek and tape-change messages go to the
 * NdmpdServerIf given to init, which must be called before the thread starts.
 */
package netapp.daemons.ndmpd;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;

class DumpThread extends Thread {

  private static final int DUMPPORT = 32243;
  private static final int HEADERSIZE = 12;
  /**
   * Marker word that begins the handshake and every message; a mismatch inside the loop ends it
   * with a misalignment error.
   */
  private static final int VERIFY = 0xDEADBEEF;
  /**
   * Value the third handshake word must equal; abort also passes it to ndmpAbortSession.
   */
  private static final int NDMP_SESSION_NUM = 0;

  /**
   * Message types, read from the third word of each message header and dispatched by the switch in
   * run.
   */
  private static final int NDMP_FH_ADD_UNIX_DIR = 1;
  private static final int NDMP_FH_ADD_UNIX_NODE = 2;
  private static final int NDMP_DATA_ADD_ENV = 3;
  private static final int NDMP_LOG_LOG = 4;
  private static final int NDMP_SEND_SEEK = 5;
  private static final int NDMP_SEND_TAPE_CHANGE = 6;
  private static final int NDMP_SEND_FINISHED = 7;

  /**
   * Status codes returned by listThread0; NDMP_NOTHREAD_STATE ends the listing in listThread.
   */
  private static int NDMP_IDLE_STATE = 0;
  private static int NDMP_LISTENING_STATE = 1;
  private static int NDMP_PAUSED_STATE = 2;
  private static int NDMP_ACTIVE_STATE = 3;
  private static int NDMP_NOTHREAD_STATE = -1;

  /**
   * Callback target for file history, logs, seeks and the final finished or aborted report; it
   * stays null until init is called.
   */
  private NdmpdServerIf iNdmpdServerIf;

  /**
   * In the Java code, processed_bytes, flushed_bytes and moverPosition are written only by the
   * constructor, by the movelet setup and by the finish message; after each status call the stored
   * value is copied into the movelet position.
   */
  private long processed_bytes;
  private long flushed_bytes;
  private long remain_bytes;
  private int remain_time;

  /**
   * Set by abort from another thread and tested by the message loop and the general catch, so an
   * exception after an abort is reported as a client abort rather than an internal error.
   */
  private boolean abortFlag;
  private String errstring;
  private boolean success;
  /**
   * Starts at -1 and becomes 0 or more only through a valid handshake; abort calls the native
   * abort only when it is 0 or more.
   */
  private int session_num;
  private int generation_num;

  /**
   * Environment as parallel arrays, one slot per property name, with lengths in bytes of the
   * platform default charset, so a non-ASCII character can count as more than one; built in run
   * just before the session starts.
   */
  private int environentries;
  private String[] environkey;
  private String[] environval;
  private int[] environkeylen;
  private int[] environvallen;

  /**
   * Tape record size copied from the movelet; for a local mover, a value of 0 or less stops the
   * dump before the session starts.
   */
  private int recordSize;
  /**
   * Restore file list as parallel arrays, one slot per NdmpdFileInfo, copied after the destination
   * paths are completed.
   */
  private int fileinfoentries;
  private String[] fileinfo_opath;
  private String[] fileinfo_ddir;
  private String[] fileinfo_nname;
  private String[] fileinfo_oname;
  private long[] fileinfo_node;
  private long[] fileinfo_fh_info;

  private long moverPosition;          // mover position
  private MoveletInputStream moveletin = null;
  private MoveletOutputStream moveletout = null;
  /**
   * Current mover window; recomputed on every seek or tape change before the native session
   * restarts.
   */
  private long windowOffset;
  private long windowLen;
  /**
   * 1 when the caller's stream is a movelet stream, else 0; it decides whether positions are
   * pushed into the movelet and whether tape changes are accepted.
   */
  private int local;
  /**
   * Parsed from NDMP_VERSION; above 2 selects the NdmpFh record types and destination path
   * building, and below 3 sends logs to logLog.
   */
  private int version;

  /**
   * Set by backup or recover; the constructor's NDMP_DATA_OP_NOACTION makes run throw and report
   * an internal error.
   */
  private int operation;

  private Properties environ;
  private InputStream input;
  private OutputStream output;
  private NdmpdFileInfo[] fileinfolist;

  static void ndmpOnOff(int onOff) {
    ndmpOnOff0(onOff);
  }

  /**
   * Asks listThread0 for indexes 0, 1, 2 and so on, printing one line each until it returns
   * NDMP_NOTHREAD_STATE; a code outside the four known states prints UKNOWN.
   */
  static void listThread() {
    int count = 0;
    int status;
    while (true) {
      status = listThread0(count);

      if(status == NDMP_NOTHREAD_STATE) {
          break;
      }

      System.out.println("Thread "+count+": "+
        ((status == NDMP_IDLE_STATE) ? "IDLE" :
         (status == NDMP_LISTENING_STATE) ? "LISTENING" :
         (status == NDMP_PAUSED_STATE) ? "PAUSED" :
         (status == NDMP_ACTIVE_STATE) ? "ACTIVE" :"UKNOWN"));
    count++;
    }
  }

  static void killThread(int sessionnum) {
    killThread0(sessionnum);
  }

  void init(NdmpdServerIf iNdmpdServerIf) {
    this.iNdmpdServerIf = iNdmpdServerIf;
  }


  /**
   * While the dump is still running with no abort, error or success, it first runs the native
   * status call and copies flushed_bytes (backup) or moverPosition (restore) into the local
   * movelet. Once the dump has ended, it returns the last stored value unchanged.
   */
  long bytesProcessed() {
    if (isAlive() && !abortFlag && errstring == null && !success) {
      ndmpGetStatusSession();
      if (local == 1) {
        if (operation == NdmpCons.NDMP_DATA_OP_BACKUP) {
          if (moveletout != null) {
            moveletout.setPosition(flushed_bytes);
          }
        }
        else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE) {
          if (moveletin != null) {
            moveletin.setPosition(moverPosition);
          }
        }
      }
    }
    return processed_bytes;
  }

  long bytesRemain() {
    return remain_bytes;
  }


  int timeRemain() {
    return remain_time;
  }

  /**
   * The flag is set first so the loop and catch treat what follows as a client abort; the native
   * abort and interrupt are sent only once a handshake has produced a session number, otherwise
   * run sees the flag when it next tests it.
   */
  void abort() {
    abortFlag = true;

    if (session_num >= 0) {
      ndmpAbortSession(NDMP_SESSION_NUM);
      interrupt();
    }
  }

  /**
   * Calls Thread.start, so each DumpThread runs one operation; a second backup or recover on the
   * same object throws IllegalThreadStateException.
   */
  public void backup(Properties environ, OutputStream output) {
    operation = NdmpCons.NDMP_DATA_OP_BACKUP;
    this.environ = environ;
    this.output = output;

    start();
  }

  /**
   * run may change the entries of fileinfolist in place: for version above 2 the destination paths
   * are extended, and null or empty original names become "/".
   */
  public void recover(Properties environ, InputStream input, NdmpdFileInfo[] fileinfolist) {
    operation = NdmpCons.NDMP_DATA_OP_RESTORE;
    this.environ = environ;
    this.input = input;
    this.fileinfolist = fileinfolist;

    start();
  }

  /**
   * Exceptions from the callback are swallowed so a failing listener cannot stop the rest of run's
   * finally block; iFinished does the same.
   */
  public void iAborted(int errno, String msg) {
    try {
      iNdmpdServerIf.aborted(errno, msg);
    }
    catch (Exception e) {
      ;
    }
  }

  public void iFinished(String msg) {
    try {
      iNdmpdServerIf.finished(msg);
    }
    catch (Exception e) {
      ;
    }
  }

  /**
   * Every outcome, including exceptions, ends in the finally block, which waits on the native
   * abort, reports once to the server and closes the socket and the data stream.
   */
  public void run() {

    String hostname = "127.0.0.1";
    Socket dumpsock = null;
    BufferedInputStream bistream = null;
    DataInputStream distream = null;


    int retval = 0;
    // Becomes 1 only on a finish message and is passed to ndmpAbortSession during cleanup.
    int done = 0;

    try {

      // Connect to the native dump thread on the loopback address
      dumpsock = new Socket(InetAddress.getByName(hostname), DUMPPORT);
      bistream = new BufferedInputStream(dumpsock.getInputStream(), 1024);
      distream = new DataInputStream(bistream);

      // Reset here because errstring and success drive every later decision in run.
      errstring = null;
      success = false;

      // Check the verify word and the session header
      if (distream.readInt() != VERIFY) {
        errstring = "Error contacting dump thread";
      }
      else if (distream.readInt() != 4) {
        errstring = "Error contacting dump thread";
      }
      else if (distream.readInt() != NDMP_SESSION_NUM) {
        errstring = "Error contacting dump thread";
      }
      else {
        // Only a correct header replaces the constructor's -1, so a failed header leaves
        // session_num negative.
        session_num = distream.readInt();
        generation_num = distream.readInt();
      }

      // A negative number comes either from a failed header or from the native side reporting
      // none; both end with this message, which replaces the header error.
      if (session_num < 0) {
        errstring = "No dump thread available";
      }


      byte[] buf1 = new byte[1024];
      int len;

      // NDMP_VERSION must be present and numeric, or parseInt throws and the general catch reports
      // it.
      version = Integer.parseInt(environ.getProperty("NDMP_VERSION"));
      local = 0;
      moveletin = null;
      moveletout = null;
      // A movelet stream means a local mover, so window and record size come from it; any other
      // stream is used directly.
      if (operation == NdmpCons.NDMP_DATA_OP_BACKUP) {
        if (output instanceof MoveletOutputStream) {
          local = 1;
          if (((MoveletOutputStream) output).getTapeOutputStream() == null) {
            errstring = "Tape device not opened";
          }
          else {
            moveletout = (MoveletOutputStream) output;
            // A backup window always starts at offset 0, while a restore takes the movelet's own
            // window offset.
            windowOffset = 0;
            windowLen = moveletout.getWindowLen();
            recordSize = moveletout.getRecordSize();
            moverPosition = moveletout.getPosition();
          }
        }
      }
      else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE) {
        if (input instanceof MoveletInputStream) {
          local = 1;
          if (((MoveletInputStream) input).getTapeInputStream() == null) {
            errstring = "Tape device not opened";
          }
          else {
            moveletin = (MoveletInputStream) input;
            windowOffset = moveletin.getWindowOffset();
            windowLen = moveletin.getWindowLen();
            recordSize = moveletin.getRecordSize();
            moverPosition = moveletin.getPosition();
          }
        }
      }
      else {
        // Reached only when neither backup nor recover set the operation; the general catch turns
        // it into an internal error.
        throw new Exception("Unknown data operation");
      }

      // Tested only when no earlier error is set, so an earlier message is kept; a movelet
      // reporting a record size of 0 stops here.
      if(local == 1 && recordSize <=0 && errstring == null) {
          errstring = "Mover/Tape record size not set.  Maybe use 63KB?";
      }

      // Counts property names to size the arrays, then walks a fresh enumeration to fill them, so
      // both passes must see the same names.
      Enumeration e = environ.propertyNames();

      environentries = 0;

      while (e.hasMoreElements()) {
        e.nextElement();
        environentries++;
      }

      environkey = new String[environentries];
      environval = new String[environentries];
      environkeylen = new int[environentries];
      environvallen = new int[environentries];

      e = environ.propertyNames();

      for (int j = 0; j < environentries; j ++) {
        environkey[j] = (String)e.nextElement();
        environkeylen[j] = environkey[j].getBytes().length;
        environval[j] = environ.getProperty(environkey[j]);
        environvallen[j] = environval[j].getBytes().length;
      }

      if (operation == NdmpCons.NDMP_DATA_OP_RESTORE) {
        // A null list and an empty list give the same error, so no restore starts without at least
        // one entry.
        if (fileinfolist == null) {
          errstring = "No directories selected to restore";
        }
        else if (fileinfolist.length == 0) {
          errstring = "No directories selected to restore";
        }
        else {
          fileinfoentries = fileinfolist.length;
          fileinfo_opath = new String[fileinfoentries];
          fileinfo_ddir = new String[fileinfoentries];
          fileinfo_nname = new String[fileinfoentries];
          fileinfo_oname = new String[fileinfoentries];
          fileinfo_node = new long[fileinfoentries];
          fileinfo_fh_info = new long[fileinfoentries];

          for (int j = 0; j < fileinfoentries; j ++) {

            // Builds the destination path. An empty destination becomes the original name;
            // otherwise the new name, or the original name when the new name is null or empty, is
            // appended. E.g. "/r/" with original "a/b" and new name null gives "/r/a/b", and with
            // new name "c" gives "/r/c".
            if (version > 2) {
              if (fileinfolist[j].destinationPath.equals("")) {
                fileinfolist[j].destinationPath = fileinfolist[j].originalFilename;
              }
              else if(fileinfolist[j].newFilename != null) {
                fileinfolist[j].destinationPath += fileinfolist[j].newFilename;
                if(fileinfolist[j].newFilename.equals("")) {
                  fileinfolist[j].destinationPath += fileinfolist[j].originalFilename;
                }
              }
              else {
                fileinfolist[j].destinationPath += fileinfolist[j].originalFilename;
              }
            }


            // Null or empty original names become "/" before being copied; the path building above
            // runs before this step.
            if(fileinfolist[j].originalFilename == null) {
              fileinfolist[j].originalFilename = new String("/");
            }
            else if (fileinfolist[j].originalFilename.equals("")) {
              fileinfolist[j].originalFilename = new String("/");
            }

            // Copied after the edits, so the arrays and the caller's objects hold the same final
            // paths.
            fileinfo_opath[j] = fileinfolist[j].originalFilename;
            fileinfo_ddir[j] = fileinfolist[j].destinationPath;
            fileinfo_nname[j] = fileinfolist[j].newFilename;
            fileinfo_oname[j] = fileinfolist[j].otherFilename;
            fileinfo_node[j] = fileinfolist[j].node;
            fileinfo_fh_info[j] = fileinfolist[j].fhInfo;
          }
        }
      }


      if (errstring == null) {
        InputStream fis = null;
        OutputStream fos = null;

        if (local == 1) {
          // For a local mover, only a restore sets moveletin, so null means a backup writing to
          // the tape output stream.
          if (moveletin == null) {
            fos = moveletout.getTapeOutputStream();
          }
          else {
            fis = moveletin.getTapeInputStream();
          }
        }
        else {
          // For a remote mover, a null input means a backup writing to output.
          if (input == null) {
            fos = output;
          }
          else {
            fis = input;
          }
        }

        // ndmpStartSession returning 0 counts as failure; any other value lets the message loop
        // begin.
        if (fis == null && fos == null) {
          errstring = "Dump has no stream to read/write!";
        }
        else if (ndmpStartSession(fis, fos) == 0) {
          errstring = "Error starting the dump session";
        }



      }

      // Each message header is the verify word, the body length and the type; any read exception
      // leaves through the catch blocks instead.
      while (!abortFlag && errstring == null && !success) {

        // Each message starts with the verify word, its length and its type
        if (distream.readInt() != VERIFY) {
          // continue returns to the loop test, which now fails on errstring, so nothing more is
          // read from the stream.
          errstring = "Dump/Dumplet data stream misaligned";
          continue;
        }

        // Before each message body is read, the native status call runs and the stored position is
        // copied into the movelet.
        ndmpGetStatusSession();

        if (local == 1) {
          if (operation == NdmpCons.NDMP_DATA_OP_BACKUP) {
            moveletout.setPosition(flushed_bytes);
          }
          else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE) {
            moveletin.setPosition(moverPosition);
          }
        }

        // Body length; only the log case uses it, while the other cases read their own counts from
        // the body.
        len = distream.readInt();

        switch (distream.readInt()) {

          // Body: a count, then every name length, then a node and parent pair per entry, then the
          // names back to back. buf1 grows once to the longest name so one buffer serves them all;
          // e.g. lengths 3 and 5 are read as 3 and then 5 bytes from the same buffer.
          case NDMP_FH_ADD_UNIX_DIR:
          {
            int num = distream.readInt();
            if (version > 2) {
              NdmpFhDir[] npfdl = new NdmpFhDir[num];
              int[] ll = new int[num];
              for (int i = 0; i < num; i++) {
                ll[i] = distream.readInt();
                if (buf1.length < ll[i]) {
                  buf1 = new byte[ll[i]];
                }
              }
              for (int i = 0; i < num; i++) {
                npfdl[i] = new NdmpFhDir();
                // Node and parent arrive as 32-bit ints and are widened to long for the version 3
                // and later record.
                npfdl[i].addNode((new Integer(distream.readInt())).longValue());
                npfdl[i].addParent((new Integer(distream.readInt())).longValue());
              }
              for (int i = 0; i < num; i++) {
                distream.readFully(buf1, 0, ll[i]);
                npfdl[i].addName(0, new String(buf1, 0, ll[i]), "");
              }
              iNdmpdServerIf.fhAddDir(npfdl);
              break;
            }
            else {
              NdmpFhUnixDir[] npfdl = new NdmpFhUnixDir[num];
              int[] ll = new int[num];
              for (int i = 0; i < num; i++) {
                ll[i] = distream.readInt();
                if (buf1.length < ll[i]) {
                  buf1 = new byte[ll[i]];
                }
              }
              for (int i = 0; i < num; i++) {
                npfdl[i] = new NdmpFhUnixDir();
                npfdl[i].addNode(distream.readInt());
                npfdl[i].addParent(distream.readInt());
              }
              for (int i = 0; i < num; i++) {
                distream.readFully(buf1, 0, ll[i]);
                npfdl[i].addName(new String(buf1, 0, ll[i]));
              }
              iNdmpdServerIf.fhAddDir(npfdl);
              break;
            }
          }
          // Java evaluates arguments left to right, so the reads happen in wire order. For version
          // 3 and later each entry is seven ints and a long of stat data, a long fh info and an
          // int node; the zeros given to addStat are not read from the stream. Earlier versions
          // read seven ints, two longs and an int node.
          case NDMP_FH_ADD_UNIX_NODE:
          {
            int num1 = distream.readInt();
            if (version > 2) {
              NdmpFhNode[] npfni = new NdmpFhNode[num1];
              for (int i = 0; i < num1; i++) {
                npfni[i] = new NdmpFhNode();
                npfni[i].addStat(0, 0, distream.readInt(), distream.readInt(), distream.readInt(),
                                 distream.readInt(), distream.readInt(), distream.readInt(),
                                 distream.readInt(), distream.readLong(), 0);
                npfni[i].addFhInfo(distream.readLong());
                npfni[i].addNode((new Integer(distream.readInt())).longValue());
              }
              iNdmpdServerIf.fhAddNode(npfni);
              break;
            }
            else {
              NdmpFhUnixNode[] npfni = new NdmpFhUnixNode[num1];
              for (int i = 0; i < num1; i++) {
                npfni[i] = new NdmpFhUnixNode();
                npfni[i].addStat(distream.readInt(), distream.readInt(), distream.readInt(),
                                 distream.readInt(), distream.readInt(), distream.readInt(),
                                 distream.readInt(), distream.readLong(), distream.readLong());
                npfni[i].addNode(distream.readInt());
              }
              iNdmpdServerIf.fhAddNode(npfni);
              break;
            }
          }
          // Two lengths, then key and value bytes back to back in buf1; e.g. lengths 4 and 2 put
          // the key in bytes 0 to 3 and the value in 4 to 5. The pair goes into the caller's
          // environ, where the caller can read it.
          case NDMP_DATA_ADD_ENV:
            int len1 = distream.readInt();
            int len2 = distream.readInt();
            if (len1 + len2 > buf1.length) {
              buf1 = new byte[len1 + len2];
            }
            distream.readFully(buf1, 0, len1);
            distream.readFully(buf1, len1, len2);
            environ.put(new String(buf1, 0, len1), new String(buf1, len1, len2));
            break;

          // Versions below 3 go to logLog; 3 and above go to logMessage with two zero arguments.
          case NDMP_LOG_LOG:
            if (len > buf1.length) {
              buf1 = new byte[len];
            }
            distream.readFully(buf1, 0, len);
            if (version < 3) {
              iNdmpdServerIf.logLog(new String(buf1, 0, len));
            }
            else {
              iNdmpdServerIf.logMessage(0, 0, new String(buf1, 0, len));
            }
            break;

          // Body: offset, length and position as three longs. The server hears of the seek first,
          // then a local restore moves the movelet and its read range, and a remote mover takes
          // the seek range as its window.
          case NDMP_SEND_SEEK:

            long seekOffset = distream.readLong();
            long seekLength = distream.readLong();
            long seekPosition = distream.readLong();

            iNdmpdServerIf.seek(seekOffset, seekLength);
            if (local == 1) {
              if (operation == NdmpCons.NDMP_DATA_OP_RESTORE) {
                moveletin.setPosition(seekPosition);
                moveletin.setReadOffset(seekOffset);
                moveletin.setReadLen(seekLength);
                moveletin.checkReadLen(1);
                if (moveletin.getTapeInputStream() == null) {
                  errstring = "Tape device closed";
                }
                else if (moveletin.aborted()) {
                  abortFlag = true;
                }
                else {
                  // E.g. a movelet window at offset 1000 of length 500, now at 1200, gives
                  // windowOffset 1200 and windowLen 500 - 200 = 300, the part of the window still
                  // ahead.
                  windowOffset = moveletin.getPosition();
                  windowLen = moveletin.getWindowLen();
                  // Reduce the window by how far the mover already is past its start
                  windowLen -= (moveletin.getPosition() - moveletin.getWindowOffset());

                  // The cast needs the tape input to be a FileInputStream; any other type throws
                  // ClassCastException and ends the dump through the general catch.
                  ndmpRestartSession((FileInputStream) moveletin.getTapeInputStream(), null);
                }
              }
              else {
                // A local backup must never seek; this error ends the loop.
                errstring = "Backup should not be seeking";
              }
            }
            else {
              // A remote mover's new window is exactly the requested range, and the session
              // restarts on the caller's input.
              windowOffset = seekOffset;
              windowLen = seekLength;
              ndmpRestartSession(input, null);
            }
            break;

          case NDMP_SEND_TAPE_CHANGE:

            int pauseReason = NdmpdMover.PR_EOM;

            // A flag of 1 turns the pause reason from 1 into 5 for a backup tape change.
            if (distream.readInt() == 1) {
              pauseReason = NdmpdMover.PR_EOW;
            }

            // Accepted only for a local mover: the movelet is paused, then the abort and the tape
            // stream are checked before the native session restarts with the window still ahead of
            // the current position.
            if (local == 1) {
              if (operation == NdmpCons.NDMP_DATA_OP_BACKUP) {

                // Abort is checked before the tape stream, so a pause that ended in an abort
                // counts as a client abort rather than a closed tape.
                moveletout.streamPaused(pauseReason);
                if (moveletout.aborted()) {
                  abortFlag = true;
                }
                else if (moveletout.getTapeOutputStream() == null) {
                  errstring = "Tape device closed";
                }
                else {
                  // Same window arithmetic as for a restore: what remains of the movelet window
                  // past its current position.
                  windowOffset = moveletout.getPosition();
                  windowLen = moveletout.getWindowLen() -
                              (moveletout.getPosition() - moveletout.getWindowOffset());
                  ndmpRestartSession(null, (FileOutputStream) moveletout.getTapeOutputStream());
                }
              }
              else {
                // A restore always pauses with PR_EOF, whatever flag was read above.
                moveletin.streamPaused(NdmpdMover.PR_EOF);
                if (moveletin.aborted()) {
                  abortFlag = true;
                }
                else if (moveletin.getTapeInputStream() == null) {
                  errstring = "Tape device closed";
                }
                else {
                  windowOffset = moveletin.getPosition();
                  windowLen = moveletin.getWindowLen();
                  // Reduce the window by how far the mover already is past its start
                  windowLen -= (moveletin.getPosition() - moveletin.getWindowOffset());

                  ndmpRestartSession((FileInputStream) moveletin.getTapeInputStream(), null);
                }
              }
            }
            else {
              errstring = "Dump requested a tape change fora remote mover!";
            }

            break;

          // Body: a status int, where 1 means success, then processed bytes, flushed bytes and
          // mover position as longs; done becomes 1 in either case.
          case NDMP_SEND_FINISHED:
            if (distream.readInt() == 1) {
              success = true;
            }
            else {
              errstring = "Dump aborted";
            }
            done = 1;

            processed_bytes = distream.readLong();
            flushed_bytes = distream.readLong();
            moverPosition = distream.readLong();

            // Pushes the final position into the movelet, because the loop test ends the loop
            // right after this message.
            if (local == 1) {
              if (operation == NdmpCons.NDMP_DATA_OP_BACKUP) {
                moveletout.setPosition(flushed_bytes);
              }
              else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE) {
                moveletin.setPosition(moverPosition);
              }
            }

            break;

          default:

        }
      }

      // Abort takes precedence over success, and success over an error, when choosing the halt
      // code and text.
      if (abortFlag) {
        retval = NdmpCons.NDMP_DATA_HALT_ABORTED;
        errstring = "Aborted by client";
      }
      else if (success) {
        retval = 0;
        errstring = "Dump successful";
      }
      else if (errstring != null) {
        retval = NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR;
      }
    }
    catch (UnknownHostException e) {
      retval = NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR;
      errstring = "Cannot connect to dump thread";
    }
    catch (Exception e) {
      if (abortFlag) {
        retval = NdmpCons.NDMP_DATA_HALT_ABORTED;
        errstring = "Aborted by client";
      }
      else {
        retval = NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR;
        errstring = "General Exception: " + e.getMessage();
        iNdmpdServerIf.debugLog(10,"DumpThread Exception: ", e);
      }
    }
    catch (OutOfMemoryError e) {
      retval = NdmpCons.NDMP_DATA_HALT_INTERNAL_ERROR;
      errstring = "Out of memory error: " + e.getMessage();
      iNdmpdServerIf.debugLog(10,"OutOfMemoryError: ", e);
    }
    finally {
      // Repeats the native abort every 500 ms while it returns 1, passing done (1 only after a
      // finish message); reporting and closing wait until it stops returning 1.
      while (ndmpAbortSession(done) == 1) {
        try {
          sleep(500);
        }
        catch (InterruptedException e) {
          // ignore;
        }
      }

      // Exactly one callback runs per dump, and success being false covers abort, errors and a
      // missing finish message.
      if (success) {
        iFinished("Dump successful");
      }
      else {
        iAborted(retval, errstring);
      }
      try {
        if (dumpsock != null) {
          dumpsock.close();
        }
      }
      catch (Exception e) {
        ;
      }

      // Closes the caller's stream for the operation, which for a local mover is the movelet
      // wrapper; close failures are ignored.
      if (operation == NdmpCons.NDMP_DATA_OP_BACKUP) {
        try {
          output.close();
        }
        catch (Exception e) {
          ;
        }
      }
      else if (operation == NdmpCons.NDMP_DATA_OP_RESTORE) {
        try {
          input.close();
        }
        catch (Exception e) {
          ;
        }
      }


    }
  }


  /**
   * The Java side relies on ndmpStartSession returning 0 on failure and on ndmpAbortSession
   * returning 1 while cleanup must keep waiting.
   */
  private native int ndmpStartSession(InputStream fis, OutputStream fos);

  private native void ndmpRestartSession(InputStream fis, OutputStream fos);

  private native int ndmpAbortSession(int done);

  private native void ndmpGetStatusSession();

  private static native void ndmpOnOff0(int onOff);

  private static native int listThread0(int threadnum);

  private static native void killThread0(int threadnum);

  /**
   * session_num -1 means no session yet, and NDMP_DATA_OP_NOACTION makes run fail unless backup or
   * recover started the thread.
   */
  DumpThread() {
    abortFlag = false;
    operation = NdmpCons.NDMP_DATA_OP_NOACTION;
    environ = null;
    input = null;
    output = null;
    fileinfolist = null;
    remain_bytes = 0;
    processed_bytes = 0;
    remain_time = 0;
    session_num = -1;
    generation_num = -2;
  }
}
