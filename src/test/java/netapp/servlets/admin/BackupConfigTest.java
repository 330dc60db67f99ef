/*
 * Checks the configuration backup and restore in BackupConfig against files in a fresh temporary
 * directory. Each test points the static Parameters.backupFiles and backupDir at that directory
 * before calling BackupConfig, so the order within each test matters: first configure, then back
 * up, then list or restore. doBackup writes a zip of the listed files, UploadUtil.unzipit restores
 * it, and dolist and dorestore render HTML that the tests parse back.
 */
package netapp.servlets.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import netapp.servlets.util.ObjAction;
import netapp.util.Pairs;

import org.junit.Test;

public class BackupConfigTest {
	/**
	 * Writes a small file, replacing its contents.
	 */
	private static void write(File f, String s) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(s);
		w.close();
	}

	@Test
	public void restoreUndoesAChangeAndSkipsMissingFiles() throws Exception {
		File dir = Files.createTempDirectory("backup").toFile();
		File rc = new File(dir, "rc");
		write(rc, "hostname filer\n");
		// One listed file does not exist, so the backup must skip it rather than fail.
		Parameters.backupFiles = new String[] { rc.getPath(), new File(dir, "missing").getPath() };
		Parameters.backupDir = dir.getPath();

		// The "../" is expected to be stripped, leaving b1 inside the backup directory.
		String zip = BackupConfig.backupFilepath("../b1");
		assertEquals(new File(dir, "b1").getPath(), zip);
		BackupConfig.doBackup(zip, null);
		write(rc, "changed\n");
		// Unzipping to "/" extracts by the stored paths; one entry means only the existing file
		// was archived.
		assertEquals(1, UploadUtil.unzipit(zip, null, "/").size());
		// The restore must have put back the backed-up contents over the change.
		assertEquals("hostname filer\n", new String(Files.readAllBytes(rc.toPath())));
	}

	@Test
	public void listLinksCarryTheWholeName() throws Exception {
		File dir = Files.createTempDirectory("backup").toFile();
		Parameters.backupDir = dir.getPath();
		write(new File(dir, "before upgrade"), "");
		final ByteArrayOutputStream page = new ByteArrayOutputStream();
		// Request and response are unused by dolist here; the page is captured byte by byte.
		new BackupConfig().dolist(null, null, new ServletOutputStream() {
			public void write(int b) {
				page.write(b);
			}
		});
		// The link text runs from the restore query up to the next quote, space or ">", so an
		// unencoded space would cut the name short.
		String link = page.toString().split("cmd=restore&file=")[1].split("[\" >]")[0];
		// Decoding the link through Pairs must yield the full name, including its space.
		assertEquals("before upgrade", new Pairs("file=" + link).get("file"));
	}

	@Test
	public void restoreOffersTheApisReboot() throws Exception {
		File dir = Files.createTempDirectory("backup").toFile();
		File rc = new File(dir, "rc");
		write(rc, "hostname filer\n");
		Parameters.backupFiles = new String[] { rc.getPath() };
		Parameters.backupDir = dir.getPath();
		BackupConfig.doBackup(BackupConfig.backupFilepath("b1"), null);
		// Every request method returns "b1", so whatever parameter dorestore reads names the
		// backup just made.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { HttpServletRequest.class }, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) {
					return "b1";
				}
			});
		final ByteArrayOutputStream page = new ByteArrayOutputStream();
		new BackupConfig().dorestore(req, null, new ServletOutputStream() {
			public void write(int b) {
				page.write(b);
			}
		});
		// The form posts to /servlets/ followed by a class name, which must load and be a servlet.
		String form = page.toString().split("<form action=\"/servlets/")[1];
		assertTrue(HttpServlet.class.isAssignableFrom(Class.forName(form.substring(0, form.indexOf('"')))));
		// The hidden api field holds object/action, which must resolve through ObjAction and name
		// reboot.
		String[] api = form.split("name=api value=")[1].split(">")[0].split("/");
		ObjAction.getInstance("admin", api[0], api[1]);
		assertEquals("reboot", api[1]);
	}
}
