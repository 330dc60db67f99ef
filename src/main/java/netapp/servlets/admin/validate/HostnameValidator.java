package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Validator;

/* 
 * Validation class for hostnames.
 * 
 *
 */
public class HostnameValidator implements Validator {

	/*
	 * Valid characters are all letters, numbers, hyphen and underscore
	 */
	public static final String validChars =
		"-_" + DomainValidator.letters + DomainValidator.digits;

	/* (non-Javadoc)
	 * @see netapp.servlets.admin.Validator#isValid(netapp.servlets.admin.ApiOption, java.lang.Object)
	 */
	public boolean isValid(ApiOption obj, Object newValue) {
		
		/*
		 * host names may not be empty
		 */
		String str = (String) newValue;
		// Unlike the domain validators, this treats an empty value as an error.
		if (str.length() == 0) {
			obj.setErrorMessage("Host name can't be empty.");
			return false;
		}

		/*
		 * confirm that each character in the name is in the valid set
		 */
		for (int i = 0; i < str.length(); i++) {
			// Dots are not in the set, so "host.example.com" is rejected. There is no length limit
			// and no rule for the first or last character.
			if (-1 == validChars.indexOf(str.charAt(i))) {
				obj.setErrorMessage(
					"Host name <B>" + BackupConfig.escapeHtml(str) + "</B> must contain " +
					"only alphanumeric characters, dashes, and " +
					"underscores."
				);
				return false;
			}
		}

		return true;
	}
}
