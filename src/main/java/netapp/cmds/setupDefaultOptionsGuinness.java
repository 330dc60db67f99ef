/*
 * On setup, each of four options that still holds its listed old value is switched to the value
 * stored under "default." plus its key; on revert, two sysconfig options are written back. main
 * hands an instance to Setup.setupPackage.
 */
package netapp.cmds;

import java.io.IOException;

import netapp.util.ONTAP;
import netapp.util.Registry;

class setupDefaultOptionsGuinness extends netapp.util.Package
{
public static void
main(String args[])
{
	Setup setup = new Setup(args);
	setup.setupPackage(new setupDefaultOptionsGuinness());
}

public boolean
setup()
{
	/*
	 * Options with their old default values; an option still at
	 * its old default is set to the registered new default.
	 */
	String options[][] = {
		{"options.cifs.max_mpx", "32"},
		{"options.nfs.udp.xfersize", "8192"},
		{"options.sysconfig.boot_check", "off"},
		{"options.sysconfig.periodic_check", "off"}
	};

	message("Updating default values of options.");
	boolean rtn = true;
	for (int i=0; i < options.length; i++) {
		String key, value, newDefault;
		key = options[i][0];
		value = options[i][1];
		try {
			newDefault = Registry.get("default." + key);
			// Without a "default." entry the option is left alone; with one, a max_mpx of "32" is
			// replaced and a value of "50" is kept.
			if (newDefault != null) {
				String oldValue = Registry.get(key);
				if ((oldValue != null) && oldValue.equals(value)) {
					Registry.set(key, newDefault);
				}
			}
		} catch (IOException e) {
			// A failure on one option is logged, the rest are still processed, and the result
			// becomes false.
			ONTAP.syslog(ONTAP.LOG_WARNING,
				"Unable to update " + key +
				" option value.");
			if (rtn)
				rtn = false;
		}
	}
	return(rtn);
}

public boolean
unsetup()
{
	/*
	 * Options set back to their old values on revert.
	 */
	String options[][] = {
		{"options.sysconfig.boot_check", "off"},
		{"options.sysconfig.periodic_check", "off"}
	};

	message("Reverting default option values.");
	boolean rtn = true;
	for (int i=0; i < options.length; i++) {
		String key, value;
		key = options[i][0];
		value = options[i][1];
		try {
			// The value is written whatever the option currently holds.
			Registry.set(key, value);
		} catch (IOException e) {
			ONTAP.syslog(ONTAP.LOG_WARNING,
			 "Unable to revert " + key + " option value.");
			if (rtn)
				rtn = false;
		}
	}
	return(rtn);
}

public
setupDefaultOptionsGuinness()
{
	super("defaultoptions", "5.4");
}

}
