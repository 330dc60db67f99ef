package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

/*
 * 
 * Validation class for the list of NIS servers.
 * 
 *
 */
public class NISServerListValidator extends IpAddrListValidator implements Validator {


    public NISServerListValidator() {
    	super("NIS server");
    }
	
	/**
	 * Only the exact string "*" skips the list check. In "*,a", the "*" is checked as an address
	 * like any other entry.
	 */
	public boolean isValid(ApiOption obj, Object newValue) {
		
		String str = (String)newValue;
		
		// "*" is accepted as is
		if((str.equals("*")))
			return true;
		
		return super.isValid(obj, newValue);
	}
}
