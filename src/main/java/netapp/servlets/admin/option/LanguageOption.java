package netapp.servlets.admin.option;

import netapp.servlets.admin.Validator;
import netapp.servlets.util.ApiObject;
import netapp.util.ONTAP;
import netapp.util.Registry;

/**
 * Sets the language of the root volume.
 */
public class LanguageOption extends RegOption {

    /**
     * Falls back to "vol0" only when the read throws, not when it returns null.
     */
    public static String determineRootVolume() {
        String root_volume;
        try {
            root_volume = Registry.get("status.wafl.rootvolume");
        } catch (Exception e) {
            root_volume = "vol0";
        }
        return root_volume;
    }

    public static String determineRegistryKey() {
        String root_volume = determineRootVolume();
        return "options.vols." + root_volume + ".lang";
    }

    public LanguageOption(ApiObject m,String name, String description, Validator validator) {
	// registry has to be dynamically determined here
	this(m, name, determineRegistryKey(), description, validator);
    }
    
    public LanguageOption(ApiObject m,String name, String registryKey, String description, Validator validator) {
        super(m, name, registryKey, description, validator);
    }

    public boolean set() {
	// The root volume is determined again at set time since
	// it may have changed since this option was created.
	String language = newValue();
	// The value goes into a shell-style command, so whitespace, control characters and ';' are
	// refused.
	if (!isSingleArgument(language)) {
	    setMessage("Invalid language value.");
	    return false;
	}
        String go_utf8 = m_apiObject.getTransactionParameter("nfs.utf8");
        // "utf8" turns a value like "en" into "en.UTF-8".
        if (go_utf8 != null) {
            if ("utf8".equals(go_utf8))
                language = language + ".UTF-8";
        }
	// Output from the command is shown as a warning, and the set still counts as successful.
	String ret = ONTAP.systemGrab("vol lang " + determineRootVolume() + " " + language);
	if (ret.length() > 0)
	    setWarningMessage(ret);
	return true;
    }

    // The language is passed as a single command argument.
    private static boolean isSingleArgument(String value) {
	// null passes here, and the command then contains the text "null".
	if (value == null)
	    return true;
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    if (Character.isWhitespace(c) || Character.isISOControl(c) || c == ';')
		return false;
	}
	return true;
    }
}
