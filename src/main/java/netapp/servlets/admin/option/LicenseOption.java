/*
 * Registry option for a license value, where missing input is stored as "off".
 */
package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;

public class LicenseOption extends RegOption {
    
    public LicenseOption(ApiObject m,String registry, Validator validator) {
	this(m, registry, registry, null, validator);
    }
    
    public LicenseOption(ApiObject m,String registry, String option,
                      String description, Validator validator) {
	super(m, registry, option, description, validator);
    }
    
    public String newValue() {
	// No input means no license
	String ret = super.newValue();
	// Null and empty both become "off". Any other input, such as a license code, passes through
	// unchanged.
	if (ret == null || ret.length() == 0)
		ret = "off";
	return ret;
    }
}
