package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.EtcRc;

/**
 * DNS domain name option, also written to /etc/rc.
 */
public class DnsOption extends RegOption {

    public DnsOption(ApiObject m,String name, Validator validator) {
	this(m, name, name, validator);
    }
    
    public DnsOption(ApiObject m,String name, String description, Validator validator) {
	super(m, name, description, validator);
    }
    
    public boolean set() {
	// Do the parents set work.
	if (!super.set())
	    return false;

	// A null or empty domain turns DNS off and writes an empty quoted domain in place of a missing
	// one.
	String domain = newValue();
	try {
	    String action;
	    if (domain != null && domain.length() > 0) {
		action = "on";
	    } else {
		action = "off";
	    }
	    // Place the lines after the first "ifconfig" line in /etc/rc.
            EtcRc.setLine("options dns.domainname " + (domain != null ? domain : "\"\""),
                    "options dns.domainname", "ifconfig", "", true, false);
            // The enable line is written after the domain line, both anchored after the first
            // "ifconfig" line.
            EtcRc.setLine("options dns.enable " + action,
                    "options dns.enable", "ifconfig", "", true, true);
	} catch (Exception e) {
	    setMessage("Failed to update /etc/rc.");
	    return false;
        }

	return true;
    }
}
