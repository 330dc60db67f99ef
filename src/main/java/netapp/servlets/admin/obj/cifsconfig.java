/*
 * Backs the CIFS administration pages: each action method reads form parameters, echoes some of
 * them back through outpairs, and does nothing more when the apply or save button parameter is
 * empty. Otherwise it writes each value to a registry option, collects any warning text that comes
 * back into an HTML list, commits the registry, and reports once through success or error.
 * applyAction also decides whether CIFS must be set up again by comparing the submitted WINS
 * servers, domain and filer name with the registry's status.cifs.config values. A re-setup runs
 * "cifs terminate" and then "cifs setup" through ONTAP.systemGrab with admin privilege.
 */
package netapp.servlets.admin.obj;

import java.io.IOException;
import java.util.StringTokenizer;

import netapp.servlets.util.ApiObject;
import netapp.util.ONTAP;
import netapp.util.Registry;
import netapp.util.UTF8;

public class cifsconfig extends ApiObject {

	/**
	 * Substring searched for in the output of the bare "cifs" command; its presence is the only
	 * case in which isCIFSRunning reports false.
	 */
	private static final String CIFS_NOT_RUNNING = "CIFS not running";

	private static final String APPLY_BUTTON = "applyButton";
	private static final String SAVE_BUTTON = "saveButton";

	private static final String FILERNAME = "filerName";
	private static final String NTDOMAIN = "ntDomain";
	private static final String COMMENT = "cifsComment";
	private static final String SECURITY_STYLE = "securityStyle";
	private static final String HOME_DIRECTORY = "homeDirectory";

	private static final String CIFS_LICENSE = "cifsLicense";
	private static final String PASSWORD1 = "password1";
	private static final String PASSWORD2 = "password2";

	private static final String WINS_SERVER_1 = "winsServer1";
	private static final String WINS_SERVER_2 = "winsServer2";
	private static final String WINS_SERVER_3 = "winsServer3";
	private static final String WINS_SERVER_4 = "winsServer4";

	private static final String IDLE_TIMEOUT = "idleTimeout";
	private static final String OPLOCKS = "oplocks";
	private static final String NETBIOS_SCOPE_ID = "netbiosScopeID";
	private static final String SHOW_SNAPSHOT = "showSnapshot";

	private static final String NTFS_ONLY = "ntfsOnly";

	private static final String HOMEDIR_NAMESTYLE = "homeDirectoryNameStyle";
	private static final String GUEST_ACCOUNT = "guestAccount";
	private static final String USE_GID = "useGID";

	private static final String SYM_CYCLE = "symCycle";
	private static final String SYM_LINKS = "symLinks";

	private static final String ACCESS_LOGFILE = "accessLogfile";
	private static final String ACCESS_AUDIT = "accessAudit";
	private static final String LOG_SIZE = "logSize";
	private static final String LOG_SAVE = "logSave";
	private static final String LOG_CLEAR = "logClear";

	/**
	 * These two commands are passed as single strings to ONTAP.systemGrab, unlike the argument
	 * arrays built for terminate and setup.
	 */
	private static final String LOG_SAVE_COMMAND = "cifs audit save -f";
	private static final String LOG_CLEAR_COMMAND = "cifs audit clear";

	private static final String NETBIOS_ALIASES = "netbiosAliases";
	private static final String SEARCH_DOMAINS = "searchDomains";

	/// reg names
	private static final String REG_FILERNAME = "options.system.hostname";

	/**
	 * The status.cifs.config keys are only read here, as the current state that submitted values
	 * are compared against; the options keys are the ones the actions write.
	 */
	private static final String REG_CIFS_CONFIGURED ="status.cifs.config.configured";
	private static final String REG_ETCPASSWD_EXISTS ="status.cifs.config.etcpasswd-exists";
	private static final String REG_CIFS_FILERNAME="status.cifs.config.filername";
	private static final String REG_NTFS_ONLY ="status.cifs.config.ntfs_only";
	private static final String REG_NTDOMAIN = "status.cifs.config.ntdomain";
								
	private static final String REG_WINS_SERVERS="options.cifs.wins_servers";
	private static final String REG_CIFS_LICENSE="options.license.cifs";
	private static final String REG_CIFS_COMMENT="options.cifs.comment";

	private static final String REG_IDLE_TIMEOUT="options.cifs.idle_timeout";
	private static final String REG_OPLOCKS="options.cifs.oplocks.enable";

	private static final String REG_NETBIOS_ALIASES="options.cifs.netbios_aliases";
	private static final String REG_NETBIOS_SCOPE_ID="options.cifs.scopeid";
	private static final String REG_SHOW_SNAPSHOT="options.cifs.show_snapshot";

	private static final String REG_HOME_DIR="options.cifs.home_dir";
	private static final String REG_HOMEDIR_NAMESTYLE="options.cifs.home_dir_namestyle";
	private static final String REG_USE_GID="options.cifs.perm_check_use_gid";
	private static final String REG_SEARCH_DOMAINS="options.cifs.search_domains";					
	private static final String REG_SECURITY_STYLE = "options.wafl.default_security_style";
	private static final String REG_GUEST_ACCOUNT = "options.cifs.guest_account";

	private static final String REG_AUDIT_ENABLE="options.cifs.audit.enable";
	private static final String REG_AUDIT_SAVEAS="options.cifs.audit.saveas";
	private static final String REG_AUDIT_LOGSIZE="options.cifs.audit.logsize";

	private static final String REG_CYCLEGUARD="options.cifs.symlinks.cycleguard";
	private static final String REG_SYMLINKS="options.cifs.symlinks.enable";
	
	private static final String REG_NIS_ENABLE="options.nis.enable";

	/**
	 * Written to the license option when the license field is blank, together with a warning that
	 * CIFS will be disabled on reboot.
	 */
	private static final String CIFS_LICENSE_DISABLE = "DISABLE";

	/**
	 * add string to delimited list
	 * @param fulllist list in string form
	 * @param warning list item 
	 * @param prefix string to insert prior to warning
	 * @param suffix separator appended to a non-empty list before the new item
	 */
	private static String addToList(String fulllist,String warning,String prefix,String suffix)
	{
		// A null or empty item returns fulllist unchanged, even when fulllist is null; fulllist is
		// turned into "" only when there is an item to add. For example, with prefix "" and suffix
		// ",": ("", "a") gives "a", then ("a", "b") gives "a,b".
		if (warning != null && warning.length() != 0)
		{
			if (fulllist == null)
				fulllist = "";
			if (fulllist.length() > 0)
				fulllist = fulllist + suffix;

			return fulllist +  prefix + warning;
		}

		return fulllist;
	}

	/**
	 * add string to a comma delimited list
	 * @param fulllist list in string form
	 * @param warning list item 
	 */
	private static String addToCommaList(String fulllist,String warning)
	{
		return addToList(fulllist, warning, "", ",");
	}

	/**
	 * add warning to HTML warning list
	 * @param fulllist list in string form
	 * @param warning warning general description
	 * @param message description of warning
	 */
	private static String addToWarningList(String fulllist,String warning,String message)
	{
		// The message is the list item and the warning is its label, so an empty or null message
		// from setRegistry adds nothing. ("", "Comment", "x") gives "<li>Comment:<br>x", and a
		// second item is joined with "<br>". The enclosing <ul> is added by reportResults.
		return addToList(fulllist, message, "<li>" + warning + ":<br>", "<br>");
	}

	/**
	 * add WINS server to a space delimited list of "-w" arguments
	 * @param fulllist list in string form
	 * @param warning list item 
	 */
	private static String addToWINSList(String fulllist,String warning)
	{
		return addToList(fulllist, warning, "-w ", " ");
	}

	/**
	 * stop CIFS
	 * @throws Exception filer funny about command
	 */
	public static void stopCIFS() throws Exception
	{
		// Output is discarded, and any exception from systemGrab propagates to the caller;
		// cifsSetup relies on this to abort before setup.
		String[] args =
		{
			"cifs",
			"terminate",
			"-t",
			"0"
		};

		ONTAP.systemGrab(args,ONTAP.SH_PRIV_ADMIN);
	}

	/**
	 * start CIFS
	 * @throws Exception filer funny about command
	 */
	public static void startCIFS() throws Exception
	{
		String[] args =
		{
			"cifs",
			"restart"
		};

		ONTAP.systemGrab(args,ONTAP.SH_PRIV_ADMIN);
	}

	/**
	 * check for presence of /etc/passwd (or NIS being enabled)
	 * @return true if file present or NIS enabled
	 */
	public static boolean isEtcPasswdPresent()
	{
		boolean ret = false;

		try 
		{
			// NIS is checked first, so a local passwd file is only consulted when NIS is not "on".
			// Any exception from either registry read leaves the result false.
			if (Registry.get(REG_NIS_ENABLE).equalsIgnoreCase("on"))
				ret = true;
			else if (Registry.get(REG_ETCPASSWD_EXISTS).equalsIgnoreCase("true"))
				ret = true;
		}
		catch (Exception e)
		{
			//do nothing
		}

		return ret;
	}

	/**
	 * check for CIFS configuration state
	 * @return true if configured
	 */
	public static boolean isCIFSConfigured()
	{
		boolean ret = false;
	
		try {
			String cifsSetupDone = Registry.get(REG_CIFS_CONFIGURED);

			if (cifsSetupDone.equalsIgnoreCase("true"))
				ret = true;
		} catch (Exception e) {
			// do nothing
	   	}
	
		return ret;
	}

	/**
	 * check for CIFS running state
	 * @return true if running
	 */
	public static boolean isCIFSRunning()
	{
		String ret = null;

		String[] args =
		{
			"cifs"
		};

		try
		{
			// Only IllegalArgumentException is caught. A null output falls through and counts as
			// running.
			ret = ONTAP.systemGrab(args,ONTAP.SH_PRIV_ADMIN);
		}
		catch (IllegalArgumentException iae)
		{
			//wouldn't expect to happen 
		}


		if (ret != null && ret.indexOf(CIFS_NOT_RUNNING) >= 0)
			return false;

		return true;
	}

	/**
	 * Returns true when the value cannot be read, so a registry failure forces a re-setup rather
	 * than skipping it. The comparison ignores case, and a null argument never matches, because
	 * equalsIgnoreCase(null) is false.
	 */
	private static boolean isFilerNameDifference(String nn)
	{
		String v = "";

		try 
		{
			v = Registry.get(REG_CIFS_FILERNAME);

		} catch (IOException ioe) {
			return true;
		}

		if (v.equalsIgnoreCase(nn))
			return false;
		else
			return true;
	}

	//make this null tolerant 
	private static boolean isNTFSOnlyDifference(String nn)
	{
		if (nn == null)
			nn = "off";

		String v = "";

		try 
		{
			v = Registry.get(REG_NTFS_ONLY);

		} catch (IOException ioe) {
			return true;
		}

		if (nn.equalsIgnoreCase(v))
			return false;
		else 
			return true;
	}

	/**
	 * Same rule as isFilerNameDifference: a read failure or a null domain counts as a difference.
	 */
	private static boolean isNTDomainDifference(String nn)
	{
		String v = "";

		try 
		{
			v = Registry.get(REG_NTDOMAIN);

		} catch (IOException ioe) {
			return true;
		}

		if (v.equalsIgnoreCase(nn))
			return false;
		else
			return true;
	}
														
	//up to order difference
	private static boolean isWINSDifference(String nw1, String nw2, String nw3, String nw4)
	{
		String newWins = "";

		newWins = addToCommaList(newWins,nw1);
		newWins = addToCommaList(newWins,nw2);
		newWins = addToCommaList(newWins,nw3);
		newWins = addToCommaList(newWins,nw4);
		
		String v = "";

		try 
		{
			v = Registry.get(REG_WINS_SERVERS);

		} catch (IOException ioe) {
			return true;
		}

		if (v.equalsIgnoreCase(newWins))
			return false;
		else
			return true;
	}


	/**
	 * Returns the setup command's output, which callers show as a "Setup" warning. Validation
	 * failures are thrown as Exceptions whose message is shown to the user.
	 */
	private static String cifsSetup(
		String w1,String w2,String w3, String w4, String filerName, String ntdomain, boolean ntfsOnly, String password1, String password2)
	throws Exception
	{

		boolean etcPasswdPresent = isEtcPasswdPresent();

		if (etcPasswdPresent != true)
		{

			// Passwords are only required when neither NIS nor the passwd file exists. In that
			// case both must be non-empty and equal.
			if (password1 == null || password1.length() == 0 || password2 == null || password2.length() == 0)
				throw new Exception("You must specify both passwords");

			if (password1.equals(password2) == false)
				throw new Exception("The passwords you specified do not match");
		}
		
		// A blank filer name falls back to the system hostname option. A failed read is ignored,
		// and the check below then rejects the name.
		if (filerName == null || filerName.length() == 0)
			try {filerName = Registry.get(REG_FILERNAME);} catch (Exception e) {}

		if (filerName == null || filerName.length() == 0)
			throw new Exception("filer name not specified");

		// Stop must precede setup; it comes after the checks, so that a refused setup leaves CIFS running.
		stopCIFS();

		// 17 is the most the code below can fill: "cifs setup" (2), four "-w" pairs (8), "-name"
		// (2), "-domain" or "-workgroup" (2), "-NTFSonly" (1) and "-root" (2).
		String[] args = new String[17];
	
		// Slots the options below do not fill stay as "" rather than null.
		for (int i = 0; i < args.length; i++)
			args[i] = "";
	
		int i = 0;
		args[i++] = "cifs";
		args[i++] = "setup";
	
		boolean winsNone = true;
		if (w1 != null && w1.length() != 0)
		{
			args[i++] = "-w";
			args[i++] = w1;
			winsNone = false;
		}

		if (w2 != null && w2.length() != 0)
		{
			args[i++] = "-w";
			args[i++] = w2;
			winsNone = false;
		}

		if (w3 != null && w3.length() != 0)
		{
			args[i++] = "-w";
			args[i++] = w3;
			winsNone = false;
		}

		if (w4 != null && w4.length() != 0)
		{
			args[i++] = "-w";
			args[i++] = w4;
			winsNone = false;
		}

		// "-nowins" is added only when all four WINS fields are blank, so it never appears
		// together with "-w".
		if (winsNone)
			args[i++] = "-nowins";

		// Always true at this point, because a blank name has already been replaced or rejected
		// above.
		if (filerName != null && filerName.length() != 0)
		{
			args[i++] = "-name";
			args[i++] = filerName;
		}


		// Without a domain, the server joins a workgroup literally named WORKGROUP.
		if (ntdomain != null && ntdomain.length() != 0)
		{
			args[i++] = "-domain";
			args[i++] = ntdomain;
		} 
		else
		{
			args[i++] = "-workgroup";
			args[i++] = "WORKGROUP";
		}

		if (ntfsOnly)
			args[i++] = "-NTFSonly";

		// root user password, passed whenever one was given
		if (password1 != null && password1.length() != 0)
		{
			args[i++] = "-root";
			args[i++] = password1;
		}

		return ONTAP.systemGrab(args,ONTAP.SH_PRIV_ADMIN);
	}
			
	/**
	 * Returns the registry's warning text for this write, which callers append with
	 * addToWarningList. An empty result adds nothing to the list.
	 */
	private static String setRegistry(String name, String value)
	throws IOException
	{
		return Registry.setAndGetWarning(name,value);
	}

	private static final String DEFAULT_RESULT = "Applied";

	private void reportResults(String warnings)
	{
		reportResults(warnings,DEFAULT_RESULT);
	}
	
	/**
	 * With warnings "<li>Comment:<br>x" and result "Applied", this sends "<ul>Applied - please
	 * note the following:<p><li>Comment:<br>x</ul>". With no warnings, it sends just
	 * "<b>Applied.</b>".
	 */
	private void reportResults(String warnings,String result)
	{
		if (result == null)
			result = DEFAULT_RESULT;

		if (warnings != null && warnings.length() != 0)
		{
			String msg = result + " - " +
			"please note the following:<p>" +
			warnings;
											
			success("<ul>" + msg + "</ul>");
		}
		else
			success("<b>" + result + ".</b>");
	}

	/**
	 * Applies the general CIFS options, commits them, and then runs a full re-setup only when
	 * restartCIFS was set. The setup uses the stored NTFS-only flag, not a form value.
	 */
	public void applyAction()
	{
		addDebugOutput();
		addInputParametersToOutput();

		String apply = null;

		// The button is read first; a missing parameter ends the action with an error before any
		// other field is read.
		try { apply = getParameter(APPLY_BUTTON); }
		catch (Exception e) 
		{
			error("Missing a parameter: " + e.getMessage());
			return;
		}
											
		//input

		String cifsLicense, filerName, netbiosAliases, cifsComment, idleTimeout;
		String showSnapshot, oplocks, netbiosScope;
		String ntDomain, winsServer1, winsServer2, winsServer3, winsServer4;
		String password1, password2;

		try {
			cifsLicense = getParameter(CIFS_LICENSE);

			filerName = getParameter(FILERNAME);
			ntDomain = getParameter(NTDOMAIN);
	
			cifsComment = getParameter(COMMENT);
															
			winsServer1 = getParameter(WINS_SERVER_1);
			winsServer2 = getParameter(WINS_SERVER_2);
			winsServer3 = getParameter(WINS_SERVER_3);
			winsServer4 = getParameter(WINS_SERVER_4);
															
			idleTimeout = getParameter(IDLE_TIMEOUT);
			oplocks = getParameter(OPLOCKS);
	
			netbiosAliases = getParameter(NETBIOS_ALIASES);
	
			netbiosScope = getParameter(NETBIOS_SCOPE_ID);
	
			showSnapshot = getParameter(SHOW_SNAPSHOT);

			password1 = getParameter(PASSWORD1);
			password2 = getParameter(PASSWORD2);
		} catch (Exception e) {
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		//convert unicode to sgml
		filerName = UTF8.UnicodetoSGML(filerName);
		outpairs.set(FILERNAME,filerName);
	
		ntDomain = UTF8.UnicodetoSGML(ntDomain);
		outpairs.set(NTDOMAIN,ntDomain);
	
		cifsComment = UTF8.UnicodetoSGML(cifsComment);
		outpairs.set(COMMENT,cifsComment);
	
		netbiosAliases = UTF8.UnicodetoSGML(netbiosAliases);
		outpairs.set(NETBIOS_ALIASES,netbiosAliases);
	
		//no action if apply not specified
		if (apply == null || apply.length() == 0)
		{
			success("skipping apply");
			return;
		}

		// A re-setup is needed when CIFS was never configured, when there is no passwd file or
		// NIS, or when the WINS list, domain or filer name differs from the stored status. The
		// filer name is compared after SGML conversion.
		boolean restartCIFS = false;

		try
		{

			boolean cifsConfigured = isCIFSConfigured();
	
			if (cifsConfigured == false)
				restartCIFS = true;
			else
			{
				boolean etcPasswdPresent = isEtcPasswdPresent();

				if (etcPasswdPresent == false)
					restartCIFS = true;
			}

			if (isWINSDifference(winsServer1,winsServer2,winsServer3,winsServer4))
				restartCIFS = true;

			if (isNTDomainDifference(ntDomain))
				restartCIFS = true;
	
			if (isFilerNameDifference(filerName))
				restartCIFS = true;
		}
		catch (Exception e) {restartCIFS = true;}

		boolean ntfsOnly;
		String warnings = "";

		try {
			// A blank license adds two possible entries under "CIFS License": the disable notice,
			// and then any warning from writing DISABLE.
			if ((cifsLicense == null || cifsLicense.length() == 0))
			{
				cifsLicense = CIFS_LICENSE_DISABLE ;
				warnings = addToWarningList(warnings,"CIFS License",
							"cifs will be disabled" +
							" upon reboot");
			}
	
			warnings = addToWarningList(warnings,"CIFS License", setRegistry(REG_CIFS_LICENSE,cifsLicense));

			warnings = addToWarningList(warnings,"Comment", setRegistry(REG_CIFS_COMMENT,cifsComment));

			warnings = addToWarningList(warnings,"Idle Timeout", setRegistry(REG_IDLE_TIMEOUT,idleTimeout));

			warnings = addToWarningList(warnings,"Enable Oplocks", setRegistry(REG_OPLOCKS,oplocks));

			warnings = addToWarningList(warnings,"NetBIOS Aliases", setRegistry(REG_NETBIOS_ALIASES,netbiosAliases));

			warnings = addToWarningList(warnings,"Scope ID", setRegistry(REG_NETBIOS_SCOPE_ID,netbiosScope));

			warnings = addToWarningList(warnings,"Show Snapshot", setRegistry(REG_SHOW_SNAPSHOT,showSnapshot));

			//write out the registry
			Registry.commit();

			ntfsOnly = false;
			//is ntfs only set?
			try {
				// The NTFS-only flag comes from the registry status, so a re-setup keeps the
				// current mode; only the exact value "on" enables it.
				String ntfsOnlyStr = Registry.get(REG_NTFS_ONLY);
				if (ntfsOnlyStr.equalsIgnoreCase("on"))
					ntfsOnly = true;
			}
			catch (Exception e)
			{
				error("Error saving values: " + e.getMessage());
				return;
			}

			///
			if (restartCIFS)
			{
				// Setup output is shown as a warning rather than treated as an error.
				warnings = addToWarningList(warnings,"Setup", cifsSetup(winsServer1,winsServer2,winsServer3,winsServer4,filerName,ntDomain,ntfsOnly,password1,password2));
			}
		
		}
		catch (Exception e)
		{
			// This also receives cifsSetup's password and filer-name errors, so the page shows
			// their messages as "Error saving values".
			error("Error saving values: " + e.getMessage());
			return;
		}

		reportResults(warnings);
	}

	//file system nt security gui
	public void applyNTFSOnlyAction()
	{
		String warnings = "";
		addDebugOutput();
		addInputParametersToOutput();

		String winsServer1 = "";
		String winsServer2 = "";
		String winsServer3 = "";
		String winsServer4 = "";

		String password1 = "";
		String password2 = "";

		boolean ntfsOnly = true;
		// verify we've been setup
		if (isCIFSConfigured() == false || isEtcPasswdPresent() == false)
		{
			error("You must configure CIFS before performing this operation");
			return;
		}

		String ntDomain, filerName;

		try
		{
			// get the current settings of WINS servers and use those
			String wins = Registry.get(REG_WINS_SERVERS);
			if (wins != null)
			{
				// The first four comma-separated entries fill the WINS slots in order, and any
				// further entries are ignored. For example, "a,b" gives a, b, "", "".
				StringTokenizer st = new StringTokenizer(wins,",");
				if (st.hasMoreElements())
					winsServer1 = (String)st.nextElement();
				if (st.hasMoreElements())
					winsServer2 = (String)st.nextElement();
				if (st.hasMoreElements())
					winsServer3 = (String)st.nextElement();
				if (st.hasMoreElements())
					winsServer4 = (String)st.nextElement();
			}
				
		    // don't send in blank values, use the reg entry
		    filerName = Registry.get(REG_CIFS_FILERNAME);
		    // A blank stored domain makes setup use the WORKGROUP workgroup, and a blank filer
		    // name falls back to the hostname inside cifsSetup.
		    ntDomain = Registry.get(REG_NTDOMAIN);
		} catch (IOException ioe) {
			error("Error during conversion: " + ioe.getMessage());
			return;
		}

		try
		{
			warnings = addToWarningList(warnings,"Setup", cifsSetup(winsServer1,winsServer2,winsServer3,winsServer4,filerName,ntDomain,ntfsOnly,null,null));
		}
		catch (Exception e)
		{
			error("Error during conversion: " + e.getMessage());
			return;
		}

		reportResults(warnings);
	}

	/**
	 * Writes the home directory path and name style options, then commits. Only the path is
	 * converted to SGML and echoed back.
	 */
	public void applyHomeDirAction()
	{
		addDebugOutput();
		addInputParametersToOutput();

		String apply = null;

		try { apply = getParameter(APPLY_BUTTON); }
		catch (Exception e) 
		{
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		//input
		String homeDirectory, homeDirectoryNameStyle;

		try {
				homeDirectory = getParameter(HOME_DIRECTORY);
				homeDirectoryNameStyle = getParameter(HOMEDIR_NAMESTYLE);
		} catch (Exception e) {
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		//convert unicode to sgml
		homeDirectory = UTF8.UnicodetoSGML(homeDirectory);

		outpairs.set(HOME_DIRECTORY, homeDirectory);

		//no action if apply not specified
		if (apply == null || apply.length() == 0)
		{
			success("skipping apply");
			return;
		}

		String warnings = "";
		try
		{
			warnings = addToWarningList(warnings,"Home Directory", setRegistry(REG_HOME_DIR,homeDirectory));
			warnings = addToWarningList(warnings,"Home Directory Name Style", setRegistry(REG_HOMEDIR_NAMESTYLE,homeDirectoryNameStyle));

			//write out the registry
			Registry.commit();

		}
		catch (Exception e)
		{
			error("Error saving values: " + e.getMessage());
			return;
		}

		reportResults(warnings);
	}

	/**
	 * Writes the four permission and security options, then commits. Only the search domains are
	 * converted and echoed.
	 */
	public void applySecurityAction()
	{
		addDebugOutput();
		addInputParametersToOutput();

		String apply = null;

		try { apply = getParameter(APPLY_BUTTON); }
		catch (Exception e) 
		{
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		//input
		String useGID,searchDomains,securityStyle,guestAccount;

		try {
				useGID = getParameter(USE_GID);
				searchDomains = getParameter(SEARCH_DOMAINS);
				securityStyle = getParameter(SECURITY_STYLE);
				guestAccount = getParameter(GUEST_ACCOUNT);
		} catch (Exception e) {
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		//convert unicode to sgml
		searchDomains = UTF8.UnicodetoSGML(searchDomains);
		outpairs.set(SEARCH_DOMAINS,searchDomains);

		//no action if apply not specified
		if (apply == null || apply.length() == 0)
		{
			success("skipping apply");
			return;
		}

		String warnings = "";
		//process values
		try
		{
			warnings = addToWarningList(warnings,"Perm Check Use GID", setRegistry(REG_USE_GID,useGID));
			warnings = addToWarningList(warnings,"Search Domains", setRegistry(REG_SEARCH_DOMAINS,searchDomains));
			warnings = addToWarningList(warnings,"Default Security Style", setRegistry(REG_SECURITY_STYLE,securityStyle));
			warnings = addToWarningList(warnings,"Guest Account", setRegistry(REG_GUEST_ACCOUNT,guestAccount));

			//write out the registry
			Registry.commit();

		}
		catch (Exception e)
		{
			error("Error saving values: " + e.getMessage());
			return;
		}

		reportResults(warnings);
	}

	/**
	 * Here the apply check comes before the other fields are read, so a blank log size causes no
	 * error when the action is skipped.
	 */
	public void applyAccessAuditAction()
	{
		addDebugOutput();
		addInputParametersToOutput();

		String apply = null;

		try { apply = getParameter(APPLY_BUTTON); }
		catch (Exception e) 
		{
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		if (apply == null || apply.length() == 0)
		{
			success("skipping apply");
			return;
		}

		String accessAudit, logSize;

		try {
			accessAudit = getParameter(ACCESS_AUDIT);

			// Read with getNonBlankParameter; anything it throws is reported as a missing
			// parameter.
			logSize = getNonBlankParameter(LOG_SIZE);
		}
		catch (Exception e) 
		{
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		String warnings = "";
		try {
			String auditEnable;

			// The audit checkbox is judged only by whether its parameter is non-null, not by its
			// value.
			if (accessAudit != null)
				auditEnable = "on";
			else
				auditEnable = "off";

			warnings = addToWarningList(warnings,"CIFS Auditing", setRegistry(REG_AUDIT_ENABLE,auditEnable));
			warnings = addToWarningList(warnings,"Log Size", setRegistry(REG_AUDIT_LOGSIZE,logSize));

			//write out the registry
			Registry.commit();

		} catch (Exception e) {
			error("Error saving values: " + e.getMessage());
			return;
		}

		reportResults(warnings);
	}

	
	/**
	 * Stores the target file name in the audit saveas option, commits, and only then runs "cifs
	 * audit save -f".
	 */
	public void saveAuditingAction()
	{
		addDebugOutput();
		addInputParametersToOutput();

		String save = null;

		try { save = getParameter(SAVE_BUTTON); }
		catch (Exception e) 
		{
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		if (save == null || save.length() == 0)
		{
			success("skipping save");
			return;
		}

		String save_logfile;
		
		try {
			save_logfile = getNonBlankParameter(ACCESS_LOGFILE);
		} catch (Exception e) {
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		save_logfile = UTF8.UnicodetoSGML(save_logfile);
		outpairs.set(ACCESS_LOGFILE,save_logfile);

		String warnings = "";

		try {
			//write away
			warnings = addToWarningList(warnings,"Log File",
						setRegistry(REG_AUDIT_SAVEAS,save_logfile));

			//write out the registry
			Registry.commit();

		} catch (Exception e) {
			error("Error saving values: " + e.getMessage());
			return;
		}

		// This runs after the commit and outside the try block, so a failed registry write returns
		// before the save command is issued.
		String result = ONTAP.systemGrab(LOG_SAVE_COMMAND);

		/* give a more informative report if event log filed */
		if (result != null && result.indexOf("Saving") >= 0)
		{
			result +=
			"<p>" +
			"For large log files, the save " +
			"  might take some time to complete. " +
			"A completion message on the command " +
			"console indicates when the save " +
			"has finished.";
		}

		reportResults(addToWarningList(warnings,"Save Event Log",result),"Saved");
	}

	/**
	 * There is no button check here, so every call immediately runs "cifs audit clear". Its output
	 * becomes the "Clear Log" warning under the result "Cleared".
	 */
	public void clearAuditingAction()
	{
		addDebugOutput();
		addInputParametersToOutput();

		reportResults(addToWarningList("","Clear Log",
			ONTAP.systemGrab(LOG_CLEAR_COMMAND)),"Cleared");
	}

	/**
	 * Writes the symlink cycle-guard and enable options, then commits, following the same skip,
	 * write and report pattern as the other actions.
	 */
	public void applySymLinksAction()
	{
		addDebugOutput();
		addInputParametersToOutput();

		String apply = null;

		try { apply = getParameter(APPLY_BUTTON); }
		catch (Exception e) 
		{
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		if (apply == null || apply.length() == 0)
		{
			success("skipping apply");
			return;
		}

		String symCycle,symLinks;

		try {
			symCycle = getParameter(SYM_CYCLE);
			symLinks = getParameter(SYM_LINKS);
	
		}
		catch (Exception e) 
		{
			error("Missing a parameter: " + e.getMessage());
			return;
		}

		String warnings = "";

		try {
			warnings = addToWarningList(warnings,"Symlink Cycle Guard", setRegistry(REG_CYCLEGUARD,symCycle));
			warnings = addToWarningList(warnings,"Enable Symlinks", setRegistry(REG_SYMLINKS,symLinks));

			//write out the registry
			Registry.commit();

		}
		catch (Exception e)
		{
			error("Error saving values: " + e.getMessage());
			return;
		}

		reportResults(warnings);
	}
}
