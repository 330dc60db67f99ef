package netapp.servlets.admin.obj;

import netapp.servlets.util.ApiObject;
import netapp.util.ApiStatus;
import netapp.util.CIFS;
import netapp.util.CIFSControl;

/**
 * Servlet for CIFS service control
 */
public class cifscontrol extends ApiObject
{
  private static final String SHUTDOWN_ID_PARAM = "CIFSShutdownID";
  private static final String SHUTDOWN_WAITTIME_PARAM = "CIFSShutdownTime";
  private static final String SHUTDOWN_CLIENT_PARAM = "CIFSShutdownClients";

  // error messages
  private static final String CIFS_UNAVAILABLE = "Unable to access CIFS Services";

  /**
   * Resolved once per servlet object. Each action checks it for null and, if it is null, reports
   * the status-4 default instead of calling it.
   */
  private final CIFSControl currentCIFS = CIFS.getInstance();


  // starts the CIFS service; takes no inputs
  public void startCIFSAction()
  {
    ApiStatus apistat; // retainable object to simplify error handling

    //note that the default is an error status, assuming failure
    apistat = new ApiStatus("4", CIFS_UNAVAILABLE);
    addDebugOutput();
    addInputParametersToOutput();

    String msgok = "CIFS Server started successfully";
    if ( currentCIFS != null )
    {
      apistat = currentCIFS.startCIFS();
    }

    handleApiResult(apistat, msgok);
  }

  public void shutdownCIFSAction()
  {
    ApiStatus apistat; // retainable object to simplify error handling
    // Used only when the wait is positive and the call succeeded. Otherwise the status from
    // shutdownCIFS is passed on unchanged.
    String msgok = "CIFS Shutdown initiated"; // only for succesful delayed
    String sWait; // string for number of minutes (or null for default)
    int nWait = 0; // minutes to wait before shutdown

    //note that the default is an error status, assuming failure
    apistat = new ApiStatus("4", CIFS_UNAVAILABLE);
    addDebugOutput();
    addInputParametersToOutput();

    if ( currentCIFS != null )
    {
      sWait = getParameter(SHUTDOWN_WAITTIME_PARAM);
      // An absent or empty wait leaves nWait at 0, and so does a zero value. Zero and negative
      // waits both skip returning a shutdown ID.
      if ( sWait != null && sWait.length() > 0 )
      {
	try {
	  nWait = Integer.parseInt(sWait);
	} catch (NumberFormatException nfe) {
	  handleApiResult(new ApiStatus("2",
			"Invalid Time provided: " + sWait +
			", expected whole minutes, skipping shutdown"),null);
	  return;
	}
      }
      String shutdownArgs = getParameter(SHUTDOWN_CLIENT_PARAM);
      apistat = currentCIFS.shutdownCIFS(nWait, shutdownArgs);
      // if we're not doing it now and it looks ok, return the ID for a later abort
      if ( nWait > 0 && apistat != null && apistat.isSuccessful() )
      {
	set(SHUTDOWN_ID_PARAM, apistat.getMessage());
	apistat = new ApiStatus("0", msgok);
      }
    }

    handleApiResult(apistat, null);
  }

  public void abortCIFSShutdownAction()
  {
    ApiStatus apistat; // retainable object to simplify error handling
    String msgok = "CIFS Abort Shutdown completed";
    String msgnf = "No shutdown ID for CIFS Abort; "; // reported when no ID is given
    String sAbortID = null; // string containing SHUTDOWN_ID_PARAM

    //note that the default is an error status, assuming failure
    apistat = new ApiStatus("4", CIFS_UNAVAILABLE);
    addDebugOutput();
    addInputParametersToOutput();

    if ( currentCIFS != null )
    {
      sAbortID = getParameter(SHUTDOWN_ID_PARAM);
      if ( sAbortID != null && sAbortID.length() > 0 )
      {
	apistat = currentCIFS.abortCIFSShutdown(sAbortID);
      }
      else
      {
	// A missing ID gets status "0" rather than an error. No abort is attempted, but the request
	// does not fail.
	apistat = new ApiStatus("0", msgnf);
      }
    }

    handleApiResult(apistat, msgok);
  }

} // class cifscontrol
