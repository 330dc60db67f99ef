/*
 * Sets the default gateway. When the inherited registry write succeeds, it runs "routed on" with
 * advanced privilege and records both the default route and "routed on" in /etc/rc. The option
 * counts as changed whenever its value is in the request or the transaction.
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.EtcRc;
import netapp.util.ONTAP;

/**
 * Default gateway option; also runs "routed on" and writes the route to /etc/rc.
 */
public class GatewayOption extends RegOption {


    public GatewayOption (ApiObject m,String name, String description) {
	this(m, name, name, null, null);
    }
    
    public GatewayOption (ApiObject m,String name, String description, Validator validator) {
	this(m, name, name, description, validator);
    }
    
    public GatewayOption (ApiObject m,String name, String option, String description, Validator validator) {
        super(m, name, option, description, validator);
    }

    /**
     * System changes happen only after a successful registry write. The routed line is placed
     * relative to the route line, so the route line has to be written first.
     */
    public boolean set() {

        // Do the parent's set work.

        boolean ret = super.set();

	if (ret) {

	        ONTAP.systemGrab("routed on", ONTAP.SH_PRIV_ADVANCED);

	        try {
        	    EtcRc.setLine("route add net default " + newValue() + " 1",
                        "route add net default", "ifconfig", "", true, true);
                    EtcRc.setLine("routed on",
                        "routed", "route add net default", "", true, true);
    	        } catch (Exception e) {
            	    // Returning false here leaves the registry value and the "routed on" command
            	    // already applied.
            	    setMessage("Failed to add routing instructions to /etc/rc.");
                    return false;
            	}
	}

        return ret;
    }

    /**
     * Considered changed whenever present in the request or the transaction.
     */
    public boolean isChanged() {

        if (!isPresent() && !isPresentInTransaction())
            return false;

	return true;
    }
 
}
