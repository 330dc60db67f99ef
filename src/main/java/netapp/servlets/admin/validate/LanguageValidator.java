package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Validator;
import netapp.util.Registry;

/*
 *
 *Validation class for language to be valid i.e. supported 
 *by ONTAP. 
 *
 */

public class LanguageValidator implements Validator {


	/* (non-Javadoc)
	 * @see Validator#isValid(ApiOption, java.lang.Object)
	 */
	public boolean isValid(ApiOption obj, Object newValue){
	
		String str = (String)newValue;

		// an empty string is valid
		if (0 == str.length())
			return true;

		// the ONTAP language is any codepage which exists in the registry
		try {
			// The returned value is unused; only whether Registry.get throws matters. Any
			// exception, not just a missing key, marks the language as unsupported.
			Registry.get("etc.lang.codepage." + str);
		} catch (Exception e) {
			obj.setErrorMessage(
				"Language <B>" + BackupConfig.escapeHtml(str) + "</B> is not a supported language."
			);
			return false;
		}

		// this is a good codepage
		return true;
	}
}
