package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Validator;

/*
 *
 * Validation class for any domain name which cannot be longer than 256 
 * characters, beginning with a letter and ending with a letter or number. 
 * The domain name can include letters, numbers, hyphens, and dots. 
 * Domain names containing other punctuation or spaces are invalid.
 * 
 *
 */

public class DomainValidator implements Validator {

	/*
	 * Maximum domain name length
	 */
	public static final int MAXDOMAINNAMELEN = 256;

	/**
	 * These two strings are reused by HostnameValidator and NISDomainValidator to build their own
	 * character sets.
	 */
	public static final String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String digits = "0123456789";
	/*
	 * Valid characters are all letters, numbers, hyphen, and dot
	 */
	public static final String validChars = "-." + letters + digits;


	/* (non-Javadoc)
	 * @see netapp.servlets.admin.Validator#isValid(netapp.servlets.admin.ApiOption, java.lang.Object)
	 */
	public boolean isValid(ApiOption obj, Object newValue) {

		/*
		 * domain names may be empty
		 */

		String str = (String) newValue;
		// An empty name returns here, so the first and last character checks below never call
		// charAt on an empty string.
		if (str.length() == 0)
			return true;

		/*
		 * first, confirm that the name is not too long
		 */
		if (MAXDOMAINNAMELEN < str.length()) {
			obj.setErrorMessage("Domain name <B>" + BackupConfig.escapeHtml(str) + "</B> must be no more" + " than " + MAXDOMAINNAMELEN + " characters long.");
			return false;
		}

		/*
		 * confirm that each character in the name is in the valid set
		 */
		for (int i = 0; i < str.length(); i++) {
			// A name made only of valid characters can still fail below. For example, ".a" passes
			// this loop but is rejected by the first-letter rule.
			if (-1 == validChars.indexOf(str.charAt(i))) {
				obj.setErrorMessage("Domain name <B>" + BackupConfig.escapeHtml(str) + "</B> must contain " + "only alphanumeric characters, dashes, and " + "dots.");
				return false;
			}
		}

		/*
		 * the first character must be a letter
		 */
		if (-1 == letters.indexOf(str.charAt(0))) {
			obj.setErrorMessage("Domain name <B>" + str + "</B> must" + " begin " + "with a letter.");
			return false;
		}

		/*
		 * the last character must be a letter or a digit
		 */
		char last_char = str.charAt(str.length() - 1);
		// A one-letter name such as "a" meets both the first and last character rules.
		if (-1 == letters.indexOf(last_char) && -1 == digits.indexOf(last_char)) {
			obj.setErrorMessage("Domain name <B>" + str + "</B> must end " + "with a letter or a digit.");
			return false;
		}

		return true;
	}

}
