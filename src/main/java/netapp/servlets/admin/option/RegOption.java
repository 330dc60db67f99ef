/*
 * Binds a form option to a registry key: set writes the option's new value under the key, and
 * originalValue reads the current value back. Subclasses extend set by calling this one first and
 * stopping when it returns false.
 */
package netapp.servlets.admin.option;

import java.io.IOException;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.Registry;

/**
 * Option whose value is stored under a registry key.
 */
public class RegOption extends ApiOption {

    /**
     * Registry key the value is stored under.
     */

    protected String m_registryKey;

    public RegOption(ApiObject m,String name) {
	this(m, name, name, null, null);
    }

    public RegOption(ApiObject m,String name, String registry) {
	this(m, name, registry, null, null);
    }
    
    public RegOption(ApiObject m,String name, String registry, String description) {
	this(m, name, registry, description, null);
    }

    public RegOption(ApiObject m,String name, Validator validator) {
	this(m, name, name, null, validator);
    }

    public RegOption(ApiObject m,String name, String description, Validator validator) {
	this(m, name, name, description, validator);
    }
    
    /**
     * All the other constructors end here. When no separate key is given, the option name is also
     * the registry key.
     */
    public RegOption(ApiObject m,String name, String option, String description, Validator validator) {
        super(m, name, description, validator);
	m_registryKey = option;
    }

    public boolean set() {
        try {
	    // On an IOException, the message is recorded and false is returned, which tells subclasses
	    // to skip their own follow-up steps.
	    Registry.set(m_registryKey,newValue());
        } catch (IOException e) {
	    setMessage("Failed to set the registry value.");
	    return false;
        }

	return true;
    }

    public String originalValue() {
	try {
	    return Registry.get(m_registryKey);
	} catch (IOException e) {
		// A read failure gives "", the same as an unset key, so callers cannot tell the two apart.
		return "";
	}
    }
}
