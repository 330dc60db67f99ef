package netapp.servlets.admin.validate;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Validator;
import netapp.servlets.admin.option.IfOption;

/* 
 * 
 * Validation class for network adapter information: address, netmask and
 * an optional partner, which as a name cannot contain spaces, semicolons
 * or slashes.
 */
public class IfValidator implements Validator {

	/**
	 * Characters that are not allowed in a partner interface name.
	 */
	public static final String invalidPartnerChars = " " + ";/";
	
	/*
	 * var to hold a description of the string.
	 */
	protected String description;

	/* (non-Javadoc)
	 * @see netapp.servlets.admin.Validator#isValid(netapp.servlets.admin.ApiOption, java.lang.Object)
	 */
	public boolean isValid(ApiOption obj, Object newValue) {
		// The fields of the option are checked and newValue is ignored. obj must be an IfOption,
		// or this cast throws.
		IfOption source = (IfOption)obj;
		
		/*
		 * check that the IP is valid
		 * check that the NETMASK is valid
		 * check that the partner is valid (so long as one was provided)
		 */
		try {
			// getByName also accepts any host name that resolves, so such a name passes as an
			// address.
			InetAddress.getByName(source.addr);
		} catch (UnknownHostException uhe) {
			// must be a valid IP address
			obj.setErrorMessage(
				source.card + " address <B>" + BackupConfig.escapeHtml(source.addr) + "</B> " +
				"is not a valid IP address."
			);
			return false;
		}
		try {
			// Any form getByName accepts passes as a netmask. No check is made that the mask bits
			// are contiguous.
			InetAddress.getByName(source.netmask);
		} catch (UnknownHostException uhe) {
			// must be a valid IP address
			obj.setErrorMessage(
				source.card + " netmask <B>" + BackupConfig.escapeHtml(source.netmask) + "</B> " +
				"is not a valid mask."
			);
			return false;
		}
		if (null != source.partner && 0 < source.partner.length()) {
			// A leading digit sends the partner down the address path. Anything else is treated as
			// an interface name.
			if (0 <= ("1234567890").indexOf(source.partner.charAt(0))) {
				// a partner provided in the form of an IP address is valid
				// if any valid IP address
				try {
					InetAddress.getByName(source.partner);
				} catch (UnknownHostException uhe) {
					obj.setErrorMessage(
						source.card + " partner address <B>" + BackupConfig.escapeHtml(source.partner) + "</B> " +
						"is not a valid IP address."
					);
					return false;
				}
			} else {
				// and a partner provided as a name is valid
				// if it has none of the invalid characters
				for (int i = 0; i < source.partner.length(); i++) {
					// Only space, semicolon and slash are refused. The first one found is named in
					// the message.
					if (0 <= invalidPartnerChars.indexOf(source.partner.charAt(i))) {
						obj.setErrorMessage(
							source.card + " partner interface name <B>" + BackupConfig.escapeHtml(source.partner) + "</B>" +
							" has an invalid character: <B>" + source.partner.charAt(i) + "</B>."
						);
						return false;
					}
				}
			}
		}
		return true;
	}
}
