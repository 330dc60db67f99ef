package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;

/**
 * Registry option whose value is a list taken from numbered
 * parameters ("name1", "name2", ...).
 */
public class RegListOption extends RegOption {

    // default is a comma separator
    public String m_separator = ",";

    public RegListOption(ApiObject m,String name, Validator validator) {
	this(m, name, name, null, validator);
    }
    
    public RegListOption(ApiObject m,String name, String option, Validator validator) {
	this(m, name, option, null, validator);
    }
    
    public RegListOption(ApiObject m,String name, String option, String description, Validator validator) {
        super(m, name, option, description, validator);
    }

    // The list values arrive as numbered parameters,
    // "parameter1", "parameter2", and so on.

    public boolean isPresent() {
	if (m_paramName == null)
	    return false;
        // Presence is decided only by the first numbered parameter; "name2" alone is not present.
        if (m_apiObject.getParameter(m_paramName+"1") != null)
	    return true;
	return false;
    }

    /**
     * True if the transaction holds the first list entry.
     */
    public boolean isPresentInTransaction() {
	if (m_paramName == null)
	    return false;
	if (m_apiObject.getTransactionParameter(m_paramName+"1") != null)
	    return true;
	return false;
    }

    /**
     * Every entry is checked from the transaction, up to the first missing index, and one failure
     * makes the whole list invalid.
     */
    public boolean isValid() { 
	if (m_validator == null)
		return true;
	boolean valid = true;
	int i1 = 1;
	for (;true;++i1) {
            String param = m_paramName+Integer.toString(i1);
	    String option = m_apiObject.getTransactionParameter(param);
	    if (option == null)
		break;
	    if (!m_validator.isValid(this,option))
		valid = false;
	}
	return valid;
    }

    public void store() {
	if (isPresent()) {
            if (isValid()) {
		// There is new value.
		if (m_apiObject.transaction != null) {
		    // Copies request entries up to the first missing index; stale higher-numbered entries
		    // already in the transaction are left in place.
		    for (int i1 = 1;true;++i1) {
                        String param = m_paramName+Integer.toString(i1);
			String option = m_apiObject.getParameter(param);
			if (option == null)
				break;
			m_apiObject.transaction.set(param,option);
		    }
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
     * Although this has no single new value,
     * for compatibility, this returns "" if no options,
     * else a delimited string.
     */
    public String newValue() {
	if (m_paramName == null)
	    return "";
        if (m_apiObject.getTransactionParameter(m_paramName+"1") != null) {
	    // Now assemble a delimited string of them.
	    StringBuffer ret = new StringBuffer();
	    int i1 = 1;
	    for (;true;++i1) {
                String param = m_paramName+Integer.toString(i1);
	        String option = m_apiObject.getTransactionParameter(param);
			// The list also stops at an empty entry, so with "a", "", "c" the result is just "a".
			if (option == null || option.length() == 0)
				break;
		if (ret.length() > 0)
			ret.append(m_separator);
		ret.append(option);
	    }

	    return ret.toString();

	} else  {
		return "";
        }
    }

}
