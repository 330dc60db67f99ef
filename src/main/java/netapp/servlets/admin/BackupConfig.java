/*
 * Serves an admin HTML page for saving, listing, deleting and restoring zip archives of the
 * configuration files named in Parameters.backupFiles, kept under Parameters.backupDir. service
 * writes the page header, picks a handler from the cmd parameter, then writes the footer, and
 * every handler writes into that one output stream. The list page emits restore and delete links
 * carrying cmd and file, which come back through service. Each file name taken from a request goes
 * through backupFilepath, which maps it into the backup directory before any file is touched.
 */
package netapp.servlets.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BackupConfig extends AdminServlet {

	public String getServletInfo() {
		return "BackupConfig Servlet";
	}

	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

// Any exception is only printed to the server log, so a failing handler leaves the page without
// its footer and no error reaches the browser.
try {

		ServletOutputStream out = res.getOutputStream();
		res.setContentType("text/html");
		print_html_header(out);

		String cmd = req.getParameter("cmd");
		// A missing cmd becomes the empty string, so the equals chain below never sees null and
		// falls through to the menu.
		if (cmd == null) {
			cmd = "";
		}

		if (cmd.equals("backup")) {
			dobackup(req, res, out);

		} else if (cmd.equals("list")) {
			dolist(req, res, out);

		} else if (cmd.equals("delete")) {
			dodelete(req, res, out);

		} else if (cmd.equals("restore")) {
			dorestore(req, res, out);

		} else {
			dodefault(req, res, out);
		}

		print_html_footer(out);

} catch (Exception e) {
	e.printStackTrace();
}
	}

	public void dodefault(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out) throws ServletException, IOException {
		out.println ("<p>Configuration Backup Menu");

		String saveButton = new StringBuffer ("<p><a href=")
				.append (Parameters.servletspkg)
				.append ("BackupConfig?cmd=backup>")
		                .append ("Save a Backup ")
				.append ("of the current Filer configuration</a>")
				.toString();
		out.println (saveButton);

		String listButton = new StringBuffer ("<p><a href=")
				.append (Parameters.servletspkg)
				.append ("BackupConfig?cmd=list>")
				.append ("List the available ")
				.append ("configuration Backups</a>")
				.toString();
		out.println (listButton);
	}

	public void dolist(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out) throws ServletException, IOException {
		File backupDir = new File (Parameters.backupDir);
		if (!backupDir.exists())
			backupDir.mkdir();

		// Names are listed in whatever order File.list returns them, with no sorting.
		String files[] = backupDir.list();

		out.println ("<h2>Backup Configuration List</h2>");
		out.println ("<b>Here are the configuration backups that are stored on the Filer.<p>");

		out.println ("<hr>");
		out.println ("<table border=0>");
		for (int f=0 ; f < files.length ; f++) {
			out.println ("<tr>");
			out.println (new StringBuffer ("<td><p>")
						.append (escapeHtml (files [f]))
						.append ("</td>")
						.toString());
			out.println ("<td width=50></td>");

			String restoreButton = new StringBuffer ("<td><a href=\"")
						.append (Parameters.servletspkg)
						.append ("BackupConfig?cmd=restore&file=")
						.append (URLEncoder.encode (files [f], "ISO-8859-1"))
						.append ("\">")
						.append ("Restore this backup")
						.append ("</a></td>")
						.toString();
			out.println (restoreButton);

			out.println ("<td width=50></td>");

			String deleteButton = new StringBuffer ("<td><a href=\"")
						.append (Parameters.servletspkg)
						.append ("BackupConfig?cmd=delete&file=")
						.append (URLEncoder.encode (files [f], "ISO-8859-1"))
						.append ("\">")
						.append ("Delete this backup")
						.append ("</a></td>")
						.toString();
			out.println (deleteButton);

			out.println ("</tr>");
		}
		out.println ("</table>");
		out.println ("<hr>");

		String mainMenuButton = new StringBuffer ("<p><a href=")
				.append (Parameters.mainmenu)
				.append (">Return to the Servlets menu</a>")
				.toString();
		out.println (mainMenuButton);
	}

	public void dodelete(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out) throws ServletException, IOException {
		String file = request.getParameter("file");

		if (file == null || file.equals("")) {
			out.println ("<p><b>You must specify a file!");

		} else {
			String filepath = backupFilepath (file);

			// remove a backup.
			File deleteMe = new File (filepath);
			// The boolean result of delete is ignored, so a missing file gives the same page as a
			// successful delete.
			deleteMe.delete();

			// present the current list.
			dolist (request, response, out);
		}
	}

	/**
	 * Keeps only the text after the last File.separator. With '/' as separator, "a/b" gives "b",
	 * "a/" gives "bogus", and "b" is returned unchanged.
	 */
	public static String spoofCheck (String file) {
		// keep only the last path component
		int barPos = file.lastIndexOf (File.separator);
		if (barPos >= 0) {
			if (barPos == file.length() - 1) {
				file = "bogus";
			} else {
				file = file.substring (barPos + 1);
			}
		}
		return file;
	}

	/**
	 * Translates the specified backup name to a file path that
	 * resides in the backup directory.
	 */
	public static String backupFilepath (String file) {
		file = spoofCheck (file);
		// The result is always Parameters.backupDir plus one separator plus the reduced name, e.g.
		// "x/y" becomes backupDir + "/y".
		return new StringBuffer (Parameters.backupDir)
			.append (File.separator)
			.append (file)
			.toString();
	}

	/**
	 * Attempt to restore a backup of the filer configuration.
	 */
	public void dorestore(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out) throws ServletException, IOException {
		String backupFile = request.getParameter("file");

		if (backupFile == null || backupFile.equals("")) {
			out.println ("<p><b>You must specify a file!");

		} else {
			// The path is built from the reduced name, while the page below echoes the name
			// exactly as the request sent it.
			String backupFilePath = backupFilepath (backupFile);

			out.println ("<h1>Restoring a Configuration Backup</h1>");
			out.println (new StringBuffer ("<p><b>The backup configuration (")
					.append (escapeHtml (backupFile))
					.append (") containing these files...<br><dd>")
					.toString());

			// unzip the backupfile into "/"
			UploadUtil.unzipit (backupFilePath, out, "/");

			out.println ("</dd><p><b>has been restore!  You can now " +
				"reboot the filer in order to run with this " +
				"configuration.  You can reboot by pressing the " +
				"button below.");

			out.println ("<p><form action=\"" + Parameters.servletspkg + "Api\">" +
				"<input type=hidden name=api value=util/reboot>" +
				"<input type=submit value=Reboot></form>");
			out.println ("<p>or you can " +
				"<a href=" +
				Parameters.mainmenu +
				">Return to the Servlets menu</a>");
		}
	}

	/**
	 * The name has the form backup.year.month.day_hour:minute:second_zone from the server clock,
	 * so two backups within the same second get the same name.
	 */
	public static String newBackupName () {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss_z");
		return new StringBuffer ("backup.")
			.append (dateFormat.format(new Date()))
			.toString();
	}

	/**
	 * Attempt to create a backup of the filer configuration.
	 */
	public void dobackup(HttpServletRequest request, HttpServletResponse response, ServletOutputStream out) throws ServletException, IOException {
		String name = request.getParameter("file");

		// if a name was not specified then build a name from the date
		if (name == null || name.equals("")) {
			name = newBackupName();
		}

		// create the backup dir if it does not exist
		String backupFile = backupFilepath (name);
		File backupDir = new File (Parameters.backupDir);
		if (!backupDir.exists())
			backupDir.mkdir();

		// backup the necessary files.  do nothing if a file does not exist.
		out.println ("<p><h2>The following configuration files are now " +
				"being backed up...</h2>");

		try {
			doBackup (backupFile, out);
		} catch (Exception ex) {
			out.println (new StringBuffer ("Exception e=")
					.append (ex.getMessage())
					.toString());
		}

		out.println (new StringBuffer ("<p><h2>The name of the backup is:")
				.append (escapeHtml (name))
				.append ("</h2>")
				.toString());

		String mainMenuButton = new StringBuffer ("<p><a href=")
				.append (Parameters.mainmenu)
				.append (">Return to the Servlets menu</a>")
				.toString();
		out.println (mainMenuButton);
	}

	/**
	 * Writes one zip entry per listed file that exists and skips missing ones silently. out may be
	 * null, in which case nothing is printed.
	 */
	public static void doBackup (String backupFile, ServletOutputStream out) throws IOException {
		ZipOutputStream outFile = new ZipOutputStream (
			new FileOutputStream (backupFile));

		for (int f=0;f < Parameters.backupFiles.length;f++) {
			String inputFile = Parameters.backupFiles [f];
			if (new File (inputFile).exists()) {
				if (out != null) {
					out.println (new StringBuffer ("<br>")
							.append (inputFile)
							.toString());
				}

				// strip the leading '/' char and turn to relative path.
				outFile.putNextEntry (
					new ZipEntry (inputFile.substring (1)));

				//backup files to the output file.
				InputStream istream = new FileInputStream (inputFile);
				byte buf [] = new byte [4096];
				int bytesread;
				// read returns -1 at end of stream, and a read of 0 bytes just writes nothing and
				// loops again.
				while ((bytesread = istream.read (buf)) >= 0) {
					outFile.write (buf, 0, bytesread);
				}

				istream.close();
				outFile.closeEntry();
			}
		}

		// finish writes the zip central directory, and without it the archive cannot be read back
		// by the restore step.
		outFile.finish();
		outFile.close();
	}

	// Escapes text for inclusion in an HTML page.
	public static String escapeHtml (String s) {
		// A null input stays null, so callers print "null" instead of failing.
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt (i);
			// Replaces the five HTML-special characters with entities, e.g. "<a&b>" becomes
			// "&lt;a&amp;b&gt;", and copies every other character unchanged.
			switch (c) {
			case '<': sb.append ("&lt;"); break;
			case '>': sb.append ("&gt;"); break;
			case '&': sb.append ("&amp;"); break;
			case '"': sb.append ("&quot;"); break;
			case '\'': sb.append ("&#39;"); break;
			default: sb.append (c);
			}
		}
		return sb.toString();
	}
}
