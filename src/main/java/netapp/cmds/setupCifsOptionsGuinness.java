/*
 * Migrates registry options between two key sets, driven by one table, when the package is set up
 * or reverted. setup reads each old key and writes the new key, while unsetup goes the other way;
 * both delete the source key after writing the target. main hands an instance to
 * Setup.setupPackage.
 */
package netapp.cmds;

import java.io.IOException;

import netapp.util.ONTAP;
import netapp.util.Registry;

/*
 * Guinness CIFS options migration:
 *
 *  options.cifs.access_logging.enable --> options.cifs.audit.enable
 *  options.cifs.access_logging.buffer_size --> options.cifs.audit.membufsize
 *  options.cifs.access_logging.file_name --> options.cifs.audit.saveas
 *
 * A value still at its old default is replaced by the new default.
 */
class setupCifsOptionsGuinness extends netapp.util.Package
{
/**
 * Columns are old key, new key, old default, new default; only the buffer_size row has differing
 * defaults, so "4096" becomes "65536" while any other value such as "8192" is copied unchanged.
 */
private static final String options_migrate[][] = {
	{"options.cifs.access_logging.enable", "options.cifs.audit.enable",
		"on", "on"},
	{"options.cifs.access_logging.buffer_size", "options.cifs.audit.membufsize",
		"4096", "65536"},
	{"options.cifs.access_logging.file_name", "options.cifs.audit.saveas",
		"/etc/log/adtlog.evt", "/etc/log/adtlog.evt"}
};

public static void
main(String args[])
{
	Setup setup = new Setup(args);
	setup.setupPackage(new setupCifsOptionsGuinness());
}

public boolean
setup()
{
	boolean rtn = true;
	for (int i=0; i < options_migrate.length; i++) {
		String oldRegistry = options_migrate[i][0];
		String newRegistry = options_migrate[i][1];
		String oldDefault = options_migrate[i][2];
		String newDefault = options_migrate[i][3];
		try {
			String val = Registry.get(oldRegistry);
			// An absent source key means nothing to migrate, and the target is left untouched.
			if (val != null) {
				if (val.equals(oldDefault)) {
					Registry.set(newRegistry, newDefault);
				} else {
					Registry.set(newRegistry, val);
				}
				// Deleting only after the set succeeds means an IOException from set keeps the old
				// key.
				Registry.delete(oldRegistry);
			}
		} catch (IOException e) {
			// A failure is logged and the loop carries on with the other rows, but the method then
			// returns false.
			ONTAP.syslog(ONTAP.LOG_WARNING,
			    "Unable to migrate " + oldRegistry +
			    " value to " + newRegistry + ".");
			if (rtn)
				rtn = false;
		}
	}
	return(rtn);
}

public boolean
unsetup()
{
	boolean rtn = true;
	for (int i=0; i < options_migrate.length; i++) {
		String oldRegistry = options_migrate[i][0];
		String newRegistry = options_migrate[i][1];
		String oldDefault = options_migrate[i][2];
		String newDefault = options_migrate[i][3];
		try {
			String val = Registry.get(newRegistry);
			if (val != null) {
				// Mirrors setup, so a new value of "65536" goes back as "4096".
				if (val.equals(newDefault)) {
					Registry.set(oldRegistry, oldDefault);
				} else {
					Registry.set(oldRegistry, val);
				}
				Registry.delete(newRegistry);
			}
		} catch (IOException e) {
			ONTAP.syslog(ONTAP.LOG_WARNING,
			    "Unable to migrate " + newRegistry +
			    " value to " + oldRegistry + ".");
			if (rtn)
				rtn = false;
		}
	}
	return(rtn);
}

public
setupCifsOptionsGuinness()
{
	super("cifsoptions", "5.4");
}

}
