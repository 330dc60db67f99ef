/*
 * Drives the setup wizard's web actions. Each action rebuilds a list of option objects from the
 * request transaction and stores their values back into it. On commit it also writes a default rc
 * file if none exists, applies the options, commits the registry, reruns CIFS setup when a CIFS
 * option changed, stops the console setup and runs the rc file. The option vector and two flags
 * are shared: applyOptions sets the flags and commitAction reads them. readOptions must run before
 * storeOptions or applyOptions, because the vector is null until then.
 */
package netapp.servlets.admin.obj;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import netapp.servlets.admin.ApiOption;
import netapp.servlets.admin.Validator;
import netapp.servlets.admin.option.AdminHostOption;
import netapp.servlets.admin.option.CifsOption;
import netapp.servlets.admin.option.DnsOption;
import netapp.servlets.admin.option.EmailAddressOption;
import netapp.servlets.admin.option.GatewayOption;
import netapp.servlets.admin.option.HTTPLicenseOption;
import netapp.servlets.admin.option.IfOption;
import netapp.servlets.admin.option.LanguageOption;
import netapp.servlets.admin.option.LicenseOption;
import netapp.servlets.admin.option.NisOption;
import netapp.servlets.admin.option.PasswordOption;
import netapp.servlets.admin.option.RegListOption;
import netapp.servlets.admin.option.RegOption;
import netapp.servlets.admin.validate.DomainValidator;
import netapp.servlets.admin.validate.EmailValidator;
import netapp.servlets.admin.validate.HostnameValidator;
import netapp.servlets.admin.validate.IfValidator;
import netapp.servlets.admin.validate.IpAddrListValidator;
import netapp.servlets.admin.validate.IpAddrValidator;
import netapp.servlets.admin.validate.LanguageValidator;
import netapp.servlets.admin.validate.LicenseValidator;
import netapp.servlets.admin.validate.NISDomainValidator;
import netapp.servlets.admin.validate.NISServerListValidator;
import netapp.servlets.admin.validate.NTDomainValidator;
import netapp.servlets.util.ApiObject;
import netapp.util.EtcRc;
import netapp.util.ONTAP;
import netapp.util.Registry;

/**
 * Management of the setup wizard.  It also does a few other 
 * configuration items like change password and generate a /etc/rc.
 */
public class setup extends ApiObject
{ 
	/**
	 * Vector of setup options
	 */
	private Vector m_options;
	/**
	 * Cifs changed boolean
	 */
	private boolean	m_cifs_changed;
	/**
	 * Registry commit failed boolean
	 */
	private boolean	m_registry_failed;
	/**
	* Puts all of the values from the web input fields into the
	* transaction for later storage.
	*/
	private void storeOptions()
	{
		Enumeration enumeration = this.m_options.elements();
		// With no transaction, nothing is stored and no error is raised; callers carry on
		// regardless.
		if(this.transaction == null)
		{
			return;
		}
		while(enumeration.hasMoreElements())
		{
			ApiOption option = (ApiOption) enumeration.nextElement();
			option.store();
		}
		// Every option writes into the transaction first, then the transaction is saved once.
		this.transaction.store();
	}
	/**
	 * applyOptions()
	 * Applies all of the options for the setup to the API and
	 * commits the registry.
	 */
	private void applyOptions()
	{
		Enumeration enumeration = this.m_options.elements();
		// Options are applied in the order readOptions added them.
		while(enumeration.hasMoreElements())
		{
			ApiOption option = (ApiOption) enumeration.nextElement();
			option.apply();
			// Only CifsOption entries can raise m_cifs_changed, and only to true; commitAction
			// clears it before each commit.
			if(option instanceof CifsOption)
			{
				if(option.isChanged())
				{
					this.m_cifs_changed = true;
				}
			}
		}
		// Reset on each call so a failure from an earlier commit does not block this one.
		this.m_registry_failed = false;
		try
		{
			// A single commit covers all changes, made only after every option has applied.
			Registry.commit();
		}
		catch(IOException registry)
		{
			ONTAP.syslog(ONTAP.LOG_ERR, new StringBuffer().append("Unable to commit registry changes: ").append(registry.getMessage()).toString());	
			// commitAction checks this flag and stops before CIFS setup, console shutdown and
			// running the rc file.
			this.m_registry_failed = true;
			this.error(new StringBuffer().append("Unable to commit registry changes: ").append(registry.getMessage()).toString());
		}
	}
	/**
	* Parses all of the options into the vector for this object.
	*/
	private void readOptions()
	{
		// A fresh vector on each call, so repeated actions never accumulate duplicate options.
		this.m_options = new Vector();
		this.m_options.addElement(new PasswordOption(this, "options.password.root", "administrative password"));
		this.m_options.addElement(new RegOption(this, "options.timezone", "timezone", (Validator)null));
		this.m_options.addElement(new LanguageOption(this, "options.lang", "language", new LanguageValidator()));
		this.m_options.addElement(new LicenseOption(this, "options.license.cifs", new LicenseValidator("CIFS")));
		this.m_options.addElement(new LicenseOption(this, "options.license.nfs", new LicenseValidator("NFS")));
		this.m_options.addElement(new HTTPLicenseOption(this, "options.license.http", new LicenseValidator("HTTP")));
		this.m_options.addElement(new HTTPLicenseOption(this, "options.license.cluster", new LicenseValidator("Cluster")));
		this.m_options.addElement(new EmailAddressOption(this, "options.snmp.contact", "administrative email address", new EmailValidator()));
		this.m_options.addElement(new RegOption(this, "options.snmp.location", "location", (Validator)null));
		this.m_options.addElement(new AdminHostOption(this, "options.admin.hosts", "administrative host", new IpAddrListValidator("Administrative host")));
		this.m_options.addElement(new DnsOption(this, "options.dns.domainname", "DNS domain", new DomainValidator()));
		this.m_options.addElement(new RegListOption(this, "dns.server", "options.resolvconf.nameservers", "DNS servers", new IpAddrValidator("DNS server")));
		this.m_options.addElement(new NisOption(this, "options.nis.domainname", "NIS domain", new NISDomainValidator()));
		this.m_options.addElement(new RegOption(this, "options.nis.servers", "NIS servers", new NISServerListValidator()));
		this.m_options.addElement(new RegOption(this, "options.autosupport.mailhost", "email gateway", new IpAddrValidator("Email gateway")));
		// Interfaces are numbered from 1 and probed until the first missing address parameter.
		// With if1.addr and if2.addr present but no if3.addr, options for if1 and if2 are added.
		// If if2.addr were absent, if3 and later would be ignored even if present.
		int interface_number = 1;
		while(this.getTransactionParameter(new StringBuffer().append("if").append(Integer.toString(interface_number)).append(".addr").toString()) != null)
		{
			IfOption interface_option = new IfOption(this, new StringBuffer().append("if").append(Integer.toString(interface_number)).toString(), new IfValidator());
			this.m_options.addElement(interface_option);
			interface_number++;
		}
		this.m_options.addElement(new GatewayOption(this, "options.gateways.1", "routing gateway", new IpAddrValidator("Routing gateway")));
		this.m_options.addElement(new RegOption(this, "options.system.hostname", "system hostname", new HostnameValidator()));
		this.m_options.addElement(new CifsOption(this, "options.cifs.wins_servers", "options.cifs.wins_servers", "WINS servers", new IpAddrListValidator("WINS Server")));
		this.m_options.addElement(new CifsOption(this, "options.cifs.domain", "status.cifs.config.ntdomain", "NT domain", new NTDomainValidator()));
		this.m_options.addElement(new RegOption(this, "nfs.utf8", (String)null, (Validator)null));
		this.m_options.addElement(new RegOption(this, "options.httpd.rootdir", "HTTP root directory", (Validator)null));
	}
	/**
	 * Writes a default /etc/rc if none exists yet.
	 * @throws IOException
	 */
	private void generateRc()
		throws IOException
	{
		// Without a transaction no file is written.
		if(this.transaction == null)
		{
			return;
		}
		File etcrc = new File(EtcRc.filename);
		// An existing file is never overwritten; only a missing one is created.
		if(!etcrc.exists())
		{
			// FileOutputStream throws IOException if the file cannot be created, and both callers
			// report that as an error.
			PrintWriter etcfile = new PrintWriter(new BufferedOutputStream(new FileOutputStream(etcrc)));
			etcfile.println(new StringBuffer().append("#Auto-generated by Setup Wizard ").append(new Date().toString()).toString());
			etcfile.println("");
			etcfile.println("savecore");
			etcfile.println("exportfs -a");
			etcfile.println("nfs on");
			etcfile.println("options autosupport.enable off");
			etcfile.close();
		}
	}
	public setup()
	{
		// m_options stays null until readOptions runs.
		this.m_cifs_changed = false;
	}
	/**
	 * Store setup options into the transaction.
	 */
	public void generateRcAction()
	{
		// Options are built and stored first, so their values are in the transaction before the rc
		// file is checked.
		this.readOptions();
		this.storeOptions();
		try
		{
			this.generateRc();
		}
		catch(IOException rcfile)
		{
			this.error(rcfile.getMessage());
			return;
		}
		this.success();
	}
	/**
	 * Reads the options and points to the first setup page.
	 */
	public void defaultAction()
	{
		this.readOptions();
		// Sends the successful result on to the first wizard page.
		this.outpairs.set("onsuccess", "setupPage1");
		this.success();
	}
	/**
	 * Checks whether NFS is licensed.
	 * @return boolean
	 */
	private static boolean isNFSLicensed()
	{
		String state = null;
		try
		{
			// Any registry error counts as unlicensed; any non-null value other than "off" counts
			// as licensed.
			state = Registry.get("options.license.nfs");
		}
		catch(Exception nonfslicense)
		{
			state = null;
		}
		return (state != null && !state.equals("off"));
	}
	public static void stopCIFS()
		throws Exception
	{
		// Stop CIFS
		String cifs_stop[] = new String[4];
		// Builds the argument list cifs terminate -t 0 and runs it with admin privilege; errors
		// from systemGrab propagate to the caller.
		cifs_stop[0] = "cifs";
		cifs_stop[1] = "terminate";
		cifs_stop[2] = "-t";
		cifs_stop[3] = "0";
		ONTAP.systemGrab(cifs_stop, ONTAP.SH_PRIV_ADMIN);
	}
	/**
	 * Set up CIFS with the hostname, domain, WINS servers and root
	 * password from the transaction.
	 */
	private void setUpCIFS()
	{
		String cifs_license = this.getTransactionParameter("options.license.cifs");
		// CIFS setup is skipped when the license parameter is missing, empty or "off".
		if(cifs_license == null || cifs_license.length() == 0)
		{
			return;
		}
		if("off".equals(cifs_license))
		{
			return;
		}
		/*
		 * Stop CIFS before reconfiguring it.
		 */
		try
		{
			// Any failure to stop is ignored and setup goes on.
			setup.stopCIFS();
		}
		catch(Exception error)
		{
		}
		// Any non-empty output from this command is treated as a failure; a warning is added and
		// setup continues.
		String encoding = ONTAP.systemGrab("stty encoding sgml", ONTAP.SH_PRIV_ADVANCED);
		if((encoding != null) && (encoding.length() > 0))
		{
			this.message("<B>Warning:</B>  Unable to use SGML encoding.");
		}
		Vector cmd = new Vector();
		cmd.addElement("cifs");
		cmd.addElement("setup");
		// The transaction value is used first, with the registry as fallback. If neither yields a
		// name, no -name pair is passed.
		String host_name = this.getTransactionParameter("options.system.hostname");
		if(host_name == null)
		{
			try
			{
				host_name = Registry.get("options.system.hostname");
			}
			catch(Exception error)
			{
				host_name = null;
			}
		}
		if(host_name != null)
		{
			cmd.addElement("-name");
			cmd.addElement(host_name);
		}
		String domain = this.getTransactionParameter("options.cifs.domain");
		if(domain != null && domain.length() != 0)
		{
			cmd.addElement("-domain");
			cmd.addElement(domain);
		}
		String wins_param = this.getTransactionParameter("options.cifs.wins_servers");
		// Each comma-separated server becomes its own -w pair, so "a,b" yields -w a -w b.
		// StringTokenizer skips empty tokens, so "a,,b" gives the same two pairs.
		if(wins_param != null && wins_param.length() != 0)
		{
			StringTokenizer tokenizer = null;
			tokenizer = new StringTokenizer(wins_param, ",");
			while(tokenizer.hasMoreTokens())
			{
				cmd.addElement("-w");
				cmd.addElement(tokenizer.nextToken());
			}
		}
		String root_pass = this.getTransactionParameter("options.password.root");
		// Passwords starting with "*" are not passed to the command.
		boolean has_root = root_pass != null && root_pass.length() != 0 && !root_pass.startsWith("*");
		if(has_root)
		{
			cmd.addElement("-root");
			cmd.addElement(root_pass);
		}
		// Read from the registry rather than the transaction; in commitAction this runs after the
		// registry commit.
		if(!setup.isNFSLicensed())
		{
			cmd.addElement("-NTFSonly");
		}
		String[] args = new String[cmd.size()];
		cmd.copyInto(args);
		// Keep the root password out of the log
		String logged_cmd = args[0];
		for(int i = 1; i < args.length; i++)
		{
			logged_cmd += " " + args[i];
		}
		if(has_root)
		{
			// String.replace swaps every literal occurrence of the -root pair, so the stderr line
			// shows **** instead of the password.
			logged_cmd = logged_cmd.replace(" -root " + root_pass, " -root ****");
		}
		System.err.println(new StringBuffer().append("Setting up CIFS: ").append(logged_cmd).toString());
		// Output, if any, is shown to the user wrapped in pre tags.
		String results = ONTAP.systemGrab(args, ONTAP.SH_PRIV_ADVANCED);
		if(results != null)
		{
			this.message(new StringBuffer().append("<pre>").append(results).append("</pre>").toString());
		}
	}
	/**
	* Applies the options from the transaction to various objects, notably the registry, but 
	* checks some things to make sure everything is okay.
	*/
	public void commitAction()
	{
		// Cleared first so only changes applied in this commit trigger CIFS setup.
		this.m_cifs_changed = false;
		this.readOptions();
		this.storeOptions();
		// Generate an /etc/rc file if necessary
		try
		{
			// The rc file is written before options are applied; if writing fails, nothing is
			// applied or committed.
			this.generateRc();
		}
		catch(IOException rcfile)
		{
			this.error(rcfile.getMessage());
			return;
		}
		this.applyOptions();
		// A failed registry commit has already reported an error, so CIFS setup, stopping console
		// setup and running rc are all skipped.
		if(this.m_registry_failed)
		{
			return;
		}
		// Now if the user has changed anything to do with CIFS,
		// we need to set it up.
		if(this.m_cifs_changed)
		{
			this.setUpCIFS();
		}
		// Console setup is stopped before the rc file runs. killSetupAction reports success
		// itself, and any later error here comes after it.
		this.killSetupAction();
		try
		{
			EtcRc.run();
		}
		catch(IOException rc)
		{
			this.error(new StringBuffer().append("Error running the /etc/rc file: ").append(rc.getMessage()).toString());
			return;
		}
		// Setup entries are removed from the transaction only once the rc file has run without
		// error.
		if(this.transaction != null)
		{
			this.transaction.removeAll("setup");
		}
		/*
		 * Report success.
		 */
		this.success();
	}
	/**
	 * Stops the console setup.
	 */
	public void killSetupAction()
	{
		ONTAP.killConsoleSetup();
		this.success();
	}
    /**
     * Store setup options and readOptions()
     */
	public void getpageAction()
	{
		this.readOptions();
		this.storeOptions();
		// The transaction is saved again here, and a failed save is reported as an error rather
		// than thrown.
		if(this.transaction != null)
		{
			try
			{
				this.transaction.store();
			}
			catch(Exception transaction_error)
			{
				this.error("Setup was unable to save the transaction.");
			}
		}
		// Success is reported only when no status is set yet in this call, so any existing status
		// is kept.
		if(this.outpairs.get("status") == null)
		{
			this.success();
		}
	}
}
