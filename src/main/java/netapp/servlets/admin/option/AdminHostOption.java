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
        // The parent's result is ignored, so a failed registry write still goes on to the action
        // key and can return true.
        super.set();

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
