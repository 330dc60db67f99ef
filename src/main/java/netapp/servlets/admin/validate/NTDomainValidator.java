package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Validator;

/*
 * 
 *Validation class for NT Domain Names which can be of any character except
 * \,/,:,*,?,",<,>,and |. 
 *
 */

public class NTDomainValidator implements Validator {

	/*
	 * Illegal characters are the file-names-illegal-characters plus the
	 * stoping character, |.
	 */
	public static final String illegalChars = "\\/:*?\"<>|";

	/* 
	 * (non-Javadoc)
	 * @see netapp.servlets.admin.Validator#isValid(netapp.servlets.admin.ApiOption, java.lang.Object)
	 */
	public boolean isValid(ApiOption obj, Object newValue) {
	
		/*
		 * domain names may be empty
		 */

		String str = (String)newValue;
		if (str.length() == 0)
			return true;

		/*
		 * confirm that each character in the name is not in the invalid set
		 */
		for (int i = 0; i < str.length(); i++) {
			// Every other character is allowed, including spaces, and there is no length limit.
			// The offending character is escaped because "<", ">" and the double quote are in the
			// set.
			if (-1 != illegalChars.indexOf(str.charAt(i))) {
				obj.setErrorMessage(
					"NT domain name <B>" + BackupConfig.escapeHtml(str) + "</B> must " +
					"not contain <B>" + BackupConfig.escapeHtml(str.substring(i, i + 1)) + "</B>."
					);
				return false;
			}
		}

		return true;
	}
}
