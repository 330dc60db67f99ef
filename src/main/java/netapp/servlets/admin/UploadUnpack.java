/*
 * Saves an uploaded file through UploadUtil, then unzips it under the root directory "/" and
 * streams an HTML page listing each extracted entry.
 */
package netapp.servlets.admin;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UploadUnpack extends AdminServlet
{
    public String getServletInfo() { return "UploadUnpack Servlet"; }

    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
	try {

	UploadUtil uu = new UploadUtil();
	String fullpath = uu.uploadIncoming(req);

	ServletOutputStream out = res.getOutputStream();

	res.setContentType("text/html");

	print_html_header(out);
	out.println("<h2>Unpacking " + fullpath + " ...</h2><p>");

	// Each extracted entry is printed as a "<br>" line; an empty list is reported as a likely
	// non-zip file.
	Vector v = UploadUtil.unzipit(fullpath, out, "/");

	if (v.size() == 0)
	    out.println ("No files found!?  Is that really a zip file?");

	out.println("<h2>Done!</h2>");
	out.println("<p><a href=" + Parameters.mainmenu + ">" +
		"Return to the Servlets menu</a>");
	print_html_footer(out);

	} catch (Exception e) {
	    // Any failure is only logged, leaving the page possibly half written.
	    e.printStackTrace(System.err);
	}
    }

}
