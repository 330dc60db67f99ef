package netapp.servlets.admin.obj;

import java.util.StringTokenizer;
import java.util.Vector;

import netapp.servlets.util.ApiObject;
import netapp.servlets.util.InvalidParameterException;
import netapp.servlets.util.RequiredParameterException;
import netapp.util.ApiStatus;
import netapp.util.Registry;
import netapp.util.Utilities;
import netapp.util.Volume;

/**
 * Action handling for volume objects.
 * 
 */
public class volume extends ApiObject {
    private static final String VOL_OP_PARAM = "volOp";

    private static final String AUTO_OR_MANUAL_PARAM = "autoOrManual";

    private static final String NUM_DISKS_PARAM = "numdisks";

    private static final String DISK_SIZE_PARAM = "disksize";

    private static final String DISK_NAMES_PARAM = "disknames";

    private static final String AUTO_SELECT = "automatic";

    private static final String MANUAL_SELECT = "manual";

    private static final String OP_CREATE = "create";

    private static final String OP_ADD = "add";

    private static final String FORCE_ONLINE = "forceOnline";

    // Disk size of zero means use filer default
    private static final String DEFAULT_DISK_SIZE = "0";

    public void configureAction() {
        // first, let's take care of our debug output and our docleaves
        addDebugOutput();
        addInputParametersToOutput();

        String volumeName, maxFiles;

        try {
            volumeName = getNonBlankParameter("volume");
            maxFiles = getNonBlankParameter("maxfiles");
        } catch (RequiredParameterException e) {
            error("Missing a required parameter: " + e.getMessage());
            return;
        }

        // Options marked as inverted describe disabling a feature, so an
        // "on"/"off" value from the form is swapped before calling the API.
        class OptionChoice {
            String _option;

            boolean _isInverted;

            OptionChoice(String option, boolean inverted) {
                _option = option;
                _isInverted = inverted;
            }
        }
        OptionChoice[] options = new OptionChoice[8];
        options[0] = new OptionChoice("nosnapdir", true);
        options[1] = new OptionChoice("quotas", false);
        options[2] = new OptionChoice("nosnap", true);
        options[3] = new OptionChoice("no_atime_update", true);
        options[4] = new OptionChoice("raidsize", false);
        options[5] = new OptionChoice("minra", false);
        options[6] = new OptionChoice("nvfail", false);
        options[7] = new OptionChoice("snapmirrored", false);

        String errors = "";

        // Process the values of the options
        for (int i = 0; i < options.length; i++) {
            String option = options[i]._option;
            String value = getParameter(option);

            // An option missing from the request is left as it is on the volume, so a form may
            // submit only a subset of the options.
            if (value == null) {
                continue;
            }

            // The swap covers only the exact values "on" and "off", ignoring case. Any other value
            // is passed through unchanged, so numeric options such as raidsize must never be
            // marked inverted.
            if (options[i]._isInverted) {
                if (value.equalsIgnoreCase("off")) {
                    value = "on";
                } else if (value.equalsIgnoreCase("on")) {
                    value = "off";
                }
            }

            // Options are applied one at a time and are not rolled back. A failure is recorded and
            // the loop continues, so the earlier options stay changed even when the page reports
            // an error.
            ApiStatus res = Volume.changeOption(volumeName, option, value);
            if (!res.isSuccessful()) {
                errors += res.getMessage() + "<br>";
            }
        }

        ApiStatus res;

        // Change the number of maxfiles
        res = Volume.setMaxfiles(volumeName, maxFiles);
        if (!res.isSuccessful()) {
            errors += res.getMessage() + "<br>";
        }

        // The messages from Volume are concatenated without escaping and joined with "<br>". They
        // are treated as HTML, unlike the request values.
        if (!(errors.equals(""))) {
            error(errors);
        } else {
            success("The options of volume " + escapeHtml(volumeName)
                    + " have been successfully modified.");
        }
    }

    public void setrootAction() {
        // first, let's take care of our debug output and our docleaves
        addDebugOutput();
        addInputParametersToOutput();

        String volumeName;

        try {
            volumeName = getNonBlankParameter("volume");
        } catch (RequiredParameterException e) {
            error("Missing a required parameter: " + e.getMessage());
            return;
        }

        String forceOnline = getParameter("force");

        String name = "status.vols." + volumeName + ".state";
        String volumeStatus = null;
        try {
            volumeStatus = Registry.get(name);
        } catch (Exception e) {
            error("Could not determine volume's on-line/off-line state");
            return;
        }

        // The volume is brought online first only when the registry reports it as "offline" and
        // force is exactly "true". In every other case setRoot is called on the volume as it
        // stands.
        if ((volumeStatus != null) && (volumeStatus.equals("offline"))
                && (forceOnline != null) && (forceOnline.equals("true"))) {
            ApiStatus res = Volume.online(volumeName, false);
            if (!res.isSuccessful()) {
                error("Could not make volume " + escapeHtml(volumeName) + " on-line");
                return;
            }
        }

        ApiStatus res = Volume.setRoot(volumeName);

        if (!res.isSuccessful()) {
            error(res.getMessage());
        } else {
            success("Volume " + escapeHtml(volumeName)
                    + " will become the root volume on the next reboot.");
        }
    }

    public void renameAction() {
        // first, let's take care of our debug output and our docleaves
        addDebugOutput();
        addInputParametersToOutput();

        String volumeName, newName;

        try {
            volumeName = getNonBlankParameter("volume");
            newName = getNonBlankParameter("newname");
        } catch (RequiredParameterException e) {
            error("Missing a required parameter: " + e.getMessage());
            return;
        }

        ApiStatus res = Volume.rename(volumeName, newName);
        // The "volume" value is replaced only when the rename succeeds, so later output refers to
        // the name that actually exists.
        if (res.isSuccessful()) {
            set("volume", newName);
        }
        handleResult(res, "Volume " + escapeHtml(volumeName)
                + " has been successfully renamed to " + escapeHtml(newName) + ".");
    }

    public void stateAction() {
        // first, let's take care of our debug output and our docleaves
        addDebugOutput();
        addInputParametersToOutput();

        String volumeName, state;

        try {
            volumeName = getNonBlankParameter("volume");
            state = getNonBlankParameter("state");
        } catch (RequiredParameterException e) {
            error("Missing a required parameter: " + e.getMessage());
            return;
        }

        ApiStatus res;

        if (state.equals("online")) {
            // Check to see if we can bring this volume on-line
            String consistent = "";
            try {
                consistent = Registry.get("status.vols." + volumeName
                        + ".inconsistent");
            } catch (Exception e) {
                error("An error occurred determining" + " whether volume "
                        + escapeHtml(volumeName) + " is consistent:<br>"
                        + escapeHtml(e.getMessage()));
                return;
            }

            // An inconsistent volume goes online only if the forceOnline parameter is present and
            // non-blank. Its value is not inspected, so any non-blank text counts as a
            // confirmation.
            if (consistent != null && consistent.equals("true")) {
                // We'll check to see if the user really wants to force it
                try {
                    // The catch below takes any Exception, so a failure here of any kind blocks
                    // the online request rather than only a missing parameter.
                    getNonBlankParameter(FORCE_ONLINE);
                } catch (Exception e) {
                    error("Volume "
                            + escapeHtml(volumeName)
                            + " has become inconsistent. "
                            + "Please return to the prior "
                            + " screen and use "
                            + "<b>Force On  Line</b> "
                            + " if you still want to "
                            + " bring it on line.");
                    return;
                }
            }
            res = Volume.online(volumeName, true);
        } else if (state.equals("offline")) {
            res = Volume.offline(volumeName);
        } else {
            // This builds a failed status locally, so an unknown state is reported through the
            // same handleResult path as an API failure.
            res = new ApiStatus("4",
                    "Invalid state value, must be online or offline.");
        }

        handleResult(res, "Volume " + escapeHtml(volumeName)
                + " has been successfully put " + escapeHtml(state) + ".");
    }

    public void destroyAction() {
        // first, let's take care of our debug output and our docleaves
        addDebugOutput();

        String volumeName;

        try {
            volumeName = getNonBlankParameter("volume");
        } catch (RequiredParameterException e) {
            error("Missing a required parameter: " + e.getMessage());
            return;
        }

        String forceOffline = getParameter("force");

        String name = "status.vols." + volumeName + ".state";
        String volumeStatus = null;
        try {
            volumeStatus = Registry.get(name);
        } catch (Exception e) {
            error("Could not determine volume's on-line/off-line state");
            return;
        }

        // Destroy mirrors setroot. The volume is taken offline first only when it is "online" and
        // force is exactly "true". Otherwise destroy is attempted on the volume in its current
        // state.
        if ((volumeStatus != null) && (volumeStatus.equals("online"))
                && (forceOffline != null) && (forceOffline.equals("true"))) {
            ApiStatus res = Volume.offline(volumeName);
            if (!res.isSuccessful()) {
                error("Could not make volume " + escapeHtml(volumeName) + " off-line");
                return;
            }
        }

        ApiStatus res = Volume.destroy(volumeName);

        handleResult(res, "Volume " + escapeHtml(volumeName) + " has been destroyed");
    }

    /**
     * Handle the create volume drawer's input form. We'll need to figure out
     * how they arrived here (CREATE, or ADD DISKS) and call the appropriate
     * function.
     */
    public void createOrAddAction() {
        addDebugOutput();
        addInputParametersToOutput();

        try {
            // The selections are validated before volOp is dispatched, so a contradictory disk
            // choice stops both create and add before any call to the filer.
            checkCreateOrAddSelections();
        } catch (RequiredParameterException e) {
            error(e.getMessage());
            return;
        } catch (InvalidParameterException e) {
            error(e.getMessage());
            return;
        }

        // Now we can figure out whether this is a create, or simply an
        // "add disks" request
        String volumeAction;

        try {
            volumeAction = getNonBlankParameter(VOL_OP_PARAM);
            set("monitor_link", "true");
            if (volumeAction.equals(OP_CREATE)) {
                createVolume();
            } else if (volumeAction.equals(OP_ADD)) {
                addDisksToVolume();
            } else {
                // An unknown operation reuses RequiredParameterException so it falls into the same
                // catch as a blank volOp.
                throw new RequiredParameterException(VOL_OP_PARAM);
            }
        } catch (RequiredParameterException e) {
            error("Invalid parameter: " + e.getMessage());
        }
    }

    /**
     * Check the user's "autoOrManual" selections to see if they might have made
     * a mistake.
     * 
     * @throws InvalidParameterException
     *             if we find something is wrong and we want to abort the
     *             process.
     */
    private void checkCreateOrAddSelections() throws InvalidParameterException,
            RequiredParameterException {

        // Make sure they gave us a volume operation
        getNonBlankParameter(VOL_OP_PARAM);

        String autoOrManual;

        // First, check getting disks from the drop-down
        autoOrManual = getNonBlankParameter(AUTO_OR_MANUAL_PARAM);

        String numDisks = getParameter(NUM_DISKS_PARAM);
        String diskSize = getParameter(DISK_SIZE_PARAM);
        String diskNames = getParameter(DISK_NAMES_PARAM);

        if (autoOrManual.equals(AUTO_SELECT)) {
            if (!Utilities.isNullOrBlank(diskNames)) {
                throw new InvalidParameterException(
                        "You selected 'Automatic Disk Selection' "
                                + "but specified individual disks.<br>"
                                + "If you want to specify disks, "
                                + "please select 'Manual Disk Selection'.");
            }
        } else if (autoOrManual.equals(MANUAL_SELECT)) {
            boolean usingNumDisks = false;
            boolean usingSize = false;

            if (!Utilities.isNullOrBlank(numDisks)) {
                usingNumDisks = true;
            }

            // A disk size of "0" is the form's default value and does not count as a size request.
            // A blank string is not equal to "0", so it does count.
            if (diskSize != null && !diskSize.equals(DEFAULT_DISK_SIZE)) {
                usingSize = true;
            }

            // First, fell swoop screen out the case where "Manual" option was
            // legitimately selected.
            if (!usingNumDisks & !usingSize) {
                return;
            }

            String szDesc = "default size";
            String nDisksDesc = "disks";

            if (usingSize) {
                szDesc = "size " + escapeHtml(diskSize) + "&nbsp;GB";
            }

            if (usingNumDisks) {
                nDisksDesc = escapeHtml(numDisks) + " disks";
            }

            String msg = "You selected 'Manual Disk Selection' "
                    + "but requested " + nDisksDesc + " of " + szDesc + "<br>"
                    + "If you want the filer to choose disks, "
                    + "please select 'Automatic Disk Selection'.";
            throw new InvalidParameterException(msg);
        } else {
            // should never be invalid. If it is, panic
            throw new InvalidParameterException("Parameter "
                    + AUTO_OR_MANUAL_PARAM + " is invalid: " + escapeHtml(autoOrManual));
        }
    }

    // Handler function to create a volume
    private void createVolume() {
        // first, let's take care of our debug output and our docleaves
        addDebugOutput();
        addInputParametersToOutput();

        ApiStatus res;
        String volumeName;

        try {
            volumeName = getNonBlankParameter("volume");
        } catch (RequiredParameterException e) {
            error("Missing a required parameter: Volume Name");
            return;
        }

        int raidSize;

        try {
            raidSize = getRequiredNumericParameter("raidsize");
        } catch (RequiredParameterException e) {
            error("Missing a required parameter: Raid Group Size");
            return;
        }

        String language;
        try {
            language = getNonBlankParameter("language");
        } catch (RequiredParameterException e) {
            // A blank or missing language is passed as null, not as an empty string.
            language = null;
        }

        // See if the caller wants the filer to pick disks
        int numDisks = getNumericParameter("numdisks", -1);

        if (numDisks > 0) // yes
        {
            // A disk size of 0 asks the filer to use its default size.
            res = Volume.create(volumeName, numDisks, getNumericParameter(
                    "disksize", 0), raidSize, language);
        } else // no; we'll have to use the list they gave us.
        {
            String diskList;
            try {
                diskList = getNonBlankParameter("disknames");
            } catch (RequiredParameterException e) {
                error("Missing a required parameter: Number of"
                        + " Disks, or specific Disks to add");
                return;
            }

            // turn it from a string into a vector of strings
            res = Volume.create(volumeName, makeDisklist(diskList), raidSize,
                    language);
        }

        handleResult(res, "Volume " + escapeHtml(volumeName)
                + " has been successfully created.");
    }

    private void addDisksToVolume() {
        // first, let's take care of our debug output and our docleaves
        addDebugOutput();
        addInputParametersToOutput();

        ApiStatus res;
        String paramValue;
        String volumeName;

        try {
            volumeName = getNonBlankParameter("volume");
        } catch (RequiredParameterException e) {
            error("Missing a required parameter: " + e.getMessage());
            return;
        }

        int numDisks = getNumericParameter("numdisks", -1);

        // The same rule applies as in createVolume: only a positive count lets the filer pick the
        // disks. Otherwise disknames is required.
        if ((numDisks > 0)) // We'll be using the filer to pick disks
        {
            res = Volume.add(volumeName, numDisks, getNumericParameter(
                    "disksize", 0));
        } else // We'll use the disks they asked for
        {
            try {
                paramValue = getNonBlankParameter("disknames");
            } catch (RequiredParameterException e) {
                error("Missing a required parameter: " + e.getMessage());
                return;
            }

            // turn it from a string into a vector of strings
            res = Volume.add(volumeName, makeDisklist(paramValue));
        }

        handleResult(res, "Volume " + escapeHtml(volumeName)
                + " has been successfully created.");
    }

    // Take a string, and make a list (Vector) out of it. The
    // string is assumed to be a list of comma-delimited tokens.
    private static Vector makeDisklist(String diskListString) {
        StringTokenizer tokens = new StringTokenizer(diskListString, ",");

        Vector diskList = new Vector();

        while (tokens.hasMoreTokens()) {
            diskList.addElement(tokens.nextToken());
        }

        return diskList;
    }

    /**
     * When the call succeeds, a message from the API takes precedence over the supplied success
     * text. When it fails, the API message is shown as it is and may be null.
     */
    private void handleResult(ApiStatus res, String successMsg) {
        String msg = res.getMessage();
        if (res.isSuccessful()) {
            if (msg == null) {
                msg = successMsg;
            }

            success(msg);
        } else {
            error(msg);
        }
    }

    // Encode plain text for inclusion in an HTML message.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
