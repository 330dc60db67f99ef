package netapp.servlets.admin.validate;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;

/*
 * 
 *Validation class for license keys.
 *
 */

public class LicenseValidator implements Validator {

	/* 
	 * name of the licensed service, used in the error message
	 */
	private String m_service = "";
	
	/**
	 * service appears only in the length error message.
	 */
	public LicenseValidator(String service) {
		m_service = service;
	}

	/**
	 * Confirm validity of the prompted value
	 */
	public boolean isValid(ApiOption obj, Object newValue) {

		// an empty key is valid
		String str = (String)newValue;
		// An empty key and the literal "off" both pass before the length check. Only the length is
		// tested, so any 7 characters, such as "abcdefg", are accepted.
		if (0 == str.length())
			return true;

		// there may also be the string "off"
		if (str.equals("off"))
			return true;

		// license keys must be exactly 7 characters
		if (7 != str.length()) {
			obj.setErrorMessage(
				"The "+m_service+" license key must be 7 characters long."
			);
			return false;
		}
		
		// the key is acceptable
		return true;
	}
}
