package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;

public class CifsOption extends RegOption {

    public CifsOption(ApiObject m,String name,
      Validator validator) {
	this(m, name, name, null, validator);
    }

    public CifsOption(ApiObject m,String name, String registry,
      Validator validator) {
	this(m, name, registry, null, validator);
    }

    public CifsOption(ApiObject m,String name, String registry,
                      String description, Validator validator) {
	super(m, name, registry, description, validator);
    }
    
    /**
     * Nothing is written to the registry here, so a changed CIFS value is never stored by this
     * option.
     */
    public boolean set() {
	// Do not bother doing the parent's set.
	return true;
    }

    public boolean isValid() {
	// If there is an original value and it is being changed,
	// warn that active sessions will be disrupted.
	boolean ret = super.isValid();
	String original = originalValue();
	// A first-time value, with empty or missing original, gets no warning; only replacing an
	// existing value does.
	if (original != null && original.length() > 0 && isChanged()) {
 	    if (m_description != null)
	        setWarningMessage("Changing the " + m_description + " will disrupt any active sessions.");
	    else
	        setWarningMessage("Changing CIFS options will disrupt any active sessions.");
	}
	return ret;
    }
}
