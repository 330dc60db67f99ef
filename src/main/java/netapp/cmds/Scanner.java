/*
 * Scans an inode file on a worker thread and builds usage reports from it. A caller constructs a
 * Scanner with the inode source and output writer and calls configure, which builds the size and
 * age bucket limits, the optional select expression and the shared clock. The caller then starts
 * the thread: run reads inodes until end of file, hands each in-use one to processOneInode, and
 * finally turns the size and age buckets into running totals. processOneInode filters each inode
 * through the select expression, adds it to the grand totals and increments one size bucket, one
 * age bucket and one uid, gid and qtree entry. After the thread finishes, one of the three print
 * methods renders the same totals as colon-separated lines, padded columns or HTML tables.
 */
package netapp.cmds;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netapp.util.InodeFile;
import netapp.util.Pairs;

// Reads an inode file on its own thread and tallies usage by size, age, uid, gid and qtree

class Scanner extends Thread {
  public static final int BYTES_PER_KB = 1024;
  /**
   * Block counts are multiplied by this to get kilobytes, so one block is 4 KB. Every kilobyte
   * figure in the reports comes from block counts, not from byte sizes.
   */
  public static final int KB_PER_WAFL_BLOCK = 4;
  public static final int ONE_HOUR = 3600;
  /**
   * 86400 seconds. The "d" and "w" age suffixes and readableAge build on it.
   */
  public static final int ONE_DAY = 24 * 3600;

  /**
   * Column width for the readable output. pad only appends spaces, so a longer value pushes later
   * columns right instead of being cut.
   */
  static final int WID = 20;

  /**
   * Seconds since the epoch, shared by every Scanner instance and reset by each configure call.
   * Ages are measured back from this moment, so configure must run before run.
   */
  static long now = -1;

  PrintWriter _out;

  Hashtable uids;
  Hashtable gids;
  Hashtable trees;
  /**
   * Upper bounds in bytes, parallel to sizes_totals. The last slot is always Long.MAX_VALUE as a
   * catch-all. The field is null when sizes could not be parsed, and then the size report is
   * skipped.
   */
  long[] sizes_limit;
  Totals[] sizes_totals;
  /**
   * Upper bounds in seconds of age, parallel to ages_totals, with the same Long.MAX_VALUE last
   * slot and the same null meaning as sizes_limit.
   */
  long[] ages_limit;
  Totals[] ages_totals;

  long totalCount = 0;
  /**
   * Sum of logical file sizes. It can differ from TOTAL_KB, which comes from allocated blocks.
   */
  long totalSize = 0; // bytes
  double totalDoubleSize = 0.; // bytes
  /**
   * Allocated blocks over all counted inodes. Printed as TOTAL_KB after multiplying by
   * KB_PER_WAFL_BLOCK.
   */
  long totalWaflBlocks = 0;

  /**
   * Root of the parsed select expression. While it is null, every in-use inode is counted.
   */
  ParseNode _select = null;

  // We keep track of this here for statistics purposes.
  // Since the scanner is run on another thread, and each instance of the
  // scanner is run only once, we use this as a variable to pass information
  // back to the main thread regarding the total number of inodes.
  // Only valid after the scanner finishes running
  int inodesRead;

  /**
   * Cursor over the inode file. readNext advances it, and the current* accessors read the inode it
   * stands on.
   */
  InodeFile _inodes;

  // To warn the user only once.
  boolean _warned = false;

  // If we do any kind of dynamic size allocation in the sizes array
  boolean _dynosize = false;

  // If we should emit qtree info after we emit the user info
  boolean _qtreetable = false;

  // These are just for printing the results.
  String _vol;
  String _snapshot;

  /**
   * Reads options from P into this scanner's fields and returns false only when a non-empty select
   * expression cannot be parsed. A size or age list that fails to parse still returns true,
   * leaving that table null. Must be called after the constructor, because it writes to _out on
   * error, and before the thread starts.
   */
  public boolean configure(Pairs P) {
    // Look for a "quotlike" option
    String val;
    // quotlike=on turns on dynamic size buckets but keeps whatever starting limits the sizes
    // option gives.
    if( (val = P.get("quotlike"))!=null ) {
      if( val.equals("on")) {
        _dynosize = true;
      }
    }

    // Only controls printing. processOneInode fills the qtree table whether or not this is on.
    if( (val = P.get("qtree"))!=null ) {
      if( val.equals("on")) {
        _qtreetable = true;
      }
    }

    // Look for a "sizes" option.
    if( (val = P.get("sizes"))==null ) {
      // Default byte limits. After setsizes they become 1024 up to 1073741824, plus the MAX slot.
      val = "1K,10K,100K,1M,10M,100M,1G";
    }

    if( val!=null ) {
      // With "*", setsizes gets an empty list, so countem returns 0 and the arrays hold only the
      // MAX slot. processOneInode then inserts limits as sizes are seen.
      if( val.equals("*") ) {
        _dynosize = true;
        // Whatever comes out of "*" we want to calculate dynamically.
        // It's not allowed to give a default starting point.
        val = "";
        setsizes(val);
      }
      else {
        setsizes(val);
      }
    }

    // Any value, even "off", turns on per-inode printing, and it does so through a static flag
    // shared with DiskUsage.
    if( (val = P.get("printinodes"))!=null ) {
      DiskUsage.printinodes = true;
    }


    // Default limits in seconds: 0, then 30, 60, 90 and 120 days (2592000 up to 10368000), plus
    // MAX.
    if( (val = P.get("ages"))==null ) {
      val = "0,30D,60D,90D,120D";
    }

    if( val!=null ) {
      // We don't handle the "*" case here
      setages(val);
    }

    // An empty select string is treated the same as no select.
    if( ((val = P.get("select"))!=null) && (val.equals(""))==false ) {
      // Parse a select statement
      if(DiskUsage.debug) {
        DiskUsage.debugout.println("select " +
                  "expression is: " + val);
      }

      Tokenizer T = new Tokenizer(val);
      Parser P2 = new Parser(T);
      // A null result means the text did not parse. The error goes to _out rather than stderr.
      _select = P2.parse();

      if(_select==null) {
        _out.println("Unable to parse select " +
         "expression! (" + val + ")");
        return false;
      }

      if(DiskUsage.debug) {
        DiskUsage.debugout.println("Here's the parsed tree:\n");
        _select.print(DiskUsage.debugout);
        DiskUsage.debugout.println("");
      }

    }

    // Initialize "now" here
    now = (new Date()).getTime() / 1000;


    // This point is reached even if setsizes or setages nulled its arrays after a parse error.
    return true;
  }

  /**
   * Builds sizes_limit and sizes_totals from a comma-separated list, with one extra slot for
   * Long.MAX_VALUE. Limits keep the given order, and processOneInode takes the first limit at or
   * above a size, so the list is expected to be ascending. On any bad token it prints to stderr
   * and leaves both arrays null.
   */
  private void setsizes(String list) {
    // First count how many elements we need.
    int limsize = countem(list);

    // One extra slot for the catch-all limit at the top.
    limsize++;

    // Sized from countem, which uses the same tokenizer. Empty tokens such as in "1K,,2K" are
    // skipped by both, so the count and the parse loop agree.
    sizes_limit = new long[limsize];
    sizes_totals = new Totals[limsize];

    // Now parse the contents of list.
    StringTokenizer N = new StringTokenizer(list,",");
    int size;
    int i = 0;
    while(N.hasMoreTokens()) {
      // Lower-casing lets "10K" and "10k" mean the same thing.
      String s = N.nextToken().toLowerCase();
      size = 1;
      // The suffix checks are separate ifs, not an else-if chain, so each one tests the string
      // left by the one before. For "10K", only the k test matches, giving "10" times 1024.
      if(s.endsWith("k")) {
        s = s.substring(0, s.length()-1);
        size = 1024;
      }
      if(s.endsWith("m")) {
        s = s.substring(0, s.length()-1);
        size = 1024*1024;
      }
      if(s.endsWith("g")) {
        s = s.substring(0, s.length()-1);
        size = 1024*1024*1024;
      }
      long rsize;
      try {
        rsize = Long.parseLong(s);
      }
      catch(NumberFormatException e) {
        System.err.println("Unable to parse size " + "(" + s + ")");
        // Nulling both arrays turns off size bucketing and the size report for the whole run.
        sizes_limit = null;
        sizes_totals = null;
        return;
      }

      // For example, "100M" gives 100 * 1048576 = 104857600 bytes. rsize is a long, so the product
      // is computed in long arithmetic.
      sizes_limit[i] = rsize*size;
      sizes_totals[i] = new Totals();

      i++;
    }

    // Put MaxLong at the top to catch everything over the last specified limit
    limsize--;

    // Catch-all for sizes above the last given limit. It is printed as MAX.
    sizes_limit[limsize] = Long.MAX_VALUE;
    sizes_totals[limsize] = new Totals();
  }

  /**
   * Counts the non-empty comma-separated tokens in list. For the empty string it returns 0.
   */
  private int countem(String list) {
    StringTokenizer N = new StringTokenizer(list,",");
    int i = 0;
    while(N.hasMoreTokens()) {
      N.nextToken();
      i++;
    }
    return i;
  }

  /**
   * Same layout as setsizes, but the limits are in seconds. The suffixes h, d and w multiply by
   * 3600, 86400 and 604800, and a bare number is taken as seconds. A bad token prints to stderr
   * and nulls both age arrays.
   */
  private void setages(String list) {
    // First count how many elements we need.
    int limsize = countem(list);

    // One extra slot for the catch-all limit at the top.
    limsize++;

    ages_limit = new long[limsize];
    ages_totals = new Totals[limsize];

    // Now parse the contents of list.
    StringTokenizer N = new StringTokenizer(list,",");
    int size;
    int i = 0;
    while(N.hasMoreTokens()) {
      String s = N.nextToken().toLowerCase();
      size = 1;
      // An else-if chain, so at most one suffix is stripped.
      if(s.endsWith("h")) {
        s = s.substring(0, s.length()-1);
        size = ONE_HOUR;
      }
      else if(s.endsWith("d")) {
        s = s.substring(0, s.length()-1);
        size = ONE_DAY;
      }
      else if(s.endsWith("w")) {
        s = s.substring(0, s.length()-1);
        size = 7*ONE_DAY;
      }
      long rsize;
      try {
        rsize = Long.parseLong(s);
      }
      catch(NumberFormatException e) {
        System.err.println("Unable to parse age " + "(" + s + ")");
        ages_limit = null;
        ages_totals = null;
        return;
      }

      // For example, "2w" gives 2 * 604800 = 1209600 seconds. "0" gives a limit of 0, which only
      // catches ages of zero or less.
      ages_limit[i] = rsize*size;

      ages_totals[i] = new Totals();

      i++;
    }

    // Put MaxLong at the top to catch everything over the last specified limit
    limsize--;

    // Catch-all for anything older than the last limit.
    ages_limit[limsize] = Long.MAX_VALUE;
    ages_totals[limsize] = new Totals();
  }

  /**
   * Thread body. It reads inodes until end of file, an I/O error, a ScannerException, or until
   * DiskUsage.debugcnt inodes have been processed when that count is not negative. Results are
   * only complete once this returns, because the running totals are built at the end.
   */
  public void run() {
    if(DiskUsage.debug)
      DiskUsage.debugout.println("Scanner.run start\n");

    int count = 0;
    inodesRead = 0;
    // count includes in-use inodes that the select expression rejected, because processOneInode
    // returns normally for them. Unused inodes are not counted.
    while(DiskUsage.debugcnt<0 || count<DiskUsage.debugcnt) {
      try {
        _inodes.readNext();
      }
      catch(EOFException ee) {
        // End of file is the normal way out of the loop. Any other I/O error is reported to _out
        // and ends the scan with partial totals.
        break; // all done
      }
      catch(IOException ioe) {
        _out.println(new StringBuffer("Exception reading inode file, msg=").append(ioe.getMessage()).toString());
        break;
      }
      // Counted before the in-use check, so INODES includes unused slots. processOneInode relies
      // on this when it prints inodesRead-1 as the index of the current inode.
      inodesRead++;

      if(!_inodes.currentIsUsed()) {
        continue;
      }

      try {
        processOneInode(_inodes);
      }
      catch(ScannerException e) {
        _out.println(new StringBuffer("ScannerException: ").append(e.getMessage()).toString());
        // A bad select result stops the whole scan, not just the current inode.
        break;
      }
      count++;
    }

    // Do cumulatives
    if(sizes_limit!=null) {
      // Turns per-bucket figures into running sums, so each bucket then covers everything at or
      // below its limit. For example, per-bucket counts 3, 5, 2 become 3, 8, 10. The uid, gid and
      // qtree tables are left as they are.
      long last_kb = sizes_totals[0].total_kb;
      long last_count = sizes_totals[0].count;
      for(int i=1; i<sizes_limit.length; i++) {
        sizes_totals[i].total_kb += last_kb;
        last_kb = sizes_totals[i].total_kb;
        sizes_totals[i].count += last_count;
        last_count = sizes_totals[i].count;
      }
    }
    if(ages_limit!=null) {
      long last_kb = ages_totals[0].total_kb;
      long last_count = ages_totals[0].count;
      for(int i=1; i<ages_limit.length; i++) {
        ages_totals[i].total_kb += last_kb;
        last_kb = ages_totals[i].total_kb;
        ages_totals[i].count += last_count;
        last_count = ages_totals[i].count;
      }
    }
  }

  /**
   * Machine-readable output: one "NAME:value" line per figure, with bucket lines as
   * limit:count:kb. The final bucket is written as MAX instead of Long.MAX_VALUE.
   */
  void printResultsTable() {
    _out.println(new StringBuffer().append("VOL:").append(_vol).append(":").append(_snapshot).toString());
    _out.println(new StringBuffer("INODES:").append(inodesRead).toString());
    _out.println(new StringBuffer("COUNTED_INODES:").append(totalCount).toString());
    _out.println(new StringBuffer("TOTAL_BYTES:").append(totalSize).toString());
    // Allocated space, in blocks times 4, not the byte total rounded.
    _out.println(new StringBuffer("TOTAL_KB:").append(totalWaflBlocks*KB_PER_WAFL_BLOCK).toString());

    if(sizes_limit!=null) {
      int i;
      // Stops one short of the end so that the catch-all slot is printed separately with the MAX
      // label.
      for(i=0; i<sizes_limit.length-1; i++) {
        Totals T = sizes_totals[i];
        _out.println(new StringBuffer().append("SIZE:").append(sizes_limit[i]).append(":").append(T.count).append(":").append(T.total_kb).toString());
      }
      Totals T = sizes_totals[i];
      _out.println(new StringBuffer().append("SIZE:MAX:").append(T.count).append(":").append(T.total_kb).toString());
    }

    if(ages_limit!=null) {
      String label;
      // The age column is labelled by which timestamp was bucketed. An unknown agetype falls back
      // to the mtime label, matching the fallback used while scanning.
      switch(DiskUsage.agetype) {
      case DiskUsage.AGE_ATIME:
              label = "AGE(ATIME)";
              break;
      case DiskUsage.AGE_MTIME:
              label = "AGE(MTIME)";
              break;
      case DiskUsage.AGE_CTIME:
              label = "AGE(CTIME)";
              break;
      case DiskUsage.AGE_CRTIME:
              label = "AGE(CRTIME)";
              break;
      default: // Shouldn't ever get here, but just in case...
              System.err.println(new StringBuffer().append("Unexpected value for ").append("agetype!? (").append(DiskUsage.agetype).append("), assuming mtime").toString());
              label = "AGE(MTIME)";
              break;
      }
      int i;
      for(i=0; i<ages_limit.length-1; i++) {
        Totals T = ages_totals[i];
        _out.println(new StringBuffer().append(label).append(":").append(ages_limit[i]).append(":").append(T.count).append(":").append(T.total_kb).toString());
      }
      Totals T = ages_totals[i];
      _out.println(new StringBuffer().append(label).append(":MAX:").append(T.count).append(":").append(T.total_kb).toString());
    }

    // Each table is sorted by kilobytes, largest first. sortTotals also stores each entry's key,
    // which the converters print.
    printTotalsTable("UID", sortTotals(uids), new UidConverter());
    printTotalsTable("GID", sortTotals(gids), new GidConverter());
    if(_qtreetable) {
      printTotalsTable("TID", sortTotals(trees), new KeyConverter());
    }
  }


  /**
   * Same figures as printResultsTable, in padded columns. Limits are shown through readableSize
   * and readableAge.
   */
  void printResultsReadable() {
    _out.println(new StringBuffer().append("VOL=").append(_vol).append(" SNAPSHOT=").append(_snapshot).toString());
    _out.println(new StringBuffer().append("INODES=").append(inodesRead).append(" COUNTED_INODES=").append(totalCount).append(" TOTAL_BYTES=").append(totalSize).append(" TOTAL_KB=").append(totalWaflBlocks*KB_PER_WAFL_BLOCK).toString());

    if(sizes_limit!=null) {
      _out.println("");
      // Headers say cumulative because run has already turned the buckets into running sums.
      _out.println(new StringBuffer().append(pad("FILE SIZE", WID)).append(pad("CUMULATIVE COUNT", WID)).append(pad("CUMULATIVE TOTAL KB", WID)).toString());
      int i;
      for(i=0; i<sizes_limit.length-1; i++) {
        Totals T = sizes_totals[i];
        _out.println(new StringBuffer().append(pad(readableSize(sizes_limit[i]), WID)).append(pad(T.count, WID)).append(pad(T.total_kb, WID)).toString());
      }
      Totals T = sizes_totals[i];
      _out.println(new StringBuffer().append(pad("MAX", WID)).append(pad(T.count, WID)).append(pad(T.total_kb, WID)).toString());
    }

    if(ages_limit!=null) {
      _out.println("");
      String label;
      switch(DiskUsage.agetype) {
      case DiskUsage.AGE_ATIME:
              label = "AGE(ATIME)";
              break;
      case DiskUsage.AGE_MTIME:
              label = "AGE(MTIME)";
              break;
      case DiskUsage.AGE_CTIME:
              label = "AGE(CTIME)";
              break;
      case DiskUsage.AGE_CRTIME:
              label = "AGE(CRTIME)";
              break;
      default: // Shouldn't ever get here, but just in case...
              System.err.println(new StringBuffer().append("Unexpected value for ").append("agetype!? (").append(DiskUsage.agetype).append("), assuming mtime").toString());
              label = "AGE(MTIME)";
              break;
      }
      _out.println(new StringBuffer().append(pad(label, WID)).append(pad("CUMULATIVE COUNT", WID)).append(pad("CUMULATIVE TOTAL KB", WID)).toString());
      int i;
      for(i=0; i<ages_limit.length-1; i++) {
        Totals T = ages_totals[i];
        _out.println(new StringBuffer().append(pad(readableAge(ages_limit[i]), WID)).append(pad(T.count, WID)).append(pad(T.total_kb, WID)).toString());
      }
      Totals T = ages_totals[i];
      _out.println(new StringBuffer().append(pad("MAX", WID)).append(pad(T.count, WID)).append(pad(T.total_kb, WID)).toString());
    }

    _out.println("");
    _out.println(new StringBuffer().append(pad("UID",WID)).append(pad("COUNT",WID)).append(pad("TOTAL KB",WID)).toString());
    printTotalsReadable(sortTotals(uids), new UidConverter());
    _out.println("");
    _out.println(new StringBuffer().append(pad("GID",WID)).append(pad("COUNT",WID)).append(pad("TOTAL KB",WID)).toString());
    printTotalsReadable(sortTotals(gids), new GidConverter());
    if(_qtreetable) {
      _out.println("");
      _out.println(new StringBuffer().append(pad("TID",WID)).append(pad("COUNT",WID)).append(pad("TOTAL KB",WID)).toString());
      printTotalsReadable(sortTotals(trees), new KeyConverter());
    }
  }

  /**
   * Same figures as printResultsReadable, written as HTML headings, line breaks and tables.
   */
  void printResultsHTML() {
    _out.println("<H1>Disk usage summary</H1>");
    _out.println(new StringBuffer("<br>VOLUME=").append(_vol).toString());
    _out.println(new StringBuffer("<br>SNAPSHOT=").append(_snapshot).toString());
    _out.println(new StringBuffer("<br>INODES=").append(inodesRead).toString());
    _out.println(new StringBuffer("<br>COUNTED_INODES=").append(totalCount).toString());
    _out.println(new StringBuffer("<br>TOTAL_BYTES=").append(totalSize).toString());
    _out.println(new StringBuffer("<br>TOTAL_KB=").append(totalWaflBlocks*KB_PER_WAFL_BLOCK).toString());

    if(sizes_limit!=null) {
      _out.println("<p><table>");
      _out.println("<tr><td>FILE SIZE</td><td>CUMULATIVE COUNT</td><td>CUMULATIVE TOTAL KB</td></tr>");
      int i;
      for(i=0; i<sizes_limit.length-1; i++) {
        Totals T = sizes_totals[i];
        _out.println(new StringBuffer().append("<tr>").append("<td>").append(readableSize(sizes_limit[i])).append("</td>").append("<td>").append(T.count).append("</td>").append("<td>").append(T.total_kb).append("</td>").append("</tr>").toString());
      }
      Totals T = sizes_totals[i];
      _out.println(new StringBuffer().append("<tr><td>MAX</td>").append("<td>").append(T.count).append("</td>").append("<td>").append(T.total_kb).append("</td>").append("</tr>").toString());
      _out.println("</table>");
    }



    if(ages_limit!=null) {
      _out.println("<p>");
      String label;
      switch(DiskUsage.agetype) {
      case DiskUsage.AGE_ATIME:
              label = "AGE(ATIME)";
              break;
      case DiskUsage.AGE_MTIME:
              label = "AGE(MTIME)";
              break;
      case DiskUsage.AGE_CTIME:
              label = "AGE(CTIME)";
              break;
      case DiskUsage.AGE_CRTIME:
              label = "AGE(CRTIME)";
              break;
      default: // Shouldn't ever get here, but just in case...
              System.err.println(new StringBuffer().append("Unexpected value for ").append("agetype!? (").append(DiskUsage.agetype).append("), assuming mtime").toString());
              label = "AGE(MTIME)";
              break;
      }
      _out.println("<p><table>");
      _out.println(new StringBuffer().append("<tr><td>").append(label).append("</td><td>CUMULATIVE COUNT</td><td>CUMULATIVE TOTAL KB</td></tr>").toString());
      int i;
      for(i=0; i<ages_limit.length-1; i++) {
        Totals T = ages_totals[i];
        _out.println(new StringBuffer().append("<tr><td>").append(readableAge(ages_limit[i])).append("</td>").append("<td>").append(T.count).append("</td>").append("<td>").append(T.total_kb).append("</td>").append("</tr>").toString());
      }
      Totals T = ages_totals[i];
      _out.println(new StringBuffer().append("<tr><td>MAX</td>").append("<td>").append(T.count).append("</td>").append("<td>").append(T.total_kb).append("</td>").append("</tr>").toString());
      _out.println("</table>");
    }

    _out.println("<p>");
    printTotalsHTML("UID", "COUNT", "TOTAL KB", sortTotals(uids), new UidConverter());
    _out.println("<p>");
    printTotalsHTML("GID", "COUNT", "TOTAL KB", sortTotals(gids), new GidConverter());
    if(_qtreetable) {
      _out.println("<p>");
      printTotalsHTML("TID", "COUNT", "TOTAL KB", sortTotals(trees), new KeyConverter());
    }
  }

  // Whole units with a letter, plus "+" and the remainder when there is one.
  private String readableSize(long size) {
    long gig = 1024*1024*1024;
    long meg = 1024*1024;
    long kay = 1024;

    long r;
    long rem;
    String text;
    // For example, 1536 gives "1K+512", and 10485760 gives "10M". The remainder stays in bytes,
    // not in the smaller unit.
    if(size>=gig) {
      r = size/gig;
      rem = size%gig;
      text = Long.toString(r) + "G";
    }
    else if(size>=meg) {
      r = size/meg;
      rem = size%meg;
      text = Long.toString(r) + "M";
    }
    else if(size>=kay) {
      r = size/kay;
      rem = size%kay;
      text = Long.toString(r) + "K";
    }
    else {
      text = Long.toString(size);
      rem = 0;
    }

    // Only exact multiples of a unit print without a "+" part.
    if(rem!=0) {
      text = new StringBuffer().append(text).append("+").append(Long.toString(rem)).toString();
    }

    return text;
  }

  // Whole units with a letter, plus "+" and the remainder when there is one.
  private String readableAge(long age) {
    long day = ONE_DAY;
    long hour = ONE_HOUR;

    long r;
    long rem;
    String text;
    // For example, 90000 gives "1D+3600", with the remainder left in seconds. 2592000 gives "30D".
    // Values under an hour, 0 included, print as plain seconds.
    if(age>=day) {
      r = age/day;
      rem = age%day;
      text = Long.toString(r) + "D";
    }
    else if(age>=hour) {
      r = age/hour;
      rem = age%hour;
      text = Long.toString(r) + "H";
    }
    else {
      text = Long.toString(age);
      rem = 0;
    }

    if(rem!=0) {
      text = new StringBuffer().append(text).append("+").append(Long.toString(rem)).toString();
    }

    return text;
  }

  /**
   * Returns the Totals of a uid, gid or qtree table in a Vector ordered by total_kb, largest
   * first, using an insertion sort that is quadratic in the number of keys. Entries with equal
   * kilobytes keep the Hashtable's enumeration order, which is not defined.
   */
  private Vector sortTotals(Hashtable ID_totals) {
    // Just use an insertion sort
    Vector sorted = new Vector();
    Enumeration E = ID_totals.keys();
    while(E.hasMoreElements()) {
      Long longint = (Long)(E.nextElement());
      Totals T = (Totals)(ID_totals.get(longint));
      // Stores the key on the Totals object itself, because the print methods only receive the
      // sorted Totals and read the key from there.
      T.key = longint;

      // sort on total_kb, largest first
      int i = 0;
      boolean ins = false;
      Enumeration Q = sorted.elements();
      while(Q.hasMoreElements()) {
        Totals T2 = (Totals)(Q.nextElement());
        // Strict greater-than, so a new entry goes after any existing entries with the same
        // total_kb.
        if(T.total_kb>T2.total_kb) {
          ins = true;
          sorted.insertElementAt(T, i);
          break;
        }
        i++;
      }
      // If nothing smaller was found, the entry is the smallest so far and goes at the end, which
      // also covers the empty Vector.
      if(ins==false) {
        sorted.addElement(T);
      }
    }
    return sorted;
  }

  /**
   * Writes one padded row per entry, with the key turned into text by C: key, count, then
   * kilobytes.
   */
  private void printTotalsReadable(Vector totals, KeyConverter C) {
    Enumeration E = totals.elements();
    while(E.hasMoreElements()) {
      Totals T = (Totals)(E.nextElement());
      _out.println(new StringBuffer().append(pad(C.convert(T.key), WID)).append(pad(T.count, WID)).append(pad(T.total_kb, WID)).toString());
    }
  }

  /**
   * Writes one row per entry as V:key:count:kb, with the key turned into text by C.
   */
  private void printTotalsTable(String V, Vector totals, KeyConverter C) {
    Enumeration E = totals.elements();
    while(E.hasMoreElements()) {
      Totals T = (Totals)(E.nextElement());
      _out.println(new StringBuffer().append(V).append(":").append(C.convert(T.key)).append(":").append(T.count).append(":").append(T.total_kb).toString());
    }
  }

  /**
   * Writes one HTML table whose header cells are V, W and X, then one row per entry in the given
   * order.
   */
  private void printTotalsHTML(String V, String W, String X, Vector totals, KeyConverter C) {
    _out.println(new StringBuffer().append("<table><tr><td>").append(V).append("</td>").append("<td>").append(W).append("</td>").append("<td>").append(X).append("</td></tr>").toString());

    Enumeration E = totals.elements();
    while(E.hasMoreElements()) {
      Totals T = (Totals)(E.nextElement());
      _out.println(new StringBuffer().append("<tr><td>").append(C.convert(T.key)).append("</td>").append("<td>").append(T.count).append("</td>").append("<td>").append(T.total_kb).append("</td>").append("</tr>").toString());
    }

    _out.println("</table>");

  }


  private String pad(long i, int width) {
    return pad(Long.toString(i), width);
  }

  private String pad(Long i, int width) {
    return pad(i.toString(), width);
  }

  /**
   * Left-justifies s by appending spaces until it is width characters long. For example,
   * pad("UID", 20) adds 17 spaces. A string at or over width comes back unchanged.
   */
  private String pad(String s, int width) {
    StringBuffer fill = new StringBuffer();
    int depth = s.length();
    while(depth++ < width) {
      fill.append(' ');
    }
    return new StringBuffer().append(s).append(fill.toString()).toString();
  }

  /**
   * Adds the inode the cursor stands on to every total. The caller must already have checked that
   * it is in use. When a select expression is set, it is evaluated on this inode first, and a zero
   * result skips the inode completely, leaving even totalCount unchanged.
   */
  void processOneInode(InodeFile inodes) throws ScannerException {
    // The select expression is evaluated against individual inodes,
    // instead of against counts, so it belongs here.

    boolean use_inode = true;
    if(_select!=null) {

      Value V = _select.evaluate(inodes);
      // A non-numeric result throws, and run then ends the scan.
      if(V.type!=Value.NUMBER) {
        throw new ScannerException("Select expression is " +  "of the wrong type!");
      }
      else if(V.l==0) {
        use_inode = false;
      }
    }

    if(!use_inode) {
      return; // continue the bigger loop
    }


    // We know this inode is in use.
    // Currently we don't care what type it is.
    long size = inodes.currentSize();

    // Number of WAFL blocks in use
    long blkcnt = inodes.currentBlkcnt();

    if(DiskUsage.printinodes) {
      // Index is inodesRead-1 because run has already incremented inodesRead for this inode.
      _out.println(new StringBuffer().append("i=").append(inodesRead-1).append(" ").append("tid=").append(inodes.currentTid()).append(" ").append("type=").append(inodes.currentType()).append(" ").append("perm=").append(inodes.currentPerm()).append(" ").append("flags=").append(inodes.currentFlags()).append(" ").append("nlink=").append(inodes.currentNlink()).append(" ").append("uid=").append(inodes.currentUid()).append(" ").append("gid=").append(inodes.currentGid()).append(" ").append("size=").append(size).append(" ").append("blkcnt=").append(blkcnt).append(" ").append("gen=").append(inodes.currentGen()).append(" ").append("atime=").append(inodes.currentAtime_seconds()).append(" ").append("mtime=").append(inodes.currentMtime_seconds()).append(" ").append("ctime=").append(inodes.currentCtime_seconds()).append(" ").append("crtime=").append(inodes.currentCrtime_seconds()).append(" ").append("xinode=").append(inodes.currentXinode()).toString());
    }

    // Only selected inodes reach this point, so COUNTED_INODES can be below the number run
    // processed.
    totalCount++;
    totalSize += size;
    totalDoubleSize += (double)size;
    totalWaflBlocks += blkcnt;

    // Kilobytes come from allocated blocks, not from size. For example, a 100-byte file holding
    // one block adds 4 KB, and a sparse file can add less than its size.
    long kb = blkcnt * KB_PER_WAFL_BLOCK;


    if(sizes_limit!=null) {
      // For each limit,
      // if we're less than that limit,
      // increment, and don't check any more limits
      if(_dynosize) {
        // The limits grow as we go: an exact match is counted in place,
        // otherwise a new limit equal to this size is inserted before
        // the first larger one.
        for(int i=0; i<sizes_limit.length; i++) {

          // Dynamic mode compares allocated bytes (kb*1024), not size. A match counts the inode in
          // place. Otherwise, the first larger limit causes a new limit equal to this value to be
          // inserted before it. Starting from just MAX, 4 KB and then 8 KB inodes give limits
          // 4096, 8192 and MAX.
          if(kb*BYTES_PER_KB==sizes_limit[i]) {
            // If it equals anything, we don't need to re-allocate
            sizes_totals[i].total_kb += kb;
            sizes_totals[i].count++;
            break;
          }
          else if(kb*BYTES_PER_KB<sizes_limit[i]) {
            // Get a new array.

            Totals[] Ntot = new Totals[sizes_totals.length+1];
            // Both arrays grow by one together so that they stay parallel.
            long[] Nlim = new long[sizes_limit.length+1];

            int j=0;
            // Copies the buckets below the insert point unchanged.
            while(j<i) {
              Ntot[j] = sizes_totals[j];
              Nlim[j] = sizes_limit[j];
              j++;
            }

            // Next, put the current value in place.
            Nlim[j] = kb*BYTES_PER_KB;
            // The new bucket starts out holding just this inode.
            Ntot[j] = new Totals();
            Ntot[j].total_kb = kb;
            Ntot[j].count++;

            // Now, put "the rest" of the items back in, shifted up by one.
            j += 1;
            // Copies the remaining buckets, the old MAX slot included, one position higher.
            while(j<Ntot.length) {
              Ntot[j] = sizes_totals[j-1];
              Nlim[j] = sizes_limit[j-1];
              j++;
            }

            // Finally, finish by pointing the old data at the new arrays
            sizes_limit = Nlim;
            sizes_totals = Ntot;

            break;
          }
          // keep going
        }
      }
      else {
        // Not dynamic sizing.
        for(int i=0; i<sizes_limit.length; i++) {
          // Static mode compares the logical size in bytes with each limit, and the first limit at
          // or above it wins. For example, with the default limits, a 5000-byte file lands in the
          // 10K bucket.
          if(size<=sizes_limit[i]) {
            sizes_totals[i].total_kb += kb;
            sizes_totals[i].count++;
            break;
          }
        }
      }
    }

    if(ages_limit!=null) {
      long age;

      // agetype chooses the timestamp. Each accessor returns seconds, which keeps the result
      // comparable with now.
      switch(DiskUsage.agetype) {
      case DiskUsage.AGE_ATIME:
        age = inodes.currentAtime_seconds();
        break;
      case DiskUsage.AGE_MTIME:
        age = inodes.currentMtime_seconds();
        break;
      case DiskUsage.AGE_CTIME:
        age = inodes.currentCtime_seconds();
        break;
      case DiskUsage.AGE_CRTIME:
        age = inodes.currentCrtime_seconds();
        break;
      default: // Again, shouldn't ever get here, but just in case...
        // _warned limits the message to one per Scanner, not one per inode.
        if(_warned==false) {
          System.err.println(new StringBuffer().append("Unexpected value for agetype!? (").append(DiskUsage.agetype).append("), assuming mtime").toString());
          _warned = true;
        }
        age = inodes.currentMtime_seconds();
        break;
      }

      // Age in seconds at the moment configure ran. A timestamp in the future gives a negative
      // age, which lands in the first bucket. For example, an mtime 40 days old is 3456000
      // seconds, which is over 30D and falls in 60D.
      age = now - age;

      for(int i=0; i<ages_limit.length; i++) {
        // First bucket whose limit is at least the age, so the limits need to be ascending, as in
        // the default list.
        if(age<=ages_limit[i]) {
          ages_totals[i].total_kb += kb;
          ages_totals[i].count++;
          break;
        }
      }
    }

    // Users
    if(uids!=null) {
      // Entries are keyed by the uid boxed as a Long and created on first sight, so each distinct
      // uid gets exactly one Totals.
      long uid = inodes.currentUid();
      Long uid_ob = new Long(uid);

      // sortTotals later casts every key back to Long, so only Long keys may go into this table.
      Totals T = (Totals)(uids.get(uid_ob));

      if(T==null) {
        T = new Totals();
        uids.put(uid_ob, T);
      }
      T.count += 1;
      T.total_kb += kb;
    }

    // Groups
    if(gids!=null) {
      long gid = inodes.currentGid();
      Long gid_ob = new Long(gid);

      Totals T = (Totals)(gids.get(gid_ob));
      if(T==null) {
        T = new Totals();
        gids.put(gid_ob, T);
      }
      T.count += 1;
      T.total_kb += kb;
    }

    // Qtrees
    if(trees!=null) {
      // The int tree id is widened into a Long key so that this table sorts and prints like the
      // uid and gid tables.
      int tree = inodes.currentTid();
      Long tree_ob = new Long(tree);

      Totals T = (Totals)(trees.get(tree_ob));
      if(T==null) {
        T = new Totals();
        trees.put(tree_ob, T);
      }
      T.count += 1;
      T.total_kb += kb;
    }

  }

  /**
   * Keeps the inode source, the output writer and the volume and snapshot names used in report
   * headers. The uid, gid and qtree tables start empty, and the size and age limits stay null
   * until configure runs.
   */
  public Scanner(InodeFile iff, PrintWriter ps, String volume, String snapshot) {
    _out = ps;
    _vol = volume;
    _snapshot = snapshot;
    _inodes = iff;
    uids = new Hashtable();
    gids = new Hashtable();
    trees = new Hashtable();
    sizes_limit = null;
    sizes_totals = null;
    ages_limit = null;
    ages_totals = null;
  }
}
