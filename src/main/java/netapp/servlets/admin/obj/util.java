package netapp.servlets.admin.obj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import netapp.io.waflException;
import netapp.io.waflFile;
import netapp.servlets.admin.Api;
import netapp.servlets.admin.RebootThread;
import netapp.servlets.admin.UploadUtil;
import netapp.servlets.util.ApiObject;
import netapp.servlets.util.ApiServlet;
import netapp.util.Base64;
import netapp.util.EtcRc;
import netapp.util.Log;
import netapp.util.ONTAP;
import netapp.util.Pairs;
import netapp.util.UnZipIt;

/**
 * Utility API actions: reboot, command execution, package install and file access.
 */
public class util extends ApiObject
{
	/**
	 * The trailing slash is required because file names are appended directly.
	 */
	private static final String bootdir = "/etc/boot/";
    private final static String AUTHENTICATED_USER = "authenticatedUser";
    
	/**
	* Run the garbage collector via Runtime.gc()
	*/
	public void gcAction()
	{
		Runtime.getRuntime().gc();

		success();
	}


	public void rebootAction()
	{
		RebootThread rt = new RebootThread();
		String ds = Api.parameterPairs(req).get("delay");
		int delay = 0;
		if (ds != null) {
			try {
				delay = Integer.parseInt(ds);
			}
			catch (NumberFormatException e) {
				error("4", "Unable to parse delay parameter: " + e.getMessage());
				return;
			}
		}
		// Zero or negative delays leave the RebootThread default in place; a value that does not
		// parse is rejected with code 4.
		if (delay > 0)
			rt.setDelay(delay);
		rt.start();
		success();
	}

	public void downloadAction()
	{
		try {
			if (Log.isDebugging("apiservlet"))
				ONTAP.syslog(ONTAP.LOG_INFO, "Api util.download is executing download");
			// Exceptions from download are swallowed, and success is always reported.
			ONTAP.system("download");
		}
		catch (Exception e) { 
		}
		success();
	}
	
	public void listuploadedAction()
	{
		// nfiles counts every name, but file/size pairs are set only for files that exist, so the
		// indexes can have gaps.
		String files[] = (new UploadUtil()).filesUploaded();
		set("nfiles", Integer.toString(files.length));
		for (int i = 0; i < files.length; ++i) {
			File f = new File(UploadUtil.incomingPathOf(files[i]));
			if (f.exists()) {
				set("file" + i, files[i]);
				set("size" + i, Long.toString(f.length()));
			}
		}
		success();
	}

	// This enables or disables debugging
	public void debugAction()
	{
		String s = req.getParameter("enable");
		// A missing enable parameter turns debugging on; any value other than "true" turns it off.
		if (s == null || s.equals("true"))
			ApiServlet.debug = true;
		else
			ApiServlet.debug = false;
		success();
	}
	
	public void ONTAPAction()
	{
		String s = req.getParameter("cmd");
		if (s == null || s.equals("")) {
			error("2", "No cmd parameter");
			return;
		}
		int delay = 0;
		// optional 'delay' parameter runs the command asynchronously
		// after the given delay.
		try {
			String ds = req.getParameter("delay");
			// An unparsable delay is ignored, so the command runs synchronously.
			if (ds != null)
				delay = Integer.parseInt(ds);
		}
		catch (NumberFormatException ignore) { }
		try {
			if (Log.isDebugging("apiservlet"))
				ONTAP.syslog(ONTAP.LOG_INFO, "Api util.ONTAP is executing cmd=" + s);
			String output;
			// Only the synchronous path captures output; a nonzero delay, including a negative
			// one, runs the command asynchronously and returns "".
			if (delay == 0)
				output = ONTAP.systemGrab(s, ONTAP.SH_PRIV_ADVANCED);
			else {
				new AsynchronousCommandThread(s, delay).start();
				output = "";
			}
			if (Log.isDebugging("apiservlet"))
				ONTAP.syslog(ONTAP.LOG_INFO, "Api util.ONTAP output=" + output);
			set("output", output);
			success();
		}
		catch (IllegalArgumentException e) {
			error("4", "Exception for cmd=" + s + " msg=" + e.getMessage());
		}
		catch (Exception e) {
			if (ApiServlet.debug)
				e.printStackTrace();
			error("4", "Exception while executing cmd=" + s + " msg=" + e.getMessage() + " stacktrace=" + Log.stacktrace(e));
		}
	}

	public void unpackAction()
	{
		// Place where the files came from
		new UploadUtil();
		final String file = req.getParameter("file");
		if (file == null) {
			error("2", "No file parameter");
			return;
		}
		String rdir = req.getParameter("relativedir");
		if (rdir == null)
			rdir = "/etc";
		
		// Passing outpairs puts nfound straight into the response.
		String errmsg = unpackit(UploadUtil.incomingPathOf(file), outpairs, rdir);
		if (errmsg != null) {
			error(errmsg);
			return;
		}
		success();
	}

	/**
	 * Unpack the incoming zipfile, returning null if successful, or
	 * the error string if it is not.  On success 'nfound' is set
	 * in 'pairs'.
	 */
	static String unpackit(final String path, final Pairs pairs, final String rdir)
	{
		final int n;
		try {
			final Vector files;
			files = UploadUtil.unzipit(path, null, rdir);
			n = files.size();
        }
        catch (IOException e) {
			return "IOException while unzipping path=" + path + " msg=" + e.getMessage();
		}
		// An archive that yields no entries is treated as an error rather than an empty success.
		if (n == 0)
			return "No files found, perhaps the file is not a zip.";

		pairs.set("nfound", Integer.toString(n));
		return null;
	}

	private void restoreSymlinks()
	{
		try {
			// renameTo reports failure through its return value, which is ignored, so a missing
			// .old file is skipped without error.
			new File(bootdir+"netapp-x86.old").renameTo(new File(bootdir+"netapp-x86"));
			new File(bootdir+"netapp-alpha.old").renameTo(new File(bootdir+"netapp-alpha"));
		}
		catch (Exception ignore) { }
	}
	
	/**
	 * Returns false only after it has reported the error and restored the old images, so callers
	 * only need to delete the upload. A package with no boot image returns true and keeps the
	 * previous images.
	 */
	private boolean createBootSymlink(Vector unzippedFiles)
	{
		// find new bootfile
		String newBootFile = null;
		String arch = null;
		String boot_tag = "/etc/boot/netapp_";
		for (Enumeration ee = unzippedFiles.elements(); ee.hasMoreElements(); ) {
			final String candidate = (String) ee.nextElement();
			// If several entries match, the last one in the unzip order wins.
			if (candidate.startsWith(boot_tag)) {
				newBootFile = candidate;
			}
		}

		if (newBootFile == null) {
			// restore the symlinks
			restoreSymlinks();
		} 
		else {
			// find architecture
			if (newBootFile.endsWith("-x86"))
				arch = "-x86";
			else if (newBootFile.endsWith("-alpha"))
				arch = "-alpha";

			if (arch == null) {
				error("Error while searching for new bootfile in the uploaded software package.  Reason: Unrecognized suffix on " + newBootFile);
				restoreSymlinks();
				return false;
			}
			// Using waflFile, we'll create a new symlink
			// /etc/boot/netapp{-arch}
			String path = bootdir + "netapp" + arch;
			waflFile f = new waflFile(path);
			
			// The link target is the bare file name, so the link resolves inside /etc/boot;
			// "/etc/boot/netapp_X-x86" gives target "netapp_X-x86" on link /etc/boot/netapp-x86.
			String targetfname = newBootFile.substring(newBootFile.lastIndexOf("/")+1);
			try {
				f.symlink(targetfname);
				ONTAP.syslog(ONTAP.LOG_INFO, "Updated symlink to the new boot image " + newBootFile);
			}
			catch (waflException e) {
				String errn = "Erroring updating symlink to the new boot image "+newBootFile+". Reason: "+e.getMessage();
				error(errn);
				ONTAP.syslog(ONTAP.LOG_ERR, errn);
				restoreSymlinks();
				return false;
			}
		}
		return true;
	}
	
	public void upgradeAction()
	{
		// Place where the files came from
		new UploadUtil();
		final String file = req.getParameter("file");
		if (file == null) {
			error("2", "No file parameter");
			return;
		}

		// Place where the contents should be placed, otherwise /etc
		String rdir = req.getParameter("relativedir");
		if (rdir == null)
			rdir = "/etc";

		String incomingPath = UploadUtil.incomingPathOf(file);

		File incomingfile = new File(incomingPath);

		if (!incomingfile.exists()) {
			error("No such file: "+incomingPath);
			return;
		}

		ONTAP.syslog(ONTAP.LOG_INFO, "Upgrade using "+incomingPath+" is beginning.");

		// rename existing boot files
		try {
			// Existing boot images are moved aside before extraction so every failure path below
			// can put them back with restoreSymlinks; any new early return after this point has to
			// do the same.
			new File(bootdir+"netapp-x86").renameTo(new File(bootdir+"netapp-x86.old"));
			new File(bootdir+"netapp-alpha").renameTo(new File(bootdir+"netapp-alpha.old"));
		}
		catch (Exception e) {
			error("Error installing boot files: " + e.getMessage());
			return;
		}

		final Vector files;

		// unzip the files with the unzip object
		try {
			files = UploadUtil.unzipit(incomingPath, null, rdir);
		}
		catch (IOException e) {
			ONTAP.syslog(ONTAP.LOG_ERR, "IOException while unzipping upgrade:" + e.getMessage());
			error("IOException while unzipping: " + e.getMessage());
			restoreSymlinks();
			return;
		}
		// A null result is treated as an empty archive.
		int nfound = files == null ? 0 : files.size();
        if (nfound == 0) {
	        error("No files found, perhaps the file is not a zip.");
	        restoreSymlinks();
	        return;
        }
        
    	ONTAP.syslog(ONTAP.LOG_INFO, "Upgrade has unpacked "+nfound+" files.");
    	
		// find new bootfile
		String newBootFile = null;
		String arch = null;

		String boot_tag = "/etc/boot/netapp_";
		for (Enumeration ee = files.elements(); ee.hasMoreElements(); ) {
			String candidate = (String) ee.nextElement();
			if (candidate.startsWith(boot_tag)) {
				newBootFile = candidate;
			}
		}
		
		if (newBootFile == null) {
			// restore the symlinks
			restoreSymlinks();
		}
		else {
			// find architecture
			if (newBootFile.endsWith("-x86"))
				arch = "-x86";
			else if (newBootFile.endsWith("-alpha"))
				arch = "-alpha";

			if (arch == null) {
				error("Unrecognized suffix on " + newBootFile);
				restoreSymlinks();
				return;
			}
			
			// Using waflFile, we'll create a new symlink
			// /etc/boot/netapp{-arch}
			String path = bootdir + "netapp" + arch;
			waflFile f = new waflFile(path);
			
			String targetfname = newBootFile.substring(newBootFile.lastIndexOf("/")+1);
			ONTAP.syslog(ONTAP.LOG_INFO, "Upgrade is updating symlink.");
			try {
				f.symlink(targetfname);
			}
			catch (waflException e) {
				error("Symlink error: "+e.getMessage());
				restoreSymlinks();
				return;
			}
		}

		set("nfound", Integer.toString(nfound));

		success();
	}

	/**
	 * The installation api.
	 *
	 * Installs a software package that was previously uploaded.
	 * Parameters:
	 *  file: name of file that was uploaded, this is symbolic for the location where it was uploaded
	 *  download: "true" or "false", whether or not a download should occur, default false
	 *  reboot: "true" or "false", whether or not a reboot should occur, default false
	 *  rebootdelay: an integer delay to wait before rebooting.
	 *  delayextract: '|' separated list of files handed to the reboot thread when rebooting
	 *  relativedir: the location to create the files in, defaults to /etc
	 *  productname: name of product being installed, used for logging only
	 *  productversion: version of product being installed, used for logging only
	 *  cancel2: if present, do not proceed.  Used when the user presses the cancel button
	 */
	
	public void installAction()
	{
		// Seed the output with input parms, convenient for feedback to the caller.
		addInputParametersToOutput();
		
		// Place where the files came from
		final String file = req.getParameter("file");
		if (file == null) {
			error("2", "Missing required parameter: file");
			return;
		}
		String incomingPath = UploadUtil.incomingPathOf(file);
		
		// handle cancel2 parameter
		String sc = req.getParameter("cancel2");
		// Any value, even an empty one, cancels the install and deletes the uploaded package.
		if (sc != null) {
			installCleanup(incomingPath);
			error("Installation is canceled by user.");
			return;
		}
		
		// parameters 'download' and 'reboot'
		boolean downl = false;
		boolean rebot = false;
		sc = req.getParameter("download");
		if (sc!=null && sc.equals("true"))
			downl = true;
		sc = req.getParameter("reboot");
		if (sc!=null && sc.equals("true"))
			rebot = true;
		
		String appname = req.getParameter("productname");
		if (appname == null) appname = "Unknown Product";
		String appversion = req.getParameter("productversion");
		if (appversion == null) appversion = "";
		
		int rebootdelay = 0;
		Vector delayExtract = new Vector();
		// delayextract and rebootdelay are read only when reboot is "true"; otherwise they are
		// ignored.
		if (rebot) {
			sc = req.getParameter("rebootdelay");
			if (sc != null) {
				try {
					// An unparsable delay is ignored and stays 0, and no delay is set on the
					// thread; negative values are also dropped by the check below.
					rebootdelay = Integer.parseInt(sc);
				}
				catch (NumberFormatException ignore) { }
			}
			sc = req.getParameter("delayextract");
			if (sc != null) {
				// StringTokenizer drops empty tokens, so "a||b" yields just "a" and "b".
				for (StringTokenizer t = new StringTokenizer(sc, "|"); t.hasMoreTokens(); ) {
					delayExtract.addElement(t.nextToken());
				}
			}
		}

		// When downloading or rebooting, start a RebootThread with -1
		// and run 'uptime'
		if (downl || rebot) {
			new RebootThread(-1).start();
			ONTAP.system("uptime");
		}
		
		// Place where the contents should be placed, otherwise /etc
		String rdir = req.getParameter("relativedir");
		if (rdir == null)
			rdir = "/etc";
		
		File rdirf = new File(rdir);
		// mkdirs also returns false when the directory already exists, so isDirectory is the real
		// test.
		rdirf.mkdirs();
		if (!rdirf.isDirectory()) {
			error("Failed to create directory "+rdir);
			return;
		}
		
		File incomingfile = new File(incomingPath);
		// verify that incomingPath exists
		if (!incomingfile.exists()) {
			error("Failed to locate the uploaded software package " + incomingPath);
			return;
		}

		ONTAP.syslog(ONTAP.LOG_INFO, "Installation of "+appname+" "+appversion+" is beginning.");
		// Boot images are renamed only when a download is requested, and restoreSymlinks is called
		// only in that case.
		if (downl) {
			// rename existing boot files
			try {
				new File(bootdir+"netapp-x86").renameTo(new File(bootdir+"netapp-x86.old"));
				new File(bootdir+"netapp-alpha").renameTo(new File(bootdir+"netapp-alpha.old"));
			}
			catch (Exception e) {
				installCleanup(incomingPath);
				error("Error renaming existing boot files. Reason: " + e.getMessage());
				return;
			}
		}

		final Vector files;

		// unzip the files with the unzip object
		final String tag = "webinstall";
		try {
			// The same tag is later handed to RebootThread.setFileList, so the two calls must use
			// the same value.
			files = UnZipIt.unzipit(incomingPath, true, rdir, delayExtract, tag);
		}
		catch (IOException e) {
			String errn = "Error while unzipping software package for " + appname + " " + appversion
				+ ". Reason:" + e.getMessage();
			ONTAP.syslog(ONTAP.LOG_ERR, errn);
			installCleanup(incomingPath);
			error(errn);
			if (downl) restoreSymlinks();
			return;
		}
		// A null result is treated the same as an empty archive.
		int nfound = files == null ? 0 : files.size();
        if (nfound == 0) {
	        installCleanup(incomingPath);
	        error("No files found, perhaps the uploaded file is not a zip.");
	        if (downl) restoreSymlinks();
	        return;
        }
        // create symlink to the new bootimage
        if (downl) {
        	if (!createBootSymlink(files)) {
        		installCleanup(incomingPath);
        		return;
        	}
			// Execute the normal 'download' command now
			try {
				ONTAP.syslog(ONTAP.LOG_INFO, appname + " " + appversion + " installation is executing download.");
				ONTAP.system("download");
			}
			catch (Exception e) {
				String errn = "Error while executing download. Reason: " + e.getMessage();
				ONTAP.syslog(ONTAP.LOG_ERR, errn);
				installCleanup(incomingPath);
				error(errn);
				return;
			}
		}
        
		set("nfound", Integer.toString(nfound));
		// clean up on normal control flow
		installCleanup(incomingPath);
		
		// optional reboot
		if (rebot) {
			RebootThread rt = new RebootThread();
			// The file list is passed only when it is non-empty.
			if (delayExtract.size() > 0) rt.setFileList(delayExtract, tag);
			if (rebootdelay > 0) rt.setDelay(rebootdelay);
			rt.start();
		}
		
		ONTAP.syslog(ONTAP.LOG_INFO, appname + " " + appversion + " has been successfully installed.");
		success();
	}
	
	/**
	 *  Deletes the uploaded package file.
	 */
	private void installCleanup(String incomingPath)
	{
		new File(incomingPath).delete();
	}
	
	public void rclineAction()
	{
		String toadd = req.getParameter("toadd");
		String torep = req.getParameter("replace");
		String after = req.getParameter("after");
		if (after == null) after = "";
		String before = req.getParameter("before");
		if (before == null) before = "";
		String sa = req.getParameter("atend");
		String sb = req.getParameter("addit");
		boolean addIt = sb == null || sb.equals("true");
		boolean atend = sa == null || sa.equals("true");

		if (toadd == null || torep == null) {
			error("2", "Missing one or more parameters, this api requires toadd and replace parameters.");
			return;
		}

		try	{
			EtcRc.setLine(toadd, torep, after, before, atend, addIt);
		}
		catch (Exception e) {
			error("Exception in EtcRc.setLine: " + e.getMessage());
			return;
		}
		success();
	}

	/**
	 * Reports the user name from the Basic Authorization header
	 * as 'authenticatedUser'.
	 */
	
	public void trueAction()
	{
		// add post vars if any
		addInputParametersToOutput();
		
        String userName = "";
        
        try {
        	final String AUTHORIZATION_HDR = req.getHeader("Authorization");
        	final String prefix = "Basic ";
    
    		if (AUTHORIZATION_HDR != null && AUTHORIZATION_HDR.startsWith(prefix))
    		{
    			// Get encoded user and password, comes after "Basic "
    			String userpassEncoded = 
    				AUTHORIZATION_HDR.substring(6, AUTHORIZATION_HDR.length());
    	 
    			// Decode it using base 64 decoder
    			String userpassDecoded = new String(Base64.decode(userpassEncoded));
    	 
    			// The user name is the part before the colon
    			int colonIndex = userpassDecoded.indexOf(':');
    			// "user:pw" yields "user". With no colon, indexOf returns -1, substring throws,
    			// and userName stays "".
    			userName = userpassDecoded.substring(0,colonIndex);
    		}
        }
        catch (Exception ignore) { }
	
        // add userName to the response pairs
        outpairs.addCGIEncodedValues (AUTHENTICATED_USER + "=" + userName);
		success();
	}
	
	/**
	 * Reads a file from disk and puts its contents into the 'content' parameter
	 * of the response object.
	 */
	public void rdfileAction()
	{
		final String fname = req.getParameter("file");
		if (fname == null) {
			error("2", "Missing required parameter: file");
			return;
		}
		final StringBuffer sb = new StringBuffer();
		final InputStream is;
		try {
			is = new BufferedInputStream(new FileInputStream(fname));
		}
		catch (FileNotFoundException e) {
			error("4", "No such file: "+fname);
			return;
		}
		try {
			int c;
			// Each byte becomes one char, so byte values map directly to code points 0 to 255.
			while ((c = is.read()) >= 0)
				sb.append((char)c);
		}
		catch (IOException e) {
			error("4", "IOException while reading file: "+fname);
			return;
		}
		catch (OutOfMemoryError e) {
			error("4", "File is too big to edit: "+fname);
			return;
		}
		finally {
			try {
				is.close();
			}
			catch (IOException ignore) { }
		}
		outpairs.set("content", sb.toString());

		// reflect all input parameters
		addInputParametersToOutput();
		success();
	}
	
	public void wrfileAction()
	{
		if (Log.isDebugging("apiservlet"))
			System.out.println("/util/wrfile Action, req.params = "
			+ ApiServlet.parameterPairs(req));

		final String fname = req.getParameter("file");
		if (fname == null) {
			error("2", "Missing required parameter: file");
			return;
		}
		// content could be "", but can't be null
		final String ct = req.getParameter("content");
		if (ct == null) {
			error("2", "Missing required parameter: content");
			return;
		}
		final OutputStream os;
		try {
			// FileOutputStream truncates an existing file, so empty content leaves a zero-length
			// file.
			os = new BufferedOutputStream(new FileOutputStream(fname));
		}
		catch (IOException e) {
			error("4", "Unable to write file: "+fname+" msg="+e.getMessage());
			return;
		}
		// getBytes uses the platform default charset.
		final byte[] bb = ct.getBytes();
		try {
			for (int i=0; i<bb.length; ++i)
				os.write(bb[i]);
		}
		catch (IOException e) {
			error("4", "IOException while writing file: "+fname+" msg="+e.getMessage());
			return;
		}
		try {
			os.close();
		}
		catch (IOException e) {
			error("4", "IOException while closing file: "+fname+" msg="+e.getMessage());
			return;
		}

		// reflect all input parameters
		addInputParametersToOutput();
		success();
	}
}
