package netapp.servlets.anon.obj;

import netapp.servlets.util.ApiObject;
import netapp.util.ONTAP;
import netapp.util.Pairs;

public class util extends ApiObject {
    //
    // Various commands
    //

    // ====================================================
    // ONTAP method.
    // ====================================================

    public void ONTAPAction() {
	// List some of the allowable commands
	String allowedCommands[] = {"df"};
	// Refused unless options.snmp.enable is "on".
	if (!checkSnmpAccess()) {
	    error(INTERNAL, "Timeout: snmp is turned off.");
	    return;
	}


	String cmd = req.getParameter("cmd");

	boolean allowed = false;
	
	if ((cmd == null) || cmd.equals("")) {
	    error(ARGUMENT, "No cmd parameter");
	    return;
	} 

	// Verify that this is an allowed command
	for (int i = 0; i < allowedCommands.length; i++) {
	    // The whole cmd string must equal an entry exactly, so "df" passes but "df -h" or "DF" is
	    // refused.
	    if (cmd.equals(allowedCommands[i])) {
		allowed = true;
		break;
	    }
	}

	if (!allowed) {
	    error(ACCESS, "Command not allowed");
	    return;
	}

	// The command output is returned unchanged in the output pair.
	String output = ONTAP.systemGrab(cmd, ONTAP.SH_PRIV_ADVANCED);

	set("output", output);
	success();
    }


    //
    // Echoes the input parameters back as output.
    //

    public void trueAction() {
	// Echoes every request parameter, including obj and action when they are sent as parameters.
	Pairs inputs = parameterPairs();
	
	// Copy all the input values into the output values

	outpairs.addCGIEncodedValues(inputs.toEncodedString());
	success();
    }
}
