/*
 * Manages configuration backups kept in Parameters.backupDir: listing them, saving one with
 * BackupConfig.doBackup, restoring one by unzipping it, and deleting one. Each action that takes a
 * file name maps it through BackupConfig.backupFilepath and checks isInBackupDir before touching
 * disk; bad parameters report code 2, filesystem or I/O failures code 4.
 */
package netapp.servlets.admin.obj;

import java.io.File;
import java.io.IOException;

import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Parameters;
import netapp.servlets.admin.UploadUtil;
import netapp.servlets.util.ApiObject;
import netapp.servlets.util.ApiServlet;

public class config extends ApiObject {

  /**
   * Canonical forms resolve .. segments and symbolic links, so a name that maps outside the backup
   * directory finds no matching ancestor and yields false; failure to canonicalize also yields
   * false.
   */
  private static boolean isInBackupDir(String filepath) {
    try {
      File base = new File(Parameters.backupDir).getCanonicalFile();
      File parent = new File(filepath).getCanonicalFile().getParentFile();
      while (parent != null) {
        if (parent.equals(base)) {
          return true;
        }
        parent = parent.getParentFile();
      }
    } catch (IOException ioe) {
      return false;
    }
    return false;
  }

  public void deleteAction ()
  {
    String filename = getParameter("file");
    if (filename == null) {
      error("2","No file parameter");
      return;
    }

    String filepath = BackupConfig.backupFilepath(filename);
    if (!isInBackupDir(filepath)) {
      error("2","Invalid file parameter");
      return;
    }
    File filedes = new File(filepath);
    if (!filedes.exists()) {
      error("4", "File does not exist: " + filename);
      return;
    }
    filedes.delete();
    success();
  }

  public void restoreAction ()
  {
    String filename = getParameter("file");
    if (filename == null) {
      error("2","No file parameter");
      return;
    }

    String filepath = BackupConfig.backupFilepath(filename);
    if (!isInBackupDir(filepath)) {
      error("2","Invalid file parameter");
      return;
    }
    int nfiles;
    try {
      // Entries are extracted with no filter, using the root directory as the target; only the
      // number of extracted files is used afterwards.
      nfiles = UploadUtil.unzipit(filepath, null /*no filter*/, "/").size();
    } catch (IOException ioe) {
      if (ApiServlet.debug) {
	ioe.printStackTrace();
      }
      error("4", "IOException while doing backup, msg="+ioe.getMessage());
      return;
    }

    if (0 == nfiles) {
      error("4", "No files were found in the backup");
    }
    else {
      success();
    }
  }

  public void listAction ()
  {
    File backups = new File(Parameters.backupDir);
    if (!backups.exists()) {
      backups.mkdir();
    }
    String [] list = backups.list();
    // Entries are output as list0, list1 and so on, in whatever order File.list returns them.
    for (int i=0; i < list.length; i++) {
      set("list"+i, list[i]);
    }
    success();
  } // end of listAction

  public void saveAction ()
  {
    // An absent or empty name gets a generated one; either way it is echoed as backupname before
    // validation, so a rejected name still appears in the output.
    String filename = getParameter("file");
    if (filename == null || filename.equals("")) {
      filename = BackupConfig.newBackupName();
    }

    set("backupname", filename);
    
    String filepath = BackupConfig.backupFilepath(filename);
    if (!isInBackupDir(filepath)) {
      error("2","Invalid file parameter");
      return;
    }

    File backups = new File(Parameters.backupDir);
    if (!backups.exists()) {
      backups.mkdir();
    }

    try {
      BackupConfig.doBackup(filepath, null /* no subdir list */);
    } catch (IOException ioe) {
      if (ApiServlet.debug) {
	ioe.printStackTrace();
      }
      error("4", "IOException while backing up config, msg="+ioe.getMessage());
      return;
    }

    success();
  } // end of saveAction

} // end class config
