package netapp.servlets.admin.validate;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Validator;
import netapp.util.ONTAP;

/*
 * 
 * Validation class for IP Address.
 * 
 *
 */
public class IpAddrValidator implements Validator {

	/*
	 * var to hold a description of the string, used in messages.
	 */
	protected String description;

	/**
	 * Create a new validator using the given description in its messages
	 */
	public IpAddrValidator(String description) {
		this.description = description;
	}

	public IpAddrValidator() {
		this("IP Address");
	}

	/**
	 * Confirm validity of the prompted value
	 */
	public boolean isValid(ApiOption obj, Object newValue) {

		// null or empty IP addresses are valid
		String str = (String)newValue;
		// newValue is tested for null because the cast lets null through. Without this test,
		// length() would throw.
		if (null == newValue || 0 == str.length())
			return true;

		// the address must resolve
		InetAddress address;
		try {
			// Host names are resolved here as well, so this step may wait on a name lookup.
			address = InetAddress.getByName(str);
		} catch (UnknownHostException uhe) {
			if (0 == str.length()) {
				obj.setErrorMessage(description+" may not be empty.");
			} else {
				// A leading digit means an address was typed. Otherwise the input is reported as a
				// name whose lookup failed.
				if (-1 != "0123456789".indexOf(str.charAt(0))) {
					obj.setErrorMessage(
							description+" <B>" + BackupConfig.escapeHtml(str) + "</B> is " + 
							"not a valid IP address."
					);
				} else {
					obj.setErrorMessage(
						description+": " +
						"Setup can't find the address for " +
						"<B>" + BackupConfig.escapeHtml(str) + "</B>.  Try entering " +
						"the IP address for " + BackupConfig.escapeHtml(str) + " " +
						"instead."
					);
				}
			}
			return false;
		}
		
		// check to see if the IP is reachable
		// use the one arg ping to see that the machine is up
		String result = ONTAP.systemGrab("ping " + address.getHostAddress() + " 1", ONTAP.SH_PRIV_ADVANCED);
		// These branches match ping's output text. "o route to" matches both "No route to" and "no
		// route to".
		if (null != result && -1 != result.indexOf("is alive")) {
			obj.setMessage(description+" <B>" + str + "</B> is up." );
		} else if (null != result && result.startsWith("no answer")) {
			obj.setWarningMessage(
				"Unable to connect to " + description + " <B>" + str + "</B>. "+
				"Please make sure the address is valid " +
				"before continuing."
			);
		} else if (null != result && -1 != result.indexOf("o route to")) { 
			obj.setWarningMessage(
				"Setup cannot determine if " +  description + " <B>" + str + "</B>" +
				" is up because there currently is no route to " +
				"the host.  " +
				"Please make sure the address is valid " +
				"before continuing."
			);
		} else {
			// Any other output, which may be null, is shown as the warning exactly as returned.
			obj.setWarningMessage(result);
		}
		
		// it must be valid
		return true;
	}
}
