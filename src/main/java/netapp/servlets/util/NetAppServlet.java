/*
 * Base servlet that answers a request either with an HTML page expanded from an .mml template or
 * with encoded name/value pairs for API clients. print_api_html picks a template directory (from
 * getTemplatePath, or a default built from a fixed servlet name), rejects template names that are
 * absolute or contain "..", and finds the file through SearchPath. It records usage, stores the
 * search path and page name into the caller's pairs, and expands the template through Parser into
 * a UTF-8 writer. Lookup and expansion failures produce a diagnostic HTML page instead. isApi
 * chooses between the two output modes from the "output" request parameter.
 */
package netapp.servlets.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.mml.MMLException;
import netapp.mml.Parser;
import netapp.mml.SearchPath;
import netapp.servlets.admin.BackupConfig;
import netapp.util.ONTAP;
import netapp.util.Pairs;
import netapp.util.Usage;

public abstract class NetAppServlet extends HttpServlet {

    private static final String NOUSAGE_PARAMETER = "nousagerecord";

    public void print_html_header(ServletOutputStream out) throws IOException {
  		out.println("<HTML>");
		out.println("<HEAD>");
		out.println("<TITLE>" + getServletInfo() + "</TITLE>");
		out.println("</HEAD>");
		out.println("<BODY BGCOLOR=\"#FFFFFF\">");
		out.println("<img src=\"/na_admin/header.gif\" border=0>");
    }

    public void print_html_footer(ServletOutputStream out) throws IOException {
  		out.println("</HTML>");
    }

    /**
     * Returns null here, so print_api_html uses its default directory; a subclass can override
     * this to supply another path.
     */
    public String getTemplatePath(String servlet) {
	    return null;
    }


    public void print_api_html(HttpServletRequest req, HttpServletResponse res,
	    Pairs pairs, String mmlfile) throws IOException
    {

    	Reader mmlstream = null;
    	BufferedWriter bout = null;
    	ServletOutputStream out = res.getOutputStream();
	
	// Fixed name, so the default template directory is always etc/http/templates/C.
	String servlet = "C";

      	res.setContentType("text/html; charset=UTF-8");


	// Setup search paths the template file

	String  mmlPath = getTemplatePath(servlet);
	if (mmlPath==null)
	    mmlPath = "etc/http/templates/" + servlet;

	// If the template file cannot be found or expanded, print an error page

    	try {
	    // Runs before any lookup so a name cannot reach outside the search path; a rejected name
	    // is reported through the same not-found page as a missing file.
	    if (!isRelativeTemplateName(mmlfile))
		throw new FileNotFoundException(mmlfile);
	    mmlstream = (new SearchPath(mmlPath)).findFileReader(mmlfile + ".mml");
	    Parser p = new Parser();

	// Record this MML in the Usage statistics unless the nousagerecord param is set
        String nousagerecord = req.getParameter(NOUSAGE_PARAMETER);
        // An empty value counts as unset, so a request with "?nousagerecord=" is still recorded.
        if ((nousagerecord == null) || (nousagerecord.equals("") )) {
            Usage.recordMML(mmlfile);
        }

	res.setHeader("Cache-control","no-cache");
	res.setHeader("Pragma","no-cache");
	OutputStreamWriter w;
	try {
	    // If the UTF8 charset is unavailable, the writer falls back to the platform default
	    // encoding.
	    w = new OutputStreamWriter(out, "UTF8");
		} catch (UnsupportedEncodingException e){
	    w = new OutputStreamWriter(out);
	}
	// These entries go into the caller's pairs before expansion so the template can read them, and
	// they remain there afterwards.
	pairs.set("mml.searchPath", mmlPath);
	pairs.set("mml.currentPage", mmlfile);
	bout = new BufferedWriter(w);
	p.expand(new BufferedReader(mmlstream), pairs, bout);
	} catch (MMLException e) {
		// MMLExceptions are not rethrown; flush what was expanded so far
		if (bout!=null)
			bout.flush();
		return;
	} catch (FileNotFoundException e) {
		// The diagnostic page echoes the request details, passing each request value through
		// escapeHtml.
		print_html_header(out);
		out.println("Unable to find template file " +  BackupConfig.escapeHtml(mmlfile));
		out.println(pairs.toEncodedString());
		out.println("mml.searchPath = " + mmlPath + "<BR>");
		out.println("RequestURI = " + BackupConfig.escapeHtml(req.getRequestURI()) + "<BR>");
		out.println("ServletPath = " + BackupConfig.escapeHtml(req.getServletPath()) + "<BR>");
		out.println("PathInfo = " + BackupConfig.escapeHtml(req.getPathInfo()) + "<BR>");
		out.println("PathTranslated = " + BackupConfig.escapeHtml(req.getPathTranslated()) + "<BR>");
		out.println("QueryString = " + BackupConfig.escapeHtml(req.getQueryString()) + "<BR>");
		print_html_footer(out);
	} catch (Exception e) {
		print_html_header(out);
		out.println("Unable to expand template file " +  BackupConfig.escapeHtml(mmlfile));
		out.println(pairs.toEncodedString());
		out.println("mml.searchPath = " + mmlPath + "<BR>");
		out.println("RequestURI = " + BackupConfig.escapeHtml(req.getRequestURI()) + "<BR>");
		out.println("ServletPath = " + BackupConfig.escapeHtml(req.getServletPath()) + "<BR>");
		out.println("PathInfo = " + BackupConfig.escapeHtml(req.getPathInfo()) + "<BR>");
		out.println("PathTranslated = " + BackupConfig.escapeHtml(req.getPathTranslated()) + "<BR>");
		out.println("QueryString = " + BackupConfig.escapeHtml(req.getQueryString()) + "<BR>");
		out.println("Exception = " + BackupConfig.escapeHtml(e.getMessage()) + "<BR>");
		// The stack trace is captured into a buffer so it can go to syslog as one string instead
		// of onto the page.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(bs);
		e.printStackTrace(pw);
		pw.flush();
		ONTAP.syslog(ONTAP.LOG_ERR, "StackTrace = " + bs.toString());
		print_html_footer(out);
	} finally {
		// Runs on every path, including the early return after an MMLException.
		if (mmlstream != null)
			mmlstream.close();
    }

    }


    public void print_api_output(HttpServletResponse res, Pairs pairs)
	throws IOException
    {
    	ServletOutputStream out = res.getOutputStream();
      	res.setContentType("application/x-netapp-api");
	// The whole response is the pairs' encoded form on a single line.
	out.println(pairs.toEncodedString());
    }

	/**
	 * When the output parameter is absent or empty, this overload treats the request as HTML.
	 */
	public boolean isApi(HttpServletRequest req) {
		return isApi(req, false);
	}

	/**
	 * Splits on both separators, so "a/../b" yields the tokens a, .., b and is rejected, while
	 * "dir\page" passes.
	 */
	private static boolean isRelativeTemplateName(String name) {
		if (name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute())
			return false;
		StringTokenizer st = new StringTokenizer(name, "/\\");
		while (st.hasMoreTokens()) {
			if (st.nextToken().equals(".."))
				return false;
		}
		return true;
	}

	private Reader findTemplateFile(String fileName)
			throws FileNotFoundException {
		// Opens the name plus ".mml" relative to the working directory, without consulting any
		// search path.
		return new FileReader(fileName + ".mml");
	}

	boolean isApi(HttpServletRequest req, boolean default_to_api) {
		boolean isApi;
		String output = req.getParameter("output");

		// The match is case-sensitive: "html" selects HTML, while any other non-empty value,
		// including "HTML", selects API output.
		if (output == null || output.equals(""))
			isApi = default_to_api;
		else if (output.equals("html"))
			isApi = false;
		else
			isApi = true;

		return isApi;
	}
}
