package netapp.servlets.admin.validate;

import java.util.StringTokenizer;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

/*
 * 
 * Validation class for a comma-separated list of IP addresses.
 * 
 *
 */
public class IpAddrListValidator extends IpAddrValidator implements Validator {


    public IpAddrListValidator(String description) {
    	super(description);
    }
		
	public boolean isValid(ApiOption obj, Object newValue) {
		
		// get the stringtokenizer
		String str = (String)newValue;
		// Only commas separate entries, so a space stays inside its token. StringTokenizer skips
		// empty tokens, so "a,,b" checks two addresses.
		StringTokenizer ipList = new StringTokenizer(str, ",");
		
		// scan through the list for one string which is
		// not an IP Addr
		while (ipList.hasMoreTokens()) {
			// This stops at the first bad entry, and that entry's error message is left on obj.
			if (!super.isValid(obj, ipList.nextToken()))
				return false;
		}
		
		// all IP Addrs in the list are valid
		return true;
	}
}
