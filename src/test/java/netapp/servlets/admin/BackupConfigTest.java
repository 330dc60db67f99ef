package netapp.servlets.admin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class BackupConfigTest {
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
		Parameters.backupFiles = new String[] { rc.getPath(), new File(dir, "missing").getPath() };
		Parameters.backupDir = dir.getPath();

		String zip = BackupConfig.backupFilepath("../b1");
		assertEquals(new File(dir, "b1").getPath(), zip);
		BackupConfig.doBackup(zip, null);
		write(rc, "changed\n");
		assertEquals(1, UploadUtil.unzipit(zip, null, "/").size());
		assertEquals("hostname filer\n", new String(Files.readAllBytes(rc.toPath())));
	}
}
