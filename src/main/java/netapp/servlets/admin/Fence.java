/*
 * Applies node fencing to the filer's NFS export list. A GET or POST names a command, a
 * comma-separated node list and an optional directory list. The handler copies /etc/exports into a
 * work file with a warning header, then rewrites the rw= list of each matching export line. Each
 * rewrite streams the work file into a temp file and renames the temp file back over the work
 * file. If every step succeeds, the work file replaces /etc/exports, exportfs -a runs, and NFS on
 * this filer and its partner is stopped until the queues drain, then restarted.
 */
package netapp.servlets.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.servlets.util.NetAppServlet;
import netapp.util.ONTAP;
import netapp.util.Pairs;

/**
 * Each request runs on a fresh Fence built in doGet, so the public fields below hold one request's
 * state. The file-rewriting methods report only through status and outpairs, never by return value
 * or exception.
 */
public class Fence extends NetAppServlet {

	/**
	 * Response that doGet hands to print_api_output for every reply.
	 */
	public HttpServletResponse res;
    /**
     * Key/value reply. Keys written here include "status", "message", "info", "exception",
     * "cmdOutput" and "dirN".
     */
    public Pairs outpairs = new Pairs();
    /**
     * doGet sets this to SUCCESS. The rewrite methods only ever move it to an error code and never
     * back, so one failed node/dir pair blocks the commit of the whole request.
     */
    public int status = 0;
    /**
     * Internal result codes. The reply-building chain near the end of doGet turns them into the
     * numeric "status" strings the client sees.
     */
    public int SUCCESS = 1000, ERR_DEFAULT = 1001, ERR_INVALID_PARAM = 1002, ERR_INVALID_CMD = 1003, ERR_FILE_NOT_FOUND = 1004, ERR_IO_ERROR = 1005;
    public long TIMEOUT = 4000; /* 4 second timeout for nfs queues to drain*/
    /**
     * Counter for the "dirN" keys in GetRWAccess. It is kept across calls so that several
     * directories in one request get the keys dir1, dir2 and so on.
     */
    public int dirNumber = 0;

    /* File backed persistance */
    public String exportsFile = "/etc/exports";
    /**
     * Staging copy of /etc/exports that every rewrite method reads. doGet renames it over
     * /etc/exports only when status is still SUCCESS.
     */
    public String workExportsFile = "/etc/exports_work";
    /**
     * Each rewrite method writes here, then renames it over the work file. If a method returns
     * early on an error, this file is left behind and the work file is unchanged.
     */
    public String tmpExportsFile = "/etc/exports_tmp";
    /**
     * The directory name of a line is everything before its first '-', trimmed, so the options
     * follow that first '-'.
     */
    public String volSeparator = "-";
    public String itemSeparator = ",";
    public String listSeparator = ":";
    public String rwExportsTag = "rw=";
    public String anonExportsTag = "anon=";
    /**
     * Because "root=" also starts with "ro", the code that finds and removes this tag checks the
     * character that follows it.
     */
    public String roExportsTag = "ro";
    public String accessExportsTag = "access=";
    public String rootExportsTag = "root=";
    public String rwTag = "rw,";
    /**
     * Substrings that "nfs off" and "nfs on" output must contain for the step to count as done.
     */
    public String nfsOffOutput = "NFS server is NOT running";
    public String nfsOnOutput = "NFS server is running";

    /* Header for exports file */
    public String warning1Output = "# The exports list on this filer has been modified by fencing operations";
    public String warning2Output = "# on behalf of a clustered application such as Oracle Parallel Server.";
    public String warning3Output = "# Any changes to the exports list must be coordinated with the";
    public String warning4Output = "# application.  To ensure correct application behavior, refer to the";
    public String warning5Output = "# fencing-related documentation for use of the clustered application";
    public String warning6Output = "# on a filer prior to changing this file.";

    /* Find the end of the line content, before any comment */
    public int FindEndOfLine(String str, int startpos, int endpos) {
	// With no '#' at or after startpos, the result is the full line length, so callers copy up to
	// the end of the line. The endpos argument is not read.
	int posCommentChar = str.indexOf("#", startpos);
	int posEndOfLine;

	if (posCommentChar == -1) {
	    posEndOfLine = str.length();
	} else {
	    for(posEndOfLine = posCommentChar; posEndOfLine != -1; posEndOfLine--) {
		if (str.charAt(posEndOfLine-1) != '\t' || str.charAt(posEndOfLine-1) != ' ') {
		    break;
		}
	    }
	}

	return posEndOfLine;
    }

    /* Check if it's a char we are looking for or the end of the name */
    public boolean IsCharSpecial(char chr) {
	if ((chr == ',') ||
	    (chr == ':') ||
	    (chr == '#') ||
	    (chr == '\t')||
	    (chr == ' ')) {

	    return true;
	} 

	return false;
    }

    /* Check node exists in access list or not */
    public boolean CheckAccessList(String node, String str) {
	// Returns true when node appears as a whole item in the access= option. For "/vol/a
	// -access=h1:h2,root=h3", node h2 is found, but h3 is not, because it lies past the first
	// comma after access=.
	String checkNode = node;
	boolean found = false;
	boolean wrongString = true;
	// Without an access= option, no node counts as listed.
	int startpos = str.indexOf(accessExportsTag);

	if (startpos == -1) {
	    return false;
	}

	while (wrongString) {

	    wrongString = false;
	    // Each pass starts searching from startpos. A match embedded in a longer name moves
	    // startpos one past it and loops.
	    int posNode = str.indexOf(checkNode, startpos);
	    int sizeNode = checkNode.length();

	    if (posNode != -1) {
		try {
		    // A match is rejected if the character after it is not a separator (and not the end of
		    // the string), or the character before it is neither '=' nor a separator. Searching
		    // for db1 in "access=db10:db1" skips "db10", because '0' follows, and then accepts the
		    // final "db1".
		    if ((((posNode + sizeNode) < str.length()) &&
			! IsCharSpecial(str.charAt(posNode + sizeNode))) ||
			((str.charAt(posNode - 1) != '=') && ! IsCharSpecial(str.charAt(posNode - 1)))) {
			startpos = posNode+1;
			posNode = -1;
			wrongString = true;
		    }
		} catch (StringIndexOutOfBoundsException e) {
		    // A match at index 0 makes charAt(posNode - 1) throw, and that match is then kept as
		    // found.
		    wrongString = false;
		}
	    }

	    /* Find a next comma or end of a line */
	    int endpos = str.indexOf(itemSeparator, str.indexOf(accessExportsTag));
	    // The bound is the first comma after access=, so a match inside a later option, such as
	    // root=, lies beyond endpos and is ignored.
	    int eol = str.length();

	    if (endpos == -1) {
		endpos = eol;
	    }

	    // A rejected match has set posNode to -1, so found stays false for that pass.
	    if ((posNode != -1) && (posNode <= endpos)) {
		found = true;
	    }
	}

	return found;
    }

    /* Give a node read/write access */
    public void AddRWAccessForNode (String node, String dir) {
	// Adds node to the rw= list of each export line whose directory equals dir, ignoring case, or
	// of every export line when dir is null. The node must already appear in that line's access=
	// list; otherwise the method stops with ERR_DEFAULT and leaves the work file as it was.
	String inputFile = workExportsFile;
	String outputFile = tmpExportsFile;

	/* Open files for read and write*/
	try 
	    {
		StringBuffer strbuffer = new StringBuffer(4096);
		StringBuffer dirbuffer = new StringBuffer(4096);
		BufferedReader input = new BufferedReader(new FileReader (inputFile));
		// Truncates the temp file and autoflushes on each println.
		PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)), true);
		String aLine;
		char arrayBuf[] = new char[4096];
		char arrayBuf2[] = new char[4096];

		/* Read a line */
		while ((aLine = input.readLine()) != null) {
		    strbuffer.setLength(0);
		    dirbuffer.setLength(0);
		    String checkLine = aLine.trim();

		    // Comment and blank lines are copied through unchanged, which also carries the warning
		    // header.
		    if (checkLine.startsWith("#", 0) ||
			checkLine.length() == 0) {
			output.println(aLine);
			continue;
		    }

		    /* Get the start of directory name */
		    int startName = 0;
		    /* And end */
		    int endName = aLine.indexOf(volSeparator);
		    if (endName == -1) {
			endName = aLine.length();
		    }

		    // The directory text is copied into a 4096-char buffer. A longer prefix throws, and
		    // the generic catch below reports that as ERR_DEFAULT.
		    aLine.getChars(startName, endName, arrayBuf, 0);
		    dirbuffer.append(arrayBuf, 0, (endName-startName));
		    String dirName = dirbuffer.toString().trim();

		    boolean foundDir = false;

		    if (dir == null) {
			foundDir = true;
		    } else {
			if (dir.equalsIgnoreCase(dirName)) {
			    foundDir = true;
			}
		    }

		    if (foundDir) {
			int endpos = 0;
			// startpos stays -1 when the line has no rw= option. The branch at the end of this
			// block then builds one.
			int startpos = aLine.indexOf(rwExportsTag);
			int posNode = -1;

			if (startpos != -1) {
			    boolean wrongString = true;

			    int searchpos = startpos;

			    /* Find the correct start of item enclosed in commas (,) */
			    /* in case the item matches only a part of the tested string */
			    while(wrongString) {
				wrongString = false;
				posNode = aLine.indexOf(node, searchpos);
				int sizeNode = node.length();

				if (posNode != -1) {
				    try {
					// Same whole-item test as in CheckAccessList, but applied from rw= onward.
					if ((((posNode + sizeNode) < aLine.length()) && 
					    ! IsCharSpecial(aLine.charAt(posNode + sizeNode))) ||
					    ((aLine.charAt(posNode - 1) != '=') && ! IsCharSpecial(aLine.charAt(posNode - 1)))) {
					    searchpos = posNode+1;
					    posNode = -1;
					    wrongString = true;
					}
				    } catch (StringIndexOutOfBoundsException e) {
					wrongString = false;
				    }
				}
			    }

			    endpos = aLine.indexOf(itemSeparator, startpos);
			    if (endpos == -1) {
				endpos = aLine.length();
			    }
			}

			boolean found = false;

			// The match counts only when it falls before the first comma after rw=, meaning it is
			// inside the rw list. A node already present is written back unchanged, which keeps
			// repeated allow calls idempotent.
			if ((posNode != -1) && (posNode <= endpos)) {
			    found = true;
			} 

			if (found) {
			    output.println(aLine);
			    continue;
			} else {
			    // The node is not yet writable, and it is added only if the access= list names it.
			    // A line with no access= option therefore fails here too.
			    boolean foundAccess = CheckAccessList(node, aLine);
			    if (! foundAccess) {
				/* node not in access list */
				this.outpairs.set("info", "node "+node+" not in access list, please add to access list or try a different node name.");
				// The early return skips the rename. The work file is untouched, and the
				// ERR_DEFAULT status keeps doGet from committing it.
				this.status = ERR_DEFAULT;
				input.close();
				output.close();
				return;
			    }
			}
			
			strbuffer.append(aLine);

			// When no rw= option exists, "rw=node" is inserted directly after the first '-', and a
			// bare path gets " -" appended first.
			if (startpos == -1) { // No access for hosts
			    String aLownerLine = strbuffer.toString();
			    int startVolume = aLine.indexOf(volSeparator);
			    if (startVolume == -1) { // Failed to find volume separator
				strbuffer.append(" ");
				strbuffer.append(volSeparator);
				aLownerLine = strbuffer.toString();
				startVolume = aLownerLine.indexOf(volSeparator);
			    }

			    // For "/vol/a -access=h1", the first '-' is at 7, so "rw=" goes in at 8 and h1 at
			    // 11. Because an access= option follows, a comma is inserted at 13, which gives
			    // "/vol/a -rw=h1,access=h1".
			    if (startVolume == aLownerLine.length()) {
				/* Set rw= */
				strbuffer.append(rwExportsTag);
				strbuffer.append(node);
			    } else {
				/* Set rw= */
				strbuffer.insert(startVolume+1, rwExportsTag);
				startpos = startVolume+rwExportsTag.length();
				strbuffer.insert(startpos+1, node);

				aLownerLine = strbuffer.toString();
				int anon_pos = aLownerLine.indexOf(anonExportsTag, startpos);
				int ac_pos = aLownerLine.indexOf(accessExportsTag, startpos);
				int root_pos = aLownerLine.indexOf(rootExportsTag, startpos);

				// The comma is added only if another known option follows the new node; otherwise
				// "rw=node" ends the option text.
				if ((root_pos!= -1) ||
				    (anon_pos != -1) ||
				    (ac_pos != -1)) {
				    strbuffer.insert((startpos+node.length()+1), itemSeparator);
				}
			    }

			    aLownerLine = strbuffer.toString();

			    /* Check for ro string*/
			    int ro_pos = aLownerLine.indexOf(roExportsTag + ",");
			    // If "ro," is absent, the search tries ",ro" and then "-ro". A match followed by
			    // 'o' is the start of "root=", so the search moves past it.
			    if (ro_pos == -1) { /* No ro */
				boolean wrong_ro_string = true;
				startpos = 0;
				String foundString = ",";
				while (wrong_ro_string) {
				    ro_pos = aLownerLine.indexOf((foundString + roExportsTag), startpos);
				    int sep_pos = ro_pos+1;
				    sep_pos = sep_pos+roExportsTag.length();
				    if (sep_pos < aLownerLine.length()) {
					char nextChar = aLownerLine.charAt(sep_pos);
					// A "-ro" match is shifted one place forward so that ro_pos points at the 'r'
					// and the '-' is kept.
					if (((ro_pos != -1) && (nextChar != 'o'))) {
					    if (foundString.equals("-")) {
						ro_pos++;
					    }
					    wrong_ro_string = false;
					    continue;
					} else if (ro_pos == -1) {
					    if (foundString.equals(",")) {
						foundString = "-";
						startpos = 0;
						continue;
					    } else {
						wrong_ro_string = false;
						continue;
					    }
					} else {
					    startpos = (ro_pos) + (roExportsTag.length());
					    continue;
					}
				    } else {
					if (foundString.equals("-")) {
					    ro_pos++;
					}
					wrong_ro_string = false;
				    }
				}
			    }

			    // Removes the ro tag together with one adjoining comma. For example,
			    // "rw=h1,ro,access=h1" becomes "rw=h1,access=h1", and a trailing ",ro" is dropped
			    // with its leading comma.
			    if (ro_pos != -1) {
				strbuffer.setLength(0);
				aLownerLine.getChars(0, ro_pos, arrayBuf2, 0);
				strbuffer.append(arrayBuf2, 0, ro_pos);
				int add_pos = ro_pos+(roExportsTag.length());
				if (aLownerLine.charAt(ro_pos) == ',') {
				    add_pos++;
				} else if (aLownerLine.charAt(add_pos) == ',') {
				    add_pos++;
				}
				aLownerLine.getChars(add_pos, aLownerLine.length(), arrayBuf, 0);
				strbuffer.append(arrayBuf, 0, (aLownerLine.length() - add_pos));
			    }

			} else {
			    // Here rw= already exists without this node. An empty list gets the node appended,
			    // "rw=,…" gets it before the comma, and "rw=h1" becomes "rw=h2:h1".
			    startpos = startpos + rwExportsTag.length();
			    if (strbuffer.length() <= startpos) {
				strbuffer.append(node);

			    } else if (strbuffer.charAt(startpos) == ',') {
				strbuffer.insert(startpos, node);
			    } else {
				strbuffer.insert(startpos, node);
				strbuffer.insert(startpos + node.length(), listSeparator);
			    }
			}

			output.println(strbuffer.toString());
		    } else {
			output.println(aLine);
		    }
		}
		/* Close */
		input.close();
		output.close();

		/* Rename output to input */
		File oldFile = new File(inputFile);
		File newFile = new File(outputFile);
		// Only reached when every line was processed. The temp file then becomes the work file
		// that the next call in this request reads.
		newFile.renameTo(oldFile);
	    } catch (FileNotFoundException e) {
		status = ERR_FILE_NOT_FOUND;
		outpairs.set("exception", e.getMessage());
	    } catch (IOException e) {
		status = ERR_IO_ERROR;
		outpairs.set("exception", e.getMessage());
	    } catch (Exception e) {
		status = ERR_DEFAULT;
		outpairs.set("exception", e.getMessage());
	    }
    }

    /* Remove read/write access for a node */
    public void RemoveRWAccessForNode (String node, String dir) {
	String aLine;
	// Takes node out of the rw= list of lines whose directory matches dir, or of all lines when
	// dir is null. When the node was the only writer, the rw option becomes ro.
	String inputFile = workExportsFile;
	String outputFile = tmpExportsFile;
	boolean foundAccess;

	try 
	    { /* Open files for read and write*/
		StringBuffer strbuffer = new StringBuffer(4096);
		BufferedReader input = new BufferedReader(new FileReader (inputFile));
		PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)), true);
		char arrayBuf[] = new char[4096];

		/* Read a line */
		while ((aLine = input.readLine()) != null) {
		    strbuffer.setLength(0);
		    int endpos = 0;
		    int startpos = 0;
		    int posNode = -1;
		    boolean wrongString = true;
		    boolean appendRo = false;

		    String checkLine = aLine.trim();
		    if (checkLine.startsWith("#", 0) || checkLine.length() == 0) {
			output.println(aLine);
			continue;
		    }

		    // This is the same whole-item search as in AddRWAccessForNode, limited to the item
		    // that starts at rw=.
		    startpos = aLine.indexOf(rwExportsTag);
		    if (startpos != -1) {
			/* Find the correct start of item enclosed in commas (,) */
			/* in case the item matches only a part of the tested string */
			while(wrongString) {
			    wrongString = false;
			    posNode = aLine.indexOf(node, startpos);
			    int sizeNode = node.length();

			    if (posNode != -1) {
				try {
				    if ((((posNode + sizeNode) < aLine.length()) && 
					! IsCharSpecial(aLine.charAt(posNode + sizeNode))) ||
					((aLine.charAt(posNode - 1) != '=') && ! IsCharSpecial(aLine.charAt(posNode - 1)))) {
					startpos = posNode+1;
					posNode = -1;
					wrongString = true;
				    }
				} catch (StringIndexOutOfBoundsException e) {
				    wrongString = false;
				}
			    }
			}

			// The bound is the first comma after rw=, so a match found in a later option such as
			// access= lies beyond endpos and is not removed.
			endpos = aLine.indexOf(itemSeparator, aLine.indexOf(rwExportsTag));
			if (endpos == -1) {
			    endpos = aLine.length();
			}
		    }

		    // posNode is still -1 for lines without rw=, so those lines go to the else branch
		    // below.
		    if ((posNode != -1) && (posNode <= endpos)) {

			strbuffer.setLength(0);
			/* Get the start of directory name */
			startpos = 0;
			/* And end */
			endpos = aLine.indexOf(volSeparator);
			// With no '-' on the line, the whole line is treated as the directory name.
			if (endpos == -1) {
			    endpos = aLine.length();
			}

			aLine.getChars(startpos, endpos, arrayBuf, 0);
			strbuffer.append(arrayBuf, 0, (endpos-startpos));
			String dirName = strbuffer.toString().trim();

			boolean foundDir = false;

			if (dir == null) {
			    foundDir = true;
			} else {
			    if (dir.equalsIgnoreCase(dirName)) {
				foundDir = true;
			    }
			}

			if (! foundDir) {
			    output.println(aLine);
			    continue;
			}

			strbuffer.setLength(0);

			/* Start of the node in the rw= list */
			startpos = posNode;
			/* Characters to drop after the node */
			int extra = 0;

			// If the node follows a colon, the colon before it is removed too, so "rw=h1:h2" minus
			// h2 becomes "rw=h1".
			if (':' == aLine.charAt((startpos-1)) ) {
			    /* Remove the colon before the node */
			    startpos--;
			    extra = 1;

			} else if (((startpos+node.length())) < aLine.length()) {
			    char nextChar = aLine.charAt((startpos+node.length()));

			    // If a colon follows, that colon is removed instead, so "rw=h1:h2" minus h1
			    // becomes "rw=h2".
			    if (nextChar == ':') { /* Remove the colon after the node */
				extra = 1;

			    } else if ((nextChar == '#') || (nextChar == '\t') || (nextChar == ',') || (nextChar == ' ')) {
				/* Only node in the list: replace rw=node with ro */
				startpos = startpos-(rwExportsTag.length());
				// A lone node is removed together with "rw=", and "ro" takes their place. So
				// "-rw=h1,access=h1" becomes "-ro,access=h1".
				extra = rwExportsTag.length();
				appendRo = true;
			    } 
			} else {
			    // This covers a lone node at the very end of the line, which is handled the same
			    // way.
			    startpos = startpos-(rwExportsTag.length());
			    extra = rwExportsTag.length();
			    appendRo = true;
			}

			/* Get first part of the string up to before "rw" or node location */
			aLine.getChars(0, startpos, arrayBuf, 0);
			// The copy ends at the start of "rw=" or of the node, or at the removed colon.
			strbuffer.append(arrayBuf, 0, startpos);

			if (appendRo) {
			    strbuffer.append(roExportsTag);
			}

			/* Skip past the node and the removed separator or tag */
			startpos = startpos+(node.length())+extra;
			// startpos now points just past the node and whatever was removed with it, and the
			// remainder is copied from there.
			int size = aLine.length();
			if (startpos < size) {
			    /* Get the rest of the string */
			    aLine.getChars(startpos, size, arrayBuf, 0);
			    /* Append it */
			    strbuffer.append(arrayBuf, 0, (size-startpos));
			}

			output.println(strbuffer.toString());
		    } else {
			// A line without the node in its rw list is kept if it names another directory or if
			// access= lists the node. Otherwise the request fails as in AddRWAccessForNode.
			int endName = aLine.indexOf(volSeparator);
			String lineDir = (endName == -1 ? aLine : aLine.substring(0, endName)).trim();
			foundAccess = ((dir != null) && ! dir.equalsIgnoreCase(lineDir)) || CheckAccessList(node, aLine);
			if (foundAccess) {
			    output.println(aLine);
			} else {
			    /* node not in access list */
			    this.outpairs.set("info", "node "+node+" not in access list, please add to access list or try a different node name.");
			    this.status = ERR_DEFAULT;
			    input.close();
			    output.close();
			    return;
			}
		    }
		}
		/* Close */
		input.close();
		output.close();

		/* Rename output to input */
		File oldFile = new File(inputFile);
		File newFile = new File(outputFile);
		// As in AddRWAccessForNode, the temp file replaces the work file only after a full pass.
		newFile.renameTo(oldFile);
	    } catch (FileNotFoundException e) {
		status = ERR_FILE_NOT_FOUND;
		outpairs.set("exception", e.getMessage());
	    } catch (IOException e) {
		status = ERR_IO_ERROR;
		outpairs.set("exception", e.getMessage());
	    } catch (Exception e) {
		status = ERR_DEFAULT;
		outpairs.set("exception", e.getMessage());
	    }
    }

    /* Clear read/write access for a directory, or for all if dir is null */
    public void ClearRWAccess(String dir) {
	String aLine;
	// Replaces the whole rw= item with "ro" on each matching line. For example, "/vol/a
	// -rw=h1:h2,access=h1:h2" becomes "/vol/a -ro,access=h1:h2", and a later Add then starts from
	// an empty writer set.
	String inputFile = workExportsFile;
	String outputFile = tmpExportsFile;

	try 
	    { /* Open files for read and write*/
		StringBuffer strbuffer = new StringBuffer(4096);
		StringBuffer dirbuffer = new StringBuffer(4096);
		BufferedReader input = new BufferedReader(new FileReader (inputFile));
		PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)), true);
		char arrayBuf[] = new char[4096];

		/* Read a line */
		while ((aLine = input.readLine()) != null) {
		    strbuffer.setLength(0);
		    // Lines without rw= are copied unchanged whatever their directory.
		    int startpos = aLine.indexOf(rwExportsTag);

		    if (startpos != -1) {

			/* Get the start of directory name */
			dirbuffer.setLength(0);
			int startName = 0;
			int endName = aLine.indexOf(volSeparator);
			if (endName == -1) {
			    endName = aLine.length();
			}

			aLine.getChars(startName, endName, arrayBuf, 0);
			dirbuffer.append(arrayBuf, 0, endName-startName);

			String dirName = dirbuffer.toString().trim();

			boolean foundDir = false;

			if (dir == null) {
			    foundDir = true;
			} else {
			    if (dir.equalsIgnoreCase(dirName)) {
				foundDir = true;
			    }
			}

			if (foundDir) {
			    // The text before "rw=" is kept, and "ro" goes where the rw option started.
			    aLine.getChars(0, startpos, arrayBuf, 0);
			    strbuffer.append(arrayBuf, 0, startpos);
			    /* Set ro */
			    strbuffer.append(roExportsTag);

			    int size = aLine.length();
			    // The copy resumes at the comma that ends the rw item, so the following options
			    // keep their leading comma.
			    int lastElem = aLine.indexOf(itemSeparator, startpos);
			    if (lastElem == -1) {
				// When no comma follows, the copy resumes at the '#' of any trailing comment, or
				// at the line's end, which drops everything after "ro".
				lastElem = FindEndOfLine(aLine, startpos, lastElem);
			    }

			    if ((lastElem != -1) && (lastElem < size)) {
				/* Get the rest of the string */
				aLine.getChars(lastElem, size, arrayBuf, 0);
				/* Append it */
				strbuffer.append(arrayBuf, 0, (size-lastElem));
			    }
			    output.println(strbuffer.toString());
			} else {
			    output.println(aLine);
			}
		    } else {
			output.println(aLine);
		    }
		}
		/* Close */
		input.close();
		output.close();

		/* Rename output to input */
		File oldFile = new File(inputFile);
		File newFile = new File(outputFile);
		// The temp file becomes the new work file.
		newFile.renameTo(oldFile);
	    } catch (FileNotFoundException e) {
		status = ERR_FILE_NOT_FOUND;
		outpairs.set("exception", e.getMessage());
	    } catch (IOException e) {
		status = ERR_IO_ERROR;
		outpairs.set("exception", e.getMessage());
	    } catch (Exception e) {
		status = ERR_DEFAULT;
		outpairs.set("exception", e.getMessage());
	    }
    }

    /* Get read/write access for a directory, or for all if dir is null */
    public void GetRWAccess(String dir) {
	String aLine;
	// Read-only. For each matching line, it adds "dirN" = "<dir> - <rw list>" to outpairs. A line
	// without rw= gives an empty list after " - ".
	String inputFile = workExportsFile;

	try 
	    { /* Open file for read */
		StringBuffer nodebuffer = new StringBuffer(4096);
		StringBuffer dirbuffer = new StringBuffer(4096);
		BufferedReader input = new BufferedReader(new FileReader (inputFile));
		char arrayBuf[] = new char[4096];
		// With a named dir, reading stops after the first matching line. With dir null, every
		// non-comment line is reported.
		boolean searchForDir = true;

		/* Read a line */
		while (searchForDir && ((aLine = input.readLine()) != null)) {
		    dirbuffer.setLength(0);
		    nodebuffer.setLength(0);

		    /* Get the start of directory name */
		    int startName = 0;
		    int endName = aLine.indexOf(volSeparator);
		    if (endName == -1) {
			endName = aLine.length();
		    }

		    aLine.getChars(startName, endName, arrayBuf, 0);
		    dirbuffer.append(arrayBuf, 0, (endName-startName));
		    String dirName = dirbuffer.toString().trim();

		    boolean foundDir = false;

		    if (dir == null) {
			foundDir = true;
		    } else {
			if (dir.equalsIgnoreCase(dirName)) {
			    foundDir = true;
			    // Only the first line for a named directory is reported.
			    searchForDir = false;
			}
		    }

		    if (foundDir) {
			int startpos = aLine.indexOf(rwExportsTag);

			if (startpos != -1) {
			    // The list is the text from just after "rw=" up to the next comma, or up to the
			    // '#' comment or line end.
			    startpos = startpos+rwExportsTag.length();
			    int endpos = aLine.indexOf(itemSeparator, startpos);
			    if (endpos == -1) {
				endpos = FindEndOfLine(aLine, startpos, endpos);
			    }

			    aLine.getChars(startpos, endpos, arrayBuf, 0);
			    nodebuffer.append(arrayBuf, 0, (endpos-startpos));
			}

			// The check comes after extraction, so comment and blank lines, including the header,
			// never produce a "dirN" key.
			String checkLine = aLine.trim();
			if (checkLine.startsWith("#", 0) || 
			    (checkLine.length() == 0)) {
			    continue;
			}

			// For example, two dirs queried in one request give dir1 and dir2, because dirNumber
			// persists on this instance.
			dirNumber++;
			this.outpairs.set(("dir"+dirNumber), (dirName+" - "+nodebuffer.toString()) );
		    }
		}
		/* Close */
		input.close();
	    } catch (FileNotFoundException e) {
		status = ERR_FILE_NOT_FOUND;
		outpairs.set("exception", e.getMessage());
	    } catch (IOException e) {
		status = ERR_IO_ERROR;
		outpairs.set("exception", e.getMessage());
	    } catch (Exception e) {
		status = ERR_DEFAULT;
		outpairs.set("exception", e.getMessage());
	    }

    }

    /**
     * Polls "nfsstat -d" at advanced privilege until its output contains "active=0". It returns
     * false when TIMEOUT milliseconds pass without a match.
     */
    public boolean WaitForQueuesToDrain() {
	String grabResults;
	String search = "active=0";

	long startTime;
	Date date = new Date();
	startTime = date.getTime();
	int index = -1;
	long timeout = 0;

	// Elapsed time is measured after each poll, so at least one poll always runs and the last one
	// may end after TIMEOUT.
	while ((index == -1) && (TIMEOUT > timeout)) {
	    grabResults = ONTAP.systemGrab("nfsstat -d", ONTAP.SH_PRIV_ADVANCED);
	    index = grabResults.indexOf(search);
	    timeout = ((new Date().getTime()) - startTime);
	}

	if (index == -1) { // we timed out
	    return false;
	}

	return true;
    }

    /**
     * Handles every command. It stages /etc/exports into the work file, applies the edits, commits
     * the work file, and cycles NFS when exports changed. Every reply is written through
     * print_api_output, including early errors.
     */
    public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	// In this method the "input" is the live exports file and the "output" is the work file that
	// the helper methods edit.
	String inputFile = exportsFile;
	String outputFile = workExportsFile;
	String outputBuffer, aLine;
	String nodelist, dirlist;
	StringTokenizer nodeTokenizer, dirTokenizer;
	boolean allDirs = false;
	boolean waitForNFS = false;

	// instantiate the servlet
	Fence fence = new Fence();

	// Only the first value of node and of dir is used, and each is split on commas. For example,
	// node=h1,h2 with dir=/vol/a,/vol/b makes four calls, one per node and directory pair.
	String cmd = req.getParameter("cmd");
	String[] nodes = req.getParameterValues("node");
	String[] dirs = req.getParameterValues("dir");

	try {
	    fence.status = SUCCESS;
	    fence.res = res;

	    // A missing cmd is rejected before any file is touched.
	    if ((cmd == null)) {
		fence.outpairs.set("status", "2");
		fence.outpairs.set("message", "ERROR: Invalid parameter(s).");
		print_api_output(fence.res, fence.outpairs);
		return;
	    }

	    // The copy into the work file runs for every command, including unknown ones. Those never
	    // reach the commit, because their status is not SUCCESS.
	    BufferedReader input = new BufferedReader(new FileReader (inputFile));
	    PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)), true);

	    output.println(warning1Output);
	    output.println(warning2Output);
	    output.println(warning3Output);
	    output.println(warning4Output);
	    output.println(warning5Output);
	    output.println(warning6Output);

	    while ((aLine = input.readLine()) != null) {
		// Existing header lines are dropped so that the freshly written header is not duplicated.
		if (! (aLine.equals(warning1Output) ||
		       aLine.equals(warning2Output) ||
		       aLine.equals(warning3Output) ||
		       aLine.equals(warning4Output) ||
		       aLine.equals(warning5Output) ||
		       aLine.equals(warning6Output))
		    ){

		    output.println(aLine);
		}
	    }

	    /* Close input stream */
	    input.close();
	    output.close();

	    // write_set first downgrades the listed directories, or all of them, to ro, and then
	    // grants rw to the nodes. allow only adds the nodes to the existing writers.
	    if (cmd.equals("write_set") || cmd.equals("ws") || cmd.equals("allow")) {
		waitForNFS = true;
		/* set allowed nodes */
		if (cmd.equals("write_set") || cmd.equals("ws")) {
		    /* remove rw access for dirs specified, or all if no dirs specified*/
		    if (dirs != null) {
			// For write_set, each directory is cleared once before any node is added to it.
			dirlist = (String)Array.get(dirs, 0);
			dirTokenizer = new StringTokenizer(dirlist, ","); 
			boolean nextDir = dirTokenizer.hasMoreTokens();
			while (nextDir) {
			    try {
				String dirName = dirTokenizer.nextToken();
				// Each call rewrites the whole work file. Later calls see the edits of earlier
				// ones because each call ends by renaming the temp file over the work file.
				fence.ClearRWAccess(dirName);
				nextDir = dirTokenizer.hasMoreTokens();
			    } catch (NoSuchElementException e){
				nextDir = false;
			    }
			}
		    } else {
			allDirs = true;
			fence.ClearRWAccess(null);
		    }
		} else {
		    // allow needs nodes, while write_set with no nodes just clears rw access.
		    if ((nodes == null)) {
			fence.outpairs.set("status", "2");
			fence.outpairs.set("message", "ERROR: Invalid parameter(s).");
			print_api_output(fence.res, fence.outpairs);
			return;
		    }

		    if (dirs == null) {
			allDirs = true;
		    }
		}

		// For write_set, the node parameter is optional. Without it, the cleared directories are
		// left read-only.
		if (nodes != null) {
		    nodelist = (String)Array.get(nodes, 0);
		    nodeTokenizer = new StringTokenizer(nodelist, ","); 
		    boolean nextNode = nodeTokenizer.hasMoreTokens();
		    while (nextNode) {
			try {
			    String node = nodeTokenizer.nextToken();
			    // The dir list is re-tokenized for each node, so every node is paired with every
			    // directory.
			    if (! allDirs) {
				/* give access permission for sent dirs */
				dirlist = (String)Array.get(dirs, 0);
				dirTokenizer = new StringTokenizer(dirlist, ","); 
				boolean nextDir = dirTokenizer.hasMoreTokens();
				while (nextDir) {
				    try {
					String dirName = dirTokenizer.nextToken();
					fence.AddRWAccessForNode(node, dirName);
					nextDir = dirTokenizer.hasMoreTokens();
				    } catch (NoSuchElementException e){
					nextDir = false;
				    }
				}
			    } else {
				// With dir null, the node is added on every line, and every line must list the
				// node in access=.
				fence.AddRWAccessForNode(node, null);
			    }
			    nextNode = nodeTokenizer.hasMoreTokens();
			} catch (NoSuchElementException e){
			    nextNode = false;
			}
		    }
		}
	    } else if (cmd.equals("write_get") || cmd.equals("wg")) {
		/* get allowed nodes */

		if (dirs != null) {
		    // Each directory is looked up separately, and its rw list is appended under the next
		    // "dirN" key.
		    dirlist = (String)Array.get(dirs, 0);
		    dirTokenizer = new StringTokenizer(dirlist, ","); 
		    boolean nextDir = dirTokenizer.hasMoreTokens();
		    while (nextDir) {
			try {
			    String dirName = dirTokenizer.nextToken();
			    fence.GetRWAccess(dirName);
			    nextDir = dirTokenizer.hasMoreTokens();
			} catch (NoSuchElementException e){
			    nextDir = false;
			}
		    }
		} else {
		    allDirs = true;
		    fence.GetRWAccess(null);
		}

	    } else if (cmd.equals("deny")) {
		// deny also needs nodes. Without a dir parameter, the node is removed everywhere.
		waitForNFS = true;
		/* remove access to nodes */
		if ((nodes == null)) {
		    fence.outpairs.set("status", "2");
		    fence.outpairs.set("message", "ERROR: Invalid parameter(s).");
		    print_api_output(fence.res, fence.outpairs);
		    return;
		}

		if (dirs == null) {
		    allDirs = true;
		}

		if (nodes != null) {
		    nodelist = (String)Array.get(nodes, 0);
		    nodeTokenizer = new StringTokenizer(nodelist, ","); 
		    boolean nextNode = nodeTokenizer.hasMoreTokens();
		    while (nextNode) {
			try {
			    String node = nodeTokenizer.nextToken();
			    if (! allDirs) {
				/* remove access permission for sent dirs */
				dirlist = (String)Array.get(dirs, 0);
				dirTokenizer = new StringTokenizer(dirlist, ","); 
				boolean nextDir = dirTokenizer.hasMoreTokens();
				while (nextDir) {
				    try {
					String dirName = dirTokenizer.nextToken();
					// A failure for one pair sets status but does not stop the loop. The remaining
					// calls still run against the work file.
					fence.RemoveRWAccessForNode(node, dirName);
					nextDir = dirTokenizer.hasMoreTokens();
				    } catch (NoSuchElementException e){
					nextDir = false;
				    }
				}
			    } else {
				fence.RemoveRWAccessForNode(node, null);
			    }
			    nextNode = nodeTokenizer.hasMoreTokens();
			} catch (NoSuchElementException e){
			    nextNode = false;
			}
		    }
		}
	    } else {
		// An unknown cmd is answered as status "5" after the work file has already been written.
		fence.status = ERR_INVALID_CMD;
	    }

	    // Only here does the staged file replace /etc/exports, and only when every helper call
	    // left status at SUCCESS.
	    if (fence.status == SUCCESS) {
		/* Rename output to input */
		File oldFile = new File(inputFile);
		File newFile = new File(outputFile);
		newFile.renameTo(oldFile);
	    }
	    
	    /* Reset exports permissions */
	    if (waitForNFS) {

		/* reset permissions */
		outputBuffer = ONTAP.systemGrab("exportfs -a", ONTAP.SH_PRIV_ADVANCED);

		// exportfs -a is expected to print nothing, and any output is reported as a failure. It
		// also runs for modifying commands whose status is not SUCCESS.
		if (outputBuffer.length() != 0) {
		    fence.status = ERR_DEFAULT;
		    fence.outpairs.set("status", "4");
		    fence.outpairs.set("message", "ERROR: failed to reset permissions.");
		    fence.outpairs.set("info", "Please retry your command.");
		    fence.outpairs.set("cmdOutput", outputBuffer);
		    print_api_output(fence.res, fence.outpairs);
		    return;
		}

		int tries = 0;
		int maxTries = 5;
		boolean success = false;

		// Up to five rounds turn NFS off here and on the partner, then wait for the queues to
		// drain.
		while ((! success) && (tries < maxTries)) {
		    /* Turn off NFS*/
		    outputBuffer = ONTAP.systemGrab("nfs off", ONTAP.SH_PRIV_ADVANCED);

		    // A missing "NFS server is NOT running" text aborts before the partner is touched, and
		    // this filer is not turned back on.
		    if (outputBuffer.indexOf(this.nfsOffOutput) == -1) {
			fence.status = ERR_DEFAULT;
			fence.outpairs.set("status", "4");
			fence.outpairs.set("message", "ERROR: failed to stop NFS traffic.");
			fence.outpairs.set("info", "Please retry your command.");
			fence.outpairs.set("cmdOutput", outputBuffer);
			print_api_output(fence.res, fence.outpairs);
			return;
		    }

		    // The output of this partner command is what the later checks for partner state
		    // examine.
		    outputBuffer = ONTAP.systemGrab("partner nfs off", ONTAP.SH_PRIV_ADVANCED);
		    // A failed drain counts against the retry limit, and the next round starts by turning
		    // NFS off again.
		    boolean queues_drained = fence.WaitForQueuesToDrain();

		    if (! queues_drained) {
			tries++;
		    } else {
			success = true;
		    }
		}

		// After five timeouts, the error reply is sent first. NFS is then restarted, and the
		// partner is restarted only if its off command reported NFS as not running.
		if (! success) {
		    fence.status = ERR_DEFAULT;
		    fence.outpairs.set("status", "4");
		    fence.outpairs.set("message", "ERROR: NFS queue drain got a timeout.");
		    fence.outpairs.set("info", "Please retry your command.");
		    print_api_output(fence.res, fence.outpairs);

		    /* Turn it on after timeout*/
		    if (outputBuffer.indexOf(nfsOffOutput) != -1) {
			// Runs only when the partner's own off step succeeded.
			ONTAP.systemGrab("partner nfs on", ONTAP.SH_PRIV_ADVANCED);
		    }
		    ONTAP.systemGrab("nfs on", ONTAP.SH_PRIV_ADVANCED);
		    return;
		}
		
		// outputBuffer still holds the last "partner nfs off" output, so the partner is restarted
		// only if that step reported NFS stopped.
		if  (outputBuffer.indexOf(nfsOffOutput) != -1)  {
		    /* turn partner NFS back on*/
		    outputBuffer = ONTAP.systemGrab("partner nfs on", ONTAP.SH_PRIV_ADVANCED);
		    if (outputBuffer.indexOf(nfsOnOutput) == -1) {
			fence.status = ERR_DEFAULT;
			fence.outpairs.set("status", "4");
			fence.outpairs.set("message", "ERROR: failed to start partner NFS traffic.");
			fence.outpairs.set("info", "Please retry your command.");
			fence.outpairs.set("cmdOutput", outputBuffer);
			print_api_output(fence.res, fence.outpairs);
			ONTAP.systemGrab("nfs on", ONTAP.SH_PRIV_ADVANCED);
			return;
		    }
		}

		/* Turn NFS back on*/
		outputBuffer = ONTAP.systemGrab("cf status", ONTAP.SH_PRIV_ADVANCED);
		// The "cf status" output decides which restart command runs: "nfs on" when it lacks "taken
		// over", otherwise "partner partner nfs on".
		if  (outputBuffer.indexOf("taken over") == -1)  {
		    outputBuffer = ONTAP.systemGrab("nfs on", ONTAP.SH_PRIV_ADVANCED);
		} else {
		    outputBuffer = ONTAP.systemGrab("partner partner nfs on", ONTAP.SH_PRIV_ADVANCED);
		}

		// The restart counts as done only if the output contains "NFS server is running".
		if (outputBuffer.indexOf(nfsOnOutput) == -1) {
		    fence.status = ERR_DEFAULT;
		    fence.outpairs.set("status", "4");
		    fence.outpairs.set("message", "ERROR: failed to start NFS traffic.");
		    fence.outpairs.set("info", "Please retry your command.");
		    fence.outpairs.set("cmdOutput", outputBuffer);
		    print_api_output(fence.res, fence.outpairs);
		    return;
		}
	    }

	    // Maps the internal code to the reply. SUCCESS becomes "0", ERR_INVALID_PARAM becomes "2",
	    // ERR_INVALID_CMD becomes "5", and everything else becomes "4".
	    if (fence.status == SUCCESS) {
		fence.outpairs.set("status", "0");
		fence.outpairs.set("info", "Success.");
	    } else if (fence.status == ERR_INVALID_PARAM) {
		fence.outpairs.set("status", "2");
		fence.outpairs.set("message", "ERROR: Invalid parameter(s).");
	    } else if (fence.status == ERR_INVALID_CMD) {
		fence.outpairs.set("status", "5");
		String message = "ERROR: Invalid command: "+cmd;
		fence.outpairs.set("message", message);
	    } else if (fence.status == ERR_FILE_NOT_FOUND) {
		fence.outpairs.set("status", "4");
		fence.outpairs.set("message", "ERROR: Object Not Found.");
	    } else if (fence.status == ERR_IO_ERROR) {
		fence.outpairs.set("status", "4");
		fence.outpairs.set("message", "ERROR: I/O Error.");
	    } else {
		// This branch covers ERR_DEFAULT, for example a node missing from an access list.
		fence.outpairs.set("status", "4");
		// The numeric code is appended directly after the text, so ERR_DEFAULT yields "…was
		// unsuccessful1001".
		String message = "ERROR: command "+cmd+" was unsuccessful";
		message += fence.status;
		fence.outpairs.set("message", message);
	    }

	} catch (Exception e) {
	    // Any exception raised in this method, such as a missing /etc/exports while staging, is
	    // reported as status "4" with its message.
	    fence.outpairs.set("status", "4");
	    String message = "ERROR: command "+cmd+" got an exception.";
	    fence.outpairs.set("message", message);
	    fence.outpairs.set("exception", e.getMessage());
	    print_api_output(fence.res, fence.outpairs);
	    return;
	}

	// Normal exit path, which sends the reply built above.
	print_api_output(fence.res, fence.outpairs);
	return;
    }

    public synchronized void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	// POST runs the same handler on a fresh Fence, so both verbs accept the same parameters and
	// produce the same reply.
	Fence obj = new Fence();
	obj.doGet(req, res);
    }
}
