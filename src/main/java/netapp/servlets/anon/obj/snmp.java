/*
 * Fetches SNMP values on each call, with no caching, for the comma-separated OIDs in the vals
 * parameter. Each value is written to the output under its OID as the name.
 */
package netapp.servlets.anon.obj;

import java.util.StringTokenizer;

import netapp.servlets.util.ApiObject;
import netapp.util.ONTAP;
import netapp.util.Pairs;

public class snmp extends ApiObject {



    //
    // Various commands
    //

    public void getAction() {
	Pairs inputs = parameterPairs();
	String errorMessage = null;

	try {
	    // Get snmp OIDs, split them up and loop through them

	    StringTokenizer st = new StringTokenizer(inputs.get("vals"), ",");
	    while (st.hasMoreTokens()) {
		String getOid = st.nextToken();
		String value = null;
		// The first OID that fails stops the loop, but values already set stay in the output
		// alongside the error status.
		try {
		    value = ONTAP.getSnmpValue(getOid);
		    set(getOid, value);
		} catch (Exception e) {
		    errorMessage = e.getMessage();
		    break;
		}
	    }
	} catch (Exception e) {
	    errorMessage = new StringBuffer()
		.append("Exception in cmd_getvar msg=")
		.append(e.getMessage())
		.toString();
	}
	
	if (errorMessage == null)
	    success();
	else
	    error(OBJECT, errorMessage);
	}
}
