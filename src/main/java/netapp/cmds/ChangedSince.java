/*
 * Prints, one per line, the inode numbers in a volume snapshot whose chosen timestamp is later
 * than a cutoff. main reads option flags, then takes the cutoff either as a number of seconds or,
 * for an argument starting with "/", from that file's modification time. It then reads the
 * InodeFile record by record, compares each used record at index 96 or above on its access,
 * modification or change time, and writes the record's index to standard output or to a buffered
 * file named by -o. The inode file is closed when reading ends, but the output stream is closed
 * only when it is a file.
 */
package netapp.cmds;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import netapp.util.InodeFile;

public
class ChangedSince {

	/**
	 * Selectors for which inode timestamp is compared against the cutoff; MTIME is the default.
	 */
	static final int ATIME = 0;
	static final int MTIME = 1;
	static final int CTIME = 2;
	static final int CRTIME = 3;

	private static
	String
	usage() {
		StringBuffer str = new StringBuffer();

		str.append("Usage: ChangedSince ");
		str.append("[-a] [-c] [-cr] [-m] ");
		str.append("[-o outputfile] {time|file} {volume} {snapshot}");

		return str.toString();
	}

	public static
	void
	main(String[] args) {
		int timetype = MTIME;
		int inum;
		int argnum;
		int debug;
		String volume, snapshot, argto;
		long oldtime;
		OutputStream oosOut;
		String outfile;

		oldtime = -1;
		outfile = null;
		debug = 0;
		/*
		 * Process the leading option arguments
		 */
		for(argnum = 0; argnum < args.length;) {
			String arg = args[argnum];

			// The first argument without a leading dash ends option parsing; a dashed argument not
			// matched below is skipped without any message.
			if(!arg.startsWith("-")) {
				break;
			}
			argnum++;
			if(arg.equals("-a")) {
				timetype = ATIME;
				continue;
			}
			if(arg.equals("-c")) {
				timetype = CTIME;
				continue;
			}
			if(arg.equals("-cr")) {
				timetype = CRTIME;
				continue;
			}
			if(arg.equals("-d")) {
				debug = 1;
				continue;
			}
			if(arg.equals("-m")) {
				timetype = MTIME;
				continue;
			}
			if(arg.equals("-o")) {
				// -o takes the next argument as the output file name and moves past it.
				outfile = args[argnum++];
			}
		}

		if(argnum + 3 > args.length) {
			/*
			 * We must have three parameters left at least
			 */
			System.err.println(usage());
			return;
		}

		argto      = args[argnum++];
		volume     = args[argnum++];
		snapshot   = args[argnum++];

		// An argument starting with "/" selects file-time mode; anything else must parse as a long
		// number of seconds.
		if(argto.startsWith("/")) {
			/*
			 * The user wants to use the file's time for
			 * the oldtime
			 */
			File fi = new File(argto);
			// lastModified is in milliseconds, so it is divided by 1000 to match the inode times,
			// which are in seconds; it is 0 for a missing file, which is caught just below.
			oldtime = fi.lastModified() / 1000;
			
			if(oldtime == 0) {
				/*
				 * The file does not exist
				 */
				System.err.println("File does not exist: " + argto);
				return;
			}

			if(debug != 0) {
				System.out.println("file="+argto+" time="+oldtime);
			}
		} else {
			/*
			 * Must have been a time value
			 */
			try {
				oldtime = Long.parseLong(argto); 
			} catch(NumberFormatException ex) {
				System.err.println("Bad time value: " + argto);
				return;
			}
		}
					

		if(oldtime < 0) {
			/*
			 * Invalid time value
			 */
			System.err.println(usage());
			return;
		}

		InodeFile inodeFile;

		try {
			inodeFile = new InodeFile(volume,snapshot);
		} catch(FileNotFoundException ex) {
			System.err.println("Can't open InodeFile for volume=" +
					volume + " snapshot=" + snapshot + ", msg=" +
					ex.getMessage());
			return;
		}

		/*
		 * Open or use the output file
		 */
		if(outfile == null) {
			oosOut = System.out;
		} else {
			FileOutputStream fos;

			try {
				fos = new FileOutputStream(outfile);
				oosOut = new BufferedOutputStream(fos);
			} catch(IOException ex) {
				System.err.println("Unable to open: " + outfile +
						" msg=" + ex.getMessage());
				// The inode file is already open at this point, so it is closed before giving up.
				inodeFile.close();
				return;
			}
		}

		// inum counts every record read, used or not, so it is the inode number printed below.
		for(inum = 0;;inum++) {
			boolean changed;

			try {
				inodeFile.readNext();
			} catch(EOFException Ex) {
				break;
			} catch(IOException Ex) {
				System.out.println("Exception reading inode " +
						"file, msg=" + Ex.getMessage());
				break;
			}

			// Unused records are never reported, and neither are the first 96 records, used or
			// not.
			if(inodeFile.currentIsUsed() && inum >= 96) {
				changed = false;

				if(timetype == MTIME) {
					// A record counts as changed only when its time is strictly later than the
					// cutoff: with oldtime 1000, a time of 1000 is skipped and 1001 is printed.
					changed = inodeFile.currentMtime_seconds() <= oldtime ? false : true;
				} else if(timetype == ATIME) {
					changed = inodeFile.currentAtime_seconds() <= oldtime ? false : true;
				} else if(timetype == CTIME) {
					changed = inodeFile.currentCtime_seconds() <= oldtime ? false : true;
				} else if(timetype == CRTIME) {
					/*
					 * No creation time is available, so the
					 * access time is used instead.
					 */
					changed = inodeFile.currentAtime_seconds() <= oldtime ? false : true;
				}

				if(changed) {
					String out;
					byte [] obuf;
					
					// Each output line is the decimal record index followed by a newline, encoded
					// with the platform default charset.
					out = Integer.toString(inum) + "\n";
					obuf = out.getBytes();
					try {
						oosOut.write(obuf);
					} catch(IOException ex) {
						System.out.println("Exception writing " +
								"output file, msg=" + ex.getMessage());
						// A write failure stops the scan; the inode file is still closed below.
						break;
					}
				}
			}
		}

		inodeFile.close();

		// System.out is left open; only a stream opened for -o is closed, which also flushes its
		// buffer.
		if(outfile != null) {
			try {
				oosOut.close();
			} catch(IOException ex) {
				System.out.println("Exception closing output " +
						"file, msg=" + ex.getMessage());
			}
		}
	}
}
