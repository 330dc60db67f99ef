/*
 * License option that stores the license value and then turns on the HTTP service in the registry,
 * unless the stored value is "off".
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.Registry;

public class HTTPLicenseOption extends LicenseOption {
    
    public HTTPLicenseOption(ApiObject m,String registry, Validator validator) {
	this(m, registry, registry, null, validator);
    }
    
    public HTTPLicenseOption(ApiObject m,String registry, String option, String description, Validator validator) {
	super(m, registry, option, description, validator);
    }

    public boolean set() {
	// The inherited newValue turns empty input into "off", so a blank form field stores "off" and
	// leaves HTTP alone.
	if (super.set()) {
	    // Enable HTTP unless the license is turned off
	    if (!"off".equals(newValue())) {
		try {
		    Registry.set("options.httpd.enable","on");
		} catch (Exception e) {
		    setMessage("Failed to enable HTTP.");
		    return false;
		}
	    }
	    return true;
        } else {
	    return false;
        }
    }
}
