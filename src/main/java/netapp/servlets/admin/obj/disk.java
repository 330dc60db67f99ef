/*
 * Runs ONTAP disk commands for admin requests through ONTAP.systemGrab at the ONTAP.SH_PRIV_ADMIN
 * privilege level and turns the captured output into an HTML status message. The fail, remove and
 * unfail actions need a non-blank disk parameter and HTML-escape both the name and the output,
 * while the scrub and swap actions take no parameter. Any exception from reading the parameter or
 * running the command becomes an error response carrying the exception message. swapDiskAction and
 * unswapDiskAction share unswap, which cancels a pending swap.
 */
package netapp.servlets.admin.obj;

import java.io.IOException;

import netapp.servlets.admin.BackupConfig;
import netapp.servlets.util.ApiObject;
import netapp.util.ONTAP;

public class disk extends ApiObject {

  private static final String DISK_PARAMETER = "disk";

  public void failAction () {
    String disk = null;
    addInputParametersToOutput();
    // Any exception here, including a missing or blank value, ends the action before a command is
    // built.
    try {
      disk = getNonBlankParameter(DISK_PARAMETER);
    } catch (Exception e) {
      error("Missing a parameter: "+e.getMessage());
      return;
    }
    String output = "";
    try {
      String[] args = {"disk", "fail", "-f", disk};
      output = ONTAP.systemGrab(args, ONTAP.SH_PRIV_ADMIN);
      String message = "<b>Disk '"+BackupConfig.escapeHtml(disk)+"' marked 'broken'</b>";
      // Command output, when present, is appended after a line break; null or empty output leaves
      // only the headline.
      if (output != null && output.length() != 0) {
        message += ":<br>"+BackupConfig.escapeHtml(output);
      }
      success(message);
    } catch (Exception e) {
      error("<b>Error during disk fail:</b><br>"+e.getMessage());
    }
  }

  public void removeAction () {
    String disk = null;
    addInputParametersToOutput();
    try {
      disk = getNonBlankParameter(DISK_PARAMETER);
    } catch (Exception e) {
      error("Missing a parameter: "+e.getMessage());
      return;
    }
    String output = "";
    try {
      String[] args = {"disk", "remove", "-f", disk};
      output = ONTAP.systemGrab(args, ONTAP.SH_PRIV_ADMIN);
      String message = "<b>Disk '"+BackupConfig.escapeHtml(disk)+"' marked 'broken'</b>";
      if (output != null && output.length() != 0) {
        message += ":<br>"+BackupConfig.escapeHtml(output);
      }
      success(message);
    } catch (Exception e) {
      error("<b>Error during disk remove:</b><br>"+e.getMessage());
    }
  }

  public void unfailAction () {
    String disk = null;
    addInputParametersToOutput();
    try {
      disk = getNonBlankParameter(DISK_PARAMETER);
    } catch (Exception e) {
      error("Missing a parameter: "+e.getMessage());
      return;
    }
    String output = "";
    try {
      // Unlike fail and remove, unfail is issued without the -f option.
      String[] args = {"disk", "unfail", disk};
      output = ONTAP.systemGrab(args, ONTAP.SH_PRIV_ADMIN);
      String message = "<b>Disk '"+BackupConfig.escapeHtml(disk)+"' Unfailed</b>";
      if (output != null && output.length() != 0) {
        message += ":<br>"+BackupConfig.escapeHtml(output);
      }
      success(message);
    } catch (Exception e) {
      error("<b>Error during disk unfail:</b><br>"+e.getMessage());
    }
  }

  public void startScrubAction() {
    addInputParametersToOutput();
    String output = "";
    try {
      String[] args = {"disk", "scrub", "start"};
      output = ONTAP.systemGrab(args, ONTAP.SH_PRIV_ADMIN);
      String message = "<b>Disk scrub started</b>";
      if (output != null && output.length() != 0) {
        message += ":<br>"+output;
      }
      success(message);
    } catch (Exception e) {
      error("<b>Error during disk scrub start:</b><br>"+e.getMessage());
    }
  }

  public void stopScrubAction() {
    addInputParametersToOutput();
    String output = "";
    try {
      String[] args = {"disk", "scrub", "stop"};
      output = ONTAP.systemGrab(args, ONTAP.SH_PRIV_ADMIN);
      String message = "<b>Disk scrub stopped</b>";
      if (output != null && output.length() != 0) {
        message += ":<br>"+output;
      }
      success(message);
    } catch (Exception e) {
      error("<b>Error during disk scrub stop:</b><br>"+e.getMessage());
    }
  }

  public void swapDiskAction() {
    addInputParametersToOutput();
    String output = "";
    try {
      String[] args = {"disk", "swap"};
      output = ONTAP.systemGrab(args, ONTAP.SH_PRIV_ADMIN);
      String message = "<b>Disk swap started</b>";
      // Starting counts as successful when the command prints nothing or prints text containing
      // the phrase has been prepared, since indexOf then returns 0 or more; any other output falls
      // through to the cancel path below.
      if (output == null || 
          output.length() == 0 ||
          (0 <= output.indexOf("has been prepared"))) {
        success(message);
        return;
      }
      // swap did not start: report and cancel it
      message = "<b>Disk swap failed to start</b>";
      message += ":<br>"+output;
      message += "<br>Cancelling disk swap";
      // The cancel runs inside the same try block, so if unswap throws, the outer catch replaces
      // this message with a generic disk swap error.
      message += "<br>"+unswap();
      error(message);
    } catch (Exception e) {
      error("<b>Error during disk swap:</b><br>"+e.getMessage());
    }
  }

  /**
   * Shared by the failed-swap cleanup and unswapDiskAction; it lets IOException escape so each
   * caller's catch reports it.
   */
  private String unswap() throws IOException {
    String output;
    String[] args = {"disk", "unswap"};
    output = ONTAP.systemGrab(args, ONTAP.SH_PRIV_ADMIN);
    return output;
  }

  public void unswapDiskAction() {
    addInputParametersToOutput();
    String output = "";
    try {
      output = unswap();
      String message = "<b>Disk unswap executed</b>";
      if (output != null && output.length() != 0) {
        message += ":<br>"+output;
      }
      success(message);
    } catch (Exception e) {
      error("<b>Error during disk unswap:</b><br>"+e.getMessage());
    }
  }

}
