package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Validator;

/*
 *
 * Validation class for NIS domain names which cannot be longer than 256
 * characters.
 *
 */

public class NISDomainValidator implements Validator {

	/*
	 * Maximum NIS domain name length
	 */
	public static final int MAXHOSTNAMELEN = 256;

	/*
	 * Valid characters are all letters, numbers, hyphen, underscore, dot, and 
	 * plus.
	 */
	public static final String validChars = "-_.+" +
		DomainValidator.letters + DomainValidator.digits;

	/* (non-Javadoc)
	 * @see netapp.servlets.admin.Validator#isValid(netapp.servlets.admin.ApiOption, java.lang.Object)
	 */
	public boolean isValid(ApiOption obj, Object newValue) {

		/*
		 * domain names may be empty
		 */

		String str = (String) newValue;
		// Unlike DomainValidator, there is no first or last character rule, and "_" and "+" are
		// allowed. For example, "_a+" passes.
		if (str.length() == 0)
			return true;

		/*
		 * first, confirm that the name is not too long
		 */
		if (MAXHOSTNAMELEN < str.length()) {
			// The limit is inclusive: 256 characters pass and 257 fail.
			obj.setErrorMessage("NIS domain name <B>" + BackupConfig.escapeHtml(str) + "</B> must be no more " +
					"than " + MAXHOSTNAMELEN + " characters long.");
			return false;
		}

		/*
		 * confirm that each character in the name is in the valid set
		 */
		for (int i = 0; i < str.length(); i++) {
			if (-1 == validChars.indexOf(str.charAt(i))) {
				obj.setErrorMessage(
					"NIS domain name <B>" + BackupConfig.escapeHtml(str) + "</B> must " +
					"contain only alphanumeric characters, " +
					"dashes, underscores, dots, and plus."
				);
				return false;
			}
		}

		return true;
	}
}
