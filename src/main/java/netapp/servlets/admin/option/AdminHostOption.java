package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.Registry;

public class AdminHostOption extends RegOption {

    public AdminHostOption(ApiObject m,String name,
                      String description, Validator validator) {
	this(m, name, name, description, validator);
    }

    public AdminHostOption(ApiObject m,String name, String registry,
                      String description, Validator validator) {
	super(m, name, registry, description, validator);
    }
 
    public boolean set() {
        // Stop here if the parent's registry write fails, before touching the action key.
        if (!super.set()) {
            return false;
        }

        try {
            // Ask the system to apply the admin host setting
	    Registry.set("action.admin.hosts.set", "");
        } catch (Exception e) {
	    // Failures from the action key are reported as an /etc/exports update failure.
	    setMessage("Failed to update /etc/exports.");
	    return false;
        }

        return true;
    }
}
