/*
 * Expands server side include directives in a document file and writes the result to the servlet
 * response. parse copies plain text through and passes the text after each directive opener to
 * parse_cmd. parse_cmd dispatches on the command word to helpers that echo request variables,
 * include or measure files, or run a named servlet through the runner. The output stream, current
 * directory and document path are set by parse, so parse must run before any helper.
 */
package netapp.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple server side include parser for the servlet engine.
 * 
 * Quick command index:
 * 
 * <PRE>
 * 	<!--# echo var="name" -->
 * 	<!--# exec servlet="name" -->
 * 	<!--# flastmod file/virtual="filename" -->
 * 	<!--# fsize file/virtual="filename" -->
 * 	<!--# include file/virtual="filename" -->
 * 	<!--# config ... -->   (ignored)
 * </PRE>
 * 
 */

public class SSIparser {

	ServletOutputStream out;
	HttpServletRequest req;
	HttpServletResponse res;
	String cur_dir = "/";
	String path; // current document name
	NetappRunner context;
	/**
	 * Shared by DATE_LOCAL and DATE_GMT; DATE_GMT switches its time zone for one format call and
	 * then restores it.
	 */
	SimpleDateFormat Format = new SimpleDateFormat("EEE MMM d H:m:s z yyyy");	

	public void parse(String path) {
		BufferedReader br = null;
		// Any exception ends the parse, including Bad SSI from parse_cmd or a missing file; output
		// written so far stays and nothing is rethrown.
		try {
			int i;
			i = path.lastIndexOf('/');
			// cur_dir becomes the document's directory without a trailing slash:
			// "/vol/web/a.shtml" gives "/vol/web". A path with no '/' leaves it at "/".
			if (i != -1)
				cur_dir = path.substring(0, i);
			br =
				new BufferedReader(new FileReader(path));
			this.path = path;
			out = res.getOutputStream();
			String line;
			while ((line = br.readLine()) != null) {
				int begin = 0;
				int start;
				start = line.indexOf("<!--#");
				if (start == -1) {
					out.println(line);
				} else {
					// Directives are handled in turn: text before the directive is printed, the
					// rest of the line after "<!--#" goes to parse_cmd, and scanning resumes after
					// the next "-->". For a<!--#echo var="X" -->b this prints a, then the value of
					// X, then b with a line break. A missing "-->" drops the rest of the line.
					while (start != -1) {
						if (start != begin)
							out.print(line.substring(begin, start));
						parse_cmd(line.substring(start + 5));
						begin = line.indexOf("-->", start);
						if (begin == -1) // something wrong with
							// this line abort
							break;
						begin += 3;
						start = line.indexOf("<!--#", begin);
					}
					// When a directive ends the line, nothing is printed here, so no line break
					// follows the directive's output.
					if (begin != -1 && begin < line.length()) {
						out.println(line.substring(begin));
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// we leave the beginning <!--# or trailing --> off
	private void parse_cmd(String cmd)
		throws IOException, ServletException {
		// The argument holds the rest of the line, including the closing quote and "-->". Offsets
		// skip the keyword plus its opening quote: "var=" is four characters, so pos + 5 is the
		// value's first character; likewise file= uses pos + 6 and virtual= pos + 9. The helpers
		// cut the value at the first '"'.
		int pos;
		if (cmd.startsWith("echo")) {
			pos = cmd.indexOf("var=");
			if (pos != -1)
				do_echo(cmd.substring(pos + 5));
		} else if (cmd.startsWith("include")) {
			// file= and virtual= are tested separately, so a directive carrying both acts on both.
			pos = cmd.indexOf("file=");
			if (pos != -1)
				do_include(getFile(cmd.substring(pos + 6)));
			pos = cmd.indexOf("virtual=");
			if (pos != -1)
				do_include(getVfile(cmd.substring(pos + 9)));
		} else if (cmd.startsWith("fsize")) {
			pos = cmd.indexOf("file=");
			if (pos != -1)
				do_size(getFile(cmd.substring(pos + 6)));
			pos = cmd.indexOf("virtual=");
			if (pos != -1)
				do_size(getVfile(cmd.substring(pos + 9)));
		} else if (cmd.startsWith("flastmod")) {
			pos = cmd.indexOf("file=");
			if (pos != -1)
				do_mod(getFile(cmd.substring(pos + 6)));
			pos = cmd.indexOf("virtual=");
			if (pos != -1)
				do_mod(getVfile(cmd.substring(pos + 9)));
		} else if (cmd.startsWith("exec")) {
			do_servlet(cmd);
		} else if (cmd.startsWith("config")) {
			// config is accepted but has no effect, which keeps it out of the Bad SSI branch.
			do_config(cmd);
		} else {
			// An unknown command ends the whole parse, since parse catches this exception.
			throw new ServletException("Bad SSI");
		}
	}

	private void do_echo(String var) throws IOException {
		int pos = var.indexOf("\"");
		if (pos == -1)
			return;
		var = var.substring(0, pos);

		if (var.equals("AUTH_TYPE")) {
			String s = req.getAuthType();
			if (s != null)
				printText(s);
		} else if (var.equals("CONTENT_LENGTH")) {
			out.print(req.getContentLength());
		} else if (var.equals("CONTENT_TYPE")) {
			String s = req.getContentType();
			if (s != null)
				printText(s);
		} else if (var.equals("DOCUMENT_ROOT")) {
			printText(req.getRealPath("/"));
		} else if (var.equals("HTTP_ACCEPT")) {
			String s = req.getHeader("Accept");
			if (s != null)
				printText(s);
		} else if (var.equals("HTTP_COOKIE")) {
			String s = req.getHeader("Cookie");
			if (s != null)
				printText(s);
		} else if (var.equals("HTTP_FROM")) {
			String s = req.getHeader("From");
			if (s != null)
				printText(s);
		} else if (var.equals("HTTP_REFERER")) {
			String s = req.getHeader("Referer");
			if (s != null)
				printText(s);
		} else if (var.equals("HTTP_USER_AGENT")) {
			String s = req.getHeader("User-Agent");
			if (s != null)
				printText(s);
		} else if (var.equals("PATH_INFO")) {
			String s = req.getPathInfo();
			if (s != null)
				printText(s);
		} else if (var.equals("PATH_TRANSLATED")) {
			String s = req.getPathTranslated();
			if (s != null)
				printText(s);
		} else if (var.equals("QUERY_STRING")) {
			String s = req.getQueryString();
			if (s != null)
				printText(s);
		} else if (var.equals("REMOTE_ADDR")) {
			String s = req.getRemoteAddr();
			if (s != null)
				printText(s);
		} else if (var.equals("REMOTE_HOST")) {
			String s = req.getRemoteHost();
			if (s != null)
				printText(s);
		} else if (var.equals("REMOTE_USER")) {
			String s = req.getRemoteUser();
			if (s != null)
				printText(s);
		} else if (var.equals("REQUEST_METHOD")) {
			printText(req.getMethod());
		} else if (var.equals("SCRIPT_NAME")) {
			printText(req.getServletPath());
		} else if (var.equals("SERVER_NAME")) {
			printText(req.getServerName());
		} else if (var.equals("SERVER_PORT")) {
			out.print(req.getServerPort());
		} else if (var.equals("SERVER_PROTOCOL")) {
			printText(req.getProtocol());
		} else if (var.equals("SERVER_SOFTWARE")) {
			printText(context.getServerInfo());
		} else if (var.equals("DOCUMENT_NAME")) {
			printText(path);
		} else if (var.equals("DOCUMENT_URL")) {
			printText(
				req.getScheme()
					+ "://"
					+ req.getServerName()
					+ "/"
					+ req.getPathInfo());
		} else if (var.equals("QUERY_STRING_UNESCAPED")) {
			// Prints what follows the first '?' in the request URI, with HTML escaping only;
			// prints nothing if there is no '?'.
			String s = req.getRequestURI();
			int i = s.indexOf("?");
			if (i != -1)
				printText(s.substring(i + 1));
		} else if (var.equals("DATE_LOCAL")) {
			Date d = new Date();
			out.print(Format.format(d));
		} else if (var.equals("DATE_GMT")) {
			Date d = new Date();
			TimeZone tz = Format.getTimeZone();
			Format.setTimeZone(
				TimeZone.getTimeZone("GMT"));
			out.print(Format.format(d));
			Format.setTimeZone(tz);
		} else if (var.equals("LAST_MODIFIED")) {
			do_mod(path);
		}
	}

	/**
	 * Writes <, >, &, double and single quotes as HTML entities, so a<b&c is written as
	 * a&lt;b&amp;c.
	 */
	private void printText(String s) throws IOException {
		if (s == null) {
			out.print(s);
			return;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		out.print(sb.toString());
	}

	private void do_include(String path)
		throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(path));
		try {
			String line;
			while ((line = br.readLine()) != null)
				out.println(line);
		} finally {
			br.close();
		}
	}

	private void do_size(String filename)
		throws IOException {
		File f = new File(filename);
		// File.length gives 0 for a missing file, so fsize then prints 0.
		out.print(f.length());
	}

	private void do_mod(String filename)
		throws IOException {
		File f = new File(filename);
		// Printed in Date.toString form, not through Format; a missing file has a lastModified of
		// 0.
		Date d = new Date(f.lastModified());
		out.print(d.toString());
	}

	private void do_config(String line)
		throws IOException {
	}

	private void do_servlet(String line)
		throws IOException {
		int i = line.indexOf("servlet=\"");
		if (i == -1)
			return;
		int j;
		// j is the first character after servlet=" (nine characters). The name runs from there to
		// the next quote and is trimmed.
		j = i + 9;
		String name;
		i = line.indexOf('"', j);
		if (i == -1) // end quote not found
			return;
		name = line.substring(j, i).trim();
		try {
			// The servlet gets no init arguments and writes to the same response; SSIservlet also
			// replaces the runner's loader field. If the servlet fails, it is skipped silently and
			// parsing continues.
			Servlet servlet = context.SSIservlet(name, null);
			servlet.service(req, res);
		} catch (Exception e) {
		}
	}

	private String getFile(String line) {
		int i;
		i = line.indexOf('"');
		if (i == -1)
			return null;
		// Resolves relative to the document's directory: b.txt with cur_dir /vol/web gives
		// /vol/web/b.txt. A value with no closing quote gives null.
		return cur_dir + "/" + line.substring(0, i);
	}

	private String getVfile(String line) {
		int i;
		i = line.indexOf('"');
		if (i == -1)
			return null;
		// Virtual paths go through the request's real-path translation instead of cur_dir.
		return req.getRealPath(line.substring(0, i));
	}

	public SSIparser(
		NetappRunner context,
		HttpServletRequest req,
		HttpServletResponse res) {
		this.context = context;
		this.req = req;
		this.res = res;
	}
}
