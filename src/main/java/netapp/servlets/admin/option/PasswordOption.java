package netapp.servlets.admin.option;

import netapp.servlets.admin.validate.PasswordValidator;
import netapp.servlets.util.ApiObject;

/**
 * Root password option, confirmed by a second "_again" parameter.
 */ 
public class PasswordOption extends RegOption {

    private String m_confirmedPassword;

    public PasswordOption(ApiObject m,String registry) {
	this(m, registry, registry);
    }
    
    public PasswordOption(ApiObject m,String registry, String description) {
	super(m, registry, description, new PasswordValidator());
    }

    public boolean isPresent() {
	if (super.isPresent()) {
	    // A value starting with "*" is treated as absent, so a masked placeholder is never saved
	    // as the password.
	    if (newValue().startsWith("*"))
	    	return false;
            else
	        return true;
	} else {
	    return false;
        }
    }

    /** 
     * Do not log any parts including a password.
     */
    
    public void log() {
	// Only wording changes on whether a password existed; the password itself never goes to the
	// log.
	String original = originalValue();
	if (original != null && original.length() > 0) {
	    log("Changing the password for \"root\".");
	} else {
	    log("Setting the password for \"root\".");
	}
    }

    public boolean set() {

	if (super.set()) {
	  setMessage("<P>Use the new password (with username root) when asked for the Administration password.");
	  return true;
        } else {
	  return false;
        }
    }


    /**
     * Also include a confirm password parameter which needs
     * to go back to the form.
     */
    public void store () {
	if (isPresent()) {
            if (isValid()) {
		// There is new value, so keep it.
		if (m_apiObject.transaction != null) {
		    // The "_again" value is copied from the transaction into itself, not from the request.
		    m_apiObject.transaction.set(m_paramName, newValue());
	            // Keep it on the form if there are problems
	            m_apiObject.transaction.set(
                        m_paramName+"_again",
                        m_apiObject.getTransactionParameter(m_paramName+"_again"));
		}

                // and there may be a message to carry back to the form
                // that consumed the config changes
                if (m_message != null)
                    m_apiObject.message(m_message);
	    } else {
	        m_apiObject.error(getMessage());
            }
        }
    }

    /**
     * Password matches need to be verified.
     */
    public boolean isValid() { 
	// The first value is the new password and the second its confirmation, both passed to the
	// validator.
	if (m_validator != null && m_validator instanceof PasswordValidator && m_paramName != null)
	    return m_validator.isValid(this, 
		new String[] {
			newValue(),
			m_apiObject.getTransactionParameter(m_paramName+"_again")
		});
        else
	    return super.isValid();
    }
}
