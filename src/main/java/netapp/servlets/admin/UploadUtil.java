package netapp.servlets.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;
import netapp.util.UnZipIt;

/**
 * Parses a single-part multipart upload by hand: a boundary line, a Content-Disposition line,
 * other headers, then raw file bytes counted against Content-Length. The state is per upload.
 */
public class UploadUtil
{
    private ServletOutputStream out;
    private InputStream in;
    /**
     * Counts every byte read from the request, headers included, so no read goes past contleng.
     */
    private int sofar = 0;	// counter
    private int contleng;	// length of data from header
    private String fileparams = "";

    public UploadUtil() {
    }

    /**
    * Returns a list of the (other) files in the incoming directory,
    * or length 0 if directory does not exist
    */

    public String[] filesUploaded()
    {
        File d = new File(Parameters.uploadDir);
        if (!d.exists())
	    return (new String[0]);
        if (!d.isDirectory())
        {
	    System.err.println
		("Parameters.uploadDir=" + Parameters.uploadDir
		 + " isn't a directory!");
	    return (new String[0]);
	}
	return d.list();
    }

    /**
     * Every upload path is passed through spoofCheck before it is joined to the upload directory.
     */
    public static String incomingPathOf(String fname)
    {
	fname = BackupConfig.spoofCheck(fname);
	return Parameters.uploadDir + File.separator + fname;
    }

    /**
    * Writes uploaded file into Parameters.uploadDir.  Throws ServletException if something
    * goes wrong (given a string indicating it).
    * Returns the full path of the uploaded file on SUCCESS.
    * The string returned will be spoofcheck'ed.
    * @exception (ServletException) described above
    */

    public String uploadIncoming (HttpServletRequest req)
	    throws ServletException, IOException
    {
	int leftover = 0;
	
	String uploadDir = Parameters.uploadDir;
        File f = new File(uploadDir);
	if (!f.exists())
	    f.mkdir();
 
	String filePath = null;
	int i, pos;
	String headline;
	String errmsg = null;

	contleng = req.getContentLength();
	try {
	    in = req.getInputStream();

	    sofar = 0;

	    // The boundary line length, line ending included, is kept so the closing boundary can be
	    // subtracted later.
	    int leader = readOneLine().length();	// "------stuff" discarded
	    headline = readOneLine();	// Content-Disposition: form...

    	    String FSTAG = "; name=\"";
    	    String filename = "upfile";		// default name of file if
						// parsing of header fails	
    	    pos = headline.indexOf(FSTAG);
    	    // pos > 0 rather than >= 0, since the tag cannot start the line.
    	    if (pos > 0)
    	    {
	        headline = headline.substring(pos + FSTAG.length());
	        pos = headline.indexOf("\"");
	        if (pos > 0)
		    filename = headline.substring(0, pos);
    	    }

	    //
	    // If the caller has tacked on something like 
	    // "/filename/param1=val1+param2=val2,......", it'll be there
	    // for us to parse cause it certainly is not in the HTTP header.
	    //

    	    if((i = filename.indexOf(File.separator)) >= 0)
    	    {
            	if(i < filename.length() - 1)
            	    fileparams = filename.substring(i + 1);
            	filename = filename.substring(0, i);
    	    }

	    long fileCRC = -1;	// -1 means none supplied in the header
	    boolean checkCRC = false;
	    // Once the name tag is found, headline holds only the text past it, so crc32 is found only
	    // after the name.
	    FSTAG = "; crc32=\"";
	    pos = headline.indexOf(FSTAG);
	    if (pos > 0)
	    {
		headline = headline.substring(pos + FSTAG.length());
		pos = headline.indexOf("\"");
		if (pos > 0)
		{
		    fileCRC = Long.parseLong(headline.substring(0, pos));
		    checkCRC = true;
		}
	    }

	    // skip the remaining header lines up to the blank line
	    String line;
	    // Stops at the blank line that ends the headers, or at "" when input runs out.
	    do {
		line = readOneLine();
    	    } while (line.length() != 0
	        && ! line.equals("\n") && !line.equals("\r\n")) ;

	    // Removes the trailer from the body length: the closing boundary is the leader plus two
	    // dashes, and two more bytes for the CRLF before it. E.g. a 40-byte leader removes 44
	    // bytes.
	    contleng -= leader + 2;	// binary data begins here
	    contleng -= 2;		// -2 for CRLF pairs at # of bytes.

            byte buf [] = new byte [4096];

	    filePath = incomingPathOf(filename);
	    try {
		(new File(filePath)).delete();
	    } catch (SecurityException ex) {
		throw new ServletException("Unable to delete file=" +
		    filePath + " SecurityException=" + ex.getMessage());
	    }
	    OutputStream of = new BufferedOutputStream(
			new FileOutputStream(filePath));
	    int nbr;

    	    CRC32 ck = new CRC32();

	    for(;;)
	    {
	        // Reads at most 4096 bytes per pass and never past the adjusted length, so the closing
	        // boundary stays out of the file.
	        leftover = contleng - sofar;
	        if ( leftover <= 0 )
	            break;
	        else if (leftover > buf.length)
	            leftover = buf.length;

	        nbr = in.read(buf, 0, leftover);
	        // If the stream ends before the expected length, the copy ends with whatever has
	        // arrived.
	        if (nbr < 0)
	            break;

	        sofar += nbr;	// keep track for read.. testcase above
	        of.write(buf, 0, nbr);

		if (checkCRC)
		    ck.update(buf, 0, nbr);
	    }
	    of.flush();
	    of.close();

	    //
	    // If we've been given a CRC, now's the time to check it.  If
	    // we have to, we'll barf here.
	    //

	    if(checkCRC == true && ck.getValue() != fileCRC)
		errmsg = "CRC mismatch, sent=" + fileCRC + " computed="
				+ ck.getValue();

	} catch (IOException ex) {
	    errmsg = "Exception = " + ex.getMessage();
        }

        // Every failure, a CRC mismatch included, reaches the caller as a ServletException
        // carrying the message.
        if (errmsg != null)
        {
	    throw new ServletException(errmsg);
	}
	return filePath;
    }

    /**
     * If present, this returns any values found in the filename part of the
     * upload. This is of the form:
     * <web-app filters>/<command (servlet)>/<params>
     *
     * @return Pairs containing name/value pairs.
     */
    public Pairs uploadParameters()
    {
        return new Pairs(fileparams);
    }

    /**
    *  Read one line TERMINATED BY A NEWLINE from the socket.
    *  @return the line (incl. newline) or "" on failure
    */
    private String readOneLine()
    {
        StringBuffer sb = new StringBuffer();
        int c;
	try {
	    // Never reads past Content-Length. Returns the line with its '\n', partial text at end of
	    // input, or "" after an I/O error.
	    while (sofar < contleng && (c = in.read()) >= 0)
    	    {
		sofar++;		// keep track of actual chars sent
		// Each byte becomes one char, so non-ASCII header bytes are not decoded.
		sb.append((char)c);
	        if (c == '\n')	// linefeed ends a line
	            break;
	    }
	} catch (IOException ex) {
	    return "";
	}
	return sb.toString();
    }

    /**
    * @return Vector containing list of files uncompressed.
    */
    public static Vector unzipit (String zipfile,
	    ServletOutputStream out, String path)
	    throws IOException
    {
	Vector v = UnZipIt.unzipit (zipfile, true, path);
	if (out != null)
	{
	    for (Enumeration e = v.elements(); e.hasMoreElements(); )
	    {
		String s = (String) e.nextElement();
		out.println("<br>" + s);
	    }
	    return v;
	}
	return v;
    }
}
