package netapp.servlets.admin;

/** Where the admin servlets keep their files, and the links their pages give. */
public class Parameters {
	/** Configuration backups (BackupConfig, config). */
	public static String backupDir = "/etc/backups";
	/** Uploaded files (Upload, UploadUnpack). */
	public static String uploadDir = "/etc/upload";
	/** URL prefix of the admin servlets. */
	public static String servletspkg = "/servlets/netapp.servlets.admin.";
	/** URL of the menu pages link back to. */
	public static String mainmenu = "/na_admin/";
	/** The configuration files a backup holds (absolute paths). */
	public static String[] backupFiles = {
		"/etc/registry",
		"/etc/rc",
		"/etc/hosts",
		"/etc/hosts.equiv",
		"/etc/exports",
		"/etc/passwd",
		"/etc/group",
		"/etc/resolv.conf",
		"/etc/nsswitch.conf",
		"/etc/dgateways",
		"/etc/snmp.conf",
		"/etc/cifsconfig_share.cfg",
		"/etc/usermap.cfg",
	};
}
