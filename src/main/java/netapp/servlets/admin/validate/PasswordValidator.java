/*
 * Checks a password entered twice, given as a two-element string array, and rejects it with an
 * error message unless both entries are present and identical.
 */
package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

public class PasswordValidator implements Validator {


	/* (non-Javadoc)
	 * @see Validator#isValid(ApiOption, java.lang.Object)
	 */
	public boolean isValid(ApiOption obj, Object newValue){
		String[] vals = (String[]) newValue;
		
		//make sure vals are good
		if ((vals.length != 2) || (vals[0]==null) || (vals[1]==null)) {
			obj.setErrorMessage("You must enter the password again for confirmation.");
			return false;
		}
		// String.equals is exact and case-sensitive, so "Secret" against "secret" fails here.
		if (!vals[0].equals(vals[1])) {
			obj.setErrorMessage("The two passwords don't match.");
			return false;
		}
	
		return true;
	}
}
