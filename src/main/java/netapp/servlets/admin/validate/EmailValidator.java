package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.BackupConfig;
import netapp.servlets.admin.Validator;

/*
 *
 *Validation class for email address of the form person@domain. 
 *
 */

public class EmailValidator implements Validator {


	public boolean isValid(ApiOption obj, Object newValue) {
		
		String str = (String)newValue;

		// an empty address is valid
		if (str.length() == 0)
			return true;
	
		// must be of the d.n@d form
		int index = str.indexOf('@');
		// This rejects an "@" at the start or end, and any second "@". "a@b" passes; "@b", "a@"
		// and "a@b@c" fail. The text around the "@" is not checked.
		if ((index < 1) || (index >= str.length() - 1) || 
			(-1 != str.indexOf('@', index + 1))) {
				
			obj.setErrorMessage("Email address <B>" + BackupConfig.escapeHtml(str) + "</B> must contain " +
				"an address like <I>your.name@your.domain</I>"
			);
			return false;
		}

		return true;
	}
}
