package netapp.servlets.admin.option;

import java.io.IOException;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.Registry;

public class EmailAddressOption extends RegOption {

    // Store the value under the key; if only_if_empty is set,
    // store it only when the key has no value yet.
    private boolean set(String key, String new_value, boolean only_if_empty) {
        String previous_value = null;
        boolean ret = true;
        try {
            previous_value = Registry.get(key);
        } catch (IOException ie) {
            previous_value = null;
        }
        // With only_if_empty, an unreadable key counts as empty and is overwritten.
        if (!only_if_empty || previous_value == null || previous_value.length() == 0) {
            try {
                Registry.set(key, new_value);
            } catch (IOException ie) {
                ret = false;
            }
        }
        return ret;
    }

    public EmailAddressOption(
	    ApiObject m,
	    String key,
	    String description,
	    Validator validator) {
        super(m, key, key, description, validator);
    }

    /**
     * Always changed, so the autosupport copies are rewritten on every save.
     */
    public boolean isChanged() {
        // always consider this to have changed
        return true;
    }

    /**
     * The result of each copy write is ignored; only the parent's registry write decides the
     * return value.
     */
    public boolean set() {

        // Perform the parent set.
        if (!super.set())
            return false;

        // Set autosupport copy of the address.

        String new_value = newValue();

	set("options.autosupport.from",
	    new_value,
	    false);

	set("options.autosupport.to",
	    new_value,
	    true);

        return true;
    }
}
