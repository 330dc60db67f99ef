/*
 * Handles admin requests that control SnapMirror through static SnapMirror calls. Each public
 * action method follows the same path: it echoes debug output and the input parameters, checks any
 * required request parameters, then passes the resulting ApiStatus and a success message to
 * handleApiResult. When a required parameter is blank, the method builds its own failure status
 * with code "2" and a null success message, and returns before calling SnapMirror.
 */
package netapp.servlets.admin.obj;

import netapp.servlets.util.ApiObject;
import netapp.util.ApiStatus;
import netapp.util.SnapMirror;
import netapp.util.Utilities;

public class snapmirror extends ApiObject 
{
    // constants used to get the parameter values
    private final String HOST_PARAM = "destHost";
    /**
     * Names the volume for the abort, tape transfer, tape retrieval and tape continuation actions;
     * only abort pairs it with destHost.
     */
    private final String VOL_PARAM = "destVol";
    private final String TAPELIST_PARAM = "tapeList";
    private final String HEADERONLY_PARAM = "headerOnly";
    /**
     * Only whether this parameter is blank is used: a non-blank value flips the boolean passed as
     * the third argument to the tape calls, and the value itself is never read.
     */
    private final String SHORTONLY_PARAM = "shortOnly";
    
    /**
	 * Starts snapmirror.
     */
    public void startAction() {
        String successMessage = "SnapMirror successfully started";
        
        // Output is added before any check, so even a rejected request still echoes its debug data
        // and inputs.
        addDebugOutput();    
        addInputParametersToOutput();
        
        // Passing true enables SnapMirror; stopAction makes the same call with false.
        ApiStatus result = SnapMirror.setSnapMirrorEnable(true);
        handleApiResult(result, successMessage);
    }
    
    /**
     * Stops snapmirror.
     */
    public void stopAction() {
        String successMessage = "SnapMirror successfully stopped";
        
        addDebugOutput();    
        addInputParametersToOutput();
        
        ApiStatus result = SnapMirror.setSnapMirrorEnable(false);
        handleApiResult(result, successMessage);
    }
    
    /**
     * Aborts data transfer to a particular destination volume.
     */
    public void abortAction() {
        String successMessage = "SnapMirror successfully aborted the transfer";
        
        addDebugOutput();
        addInputParametersToOutput();
        
        String destHost = getParameter(HOST_PARAM);
        if (Utilities.isNullOrBlank(destHost)) {
            // A null success message goes to handleApiResult with the failure status, and the
            // return keeps abortTransfer from running without a host.
            ApiStatus noHost = new ApiStatus("2", "No Destination Filer Provided for Transfer Abort");
            handleApiResult(noHost, null);
            return;
        }
        
        // The host is checked first, so a request missing both host and volume reports only the
        // missing host.
        String destVol = getParameter(VOL_PARAM);
        if (Utilities.isNullOrBlank(destVol)) {
            ApiStatus noVol = new ApiStatus("2", "No Destination Volume Provided for Transfer Abort");
            handleApiResult(noVol, null);
            return;
        }
        
        ApiStatus result = SnapMirror.abortTransfer(destHost, destVol);
        handleApiResult(result, successMessage);
    }
    
    /**
     * Requires destVol and then tapeList, in that order; the first blank one is reported and the
     * tape transfer is not started.
     */
    public void transferToTapeAction() {
        String successMessage = "SnapMirror successfully started tape transfer";
        
        addDebugOutput();
        addInputParametersToOutput();

        String destVol = getParameter(VOL_PARAM);
        if (Utilities.isNullOrBlank(destVol)) {
            ApiStatus noVol = new ApiStatus("2", "No Volume Provided for Tape Transfer");
            handleApiResult(noVol, null);
            return;
        }
        
        String tapeList = getParameter(TAPELIST_PARAM);
        if (Utilities.isNullOrBlank(tapeList)) {
            ApiStatus noTapeList = new ApiStatus("2", "No Tape List Provided for Tape Transfer");
            handleApiResult(noTapeList, null);
            return;
        }
        
        // the shortOnly parameter decides between a short and a header-only transfer
        boolean headeronly = Utilities.isNullOrBlank(getParameter(SHORTONLY_PARAM));
        // Example: shortOnly=yes makes headeronly false, so true is passed; an absent or blank
        // shortOnly passes false.
        ApiStatus result = SnapMirror.startTapeTransfer(destVol, tapeList, !headeronly);
        
        // now we write output to the calling screen
        handleApiResult(result, successMessage);

    }
    
    /**
     * Handles tape retrieval actions.
     */
    public void retrieveFromTapeAction() {
        String successMessage = "SnapMirror successfully started tape retrieval";
        
        addDebugOutput();    
        addInputParametersToOutput();
        
        String destVol = getParameter(VOL_PARAM);
        if (Utilities.isNullOrBlank(destVol)) {
            ApiStatus noVol = new ApiStatus("2", "No Volume Provided for Tape Retrieval");
            handleApiResult(noVol, null);
            return;
        }
        
        String tapeList = getParameter(TAPELIST_PARAM);
        if (Utilities.isNullOrBlank(tapeList)) {
            ApiStatus noTapeList = new ApiStatus("2", "No Tape List Provided for Tape Retrieval");
            handleApiResult(noTapeList, null);
            return;
        }
        
        // the shortOnly parameter decides between a short and a header-only retrieval
        boolean headeronly = Utilities.isNullOrBlank(getParameter(SHORTONLY_PARAM));
        // The flag comes from shortOnly the same way as in transferToTapeAction, so a non-blank
        // shortOnly passes true.
        ApiStatus result = SnapMirror.retrieveFromTape(destVol, tapeList, !headeronly);
        
        // now we write output to the calling screen
        handleApiResult(result, successMessage);
    }
    
    /**
     * Continues any tape transfer for the given destination volume
     */
    public void continueTapeAction() {
        String successMessage = "SnapMirror continued the tape operation";
        
        addDebugOutput();
        addInputParametersToOutput();

        String destVol = getParameter(VOL_PARAM);
        
        if (Utilities.isNullOrBlank(destVol)) {
            ApiStatus noVol = new ApiStatus("2", "No Volume Name Provided for Tape Continuation");
            handleApiResult(noVol, null);
            return;
        }
        
        // Only the volume is checked here; unlike the transfer and retrieval actions, no tape list
        // is required.
        ApiStatus result = SnapMirror.continueTapeTransfer(destVol);
        
        // now we write output to the calling screen
        handleApiResult(result, successMessage);
    }
    
}
