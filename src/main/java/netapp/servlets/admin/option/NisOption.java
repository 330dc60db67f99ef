package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.EtcRc;

public class NisOption extends RegOption {

    public NisOption(ApiObject m,String registry, String description,
      Validator validator) {
	this(m, registry, registry, description, validator);
    }
    
    public NisOption(ApiObject m,String registry, String option, String description,
      Validator validator) {
	    super(m, registry, option, description, validator);
    }
    
    public boolean isChanged() {
	// always consider this to have changed
	return true;
    }

    /**
     * The parent's registry write runs only when a domain is given; clearing it leaves the stored
     * domain unchanged.
     */
    public boolean set() {
        // Do the NIS domain name and start part ourselves.

	String param = newValue();
	try {
	    String action;
            String domain_name;
	    if (param != null && param.length() > 0) {
		// Only set domain name if NIS active
        	if (!super.set())
		    return false;
		action = "on";
                domain_name = "options nis.domainname " + param;
	    } else {
		action = "off";
                // An empty line is passed for the domain name when NIS is turned off.
                domain_name = "";
	    }
	    // Place the lines after the first "ifconfig" line in /etc/rc.
            EtcRc.setLine(domain_name,
                    "options nis.domainname", "ifconfig", "", true, false);
            // The enable line follows the domain line, both after the first "ifconfig" line.
            EtcRc.setLine("options nis.enable " + action,
                    "options nis.enable", "ifconfig", "", true, true);
	} catch (Exception e) {
	    setMessage("Failed to update /etc/rc.");
	    return false;
        }

	return true;

    }
}
