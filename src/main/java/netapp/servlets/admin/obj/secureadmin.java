/*
 * Web API handlers for SecureAdmin SSH and SSL setup. Each public action first checks the registry
 * for the installed-command key and reports an error if it is absent, then validates request
 * parameters. Depending on the action it then writes option keys to the registry or runs a
 * secureadmin command through ONTAP.systemGrab. For those commands, null or empty output counts as
 * success and any other output becomes the error text. Most error paths remove the "message"
 * output pair before calling error.
 */
package netapp.servlets.admin.obj;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import netapp.servlets.util.ApiObject;
import netapp.servlets.util.RequiredParameterException;
import netapp.util.ONTAP;
import netapp.util.Registry;

public class secureadmin extends ApiObject
{
	void refreshSecureAdminStatus()
	{
		ONTAP.systemGrab("secureadmin registry");
	}
	
	boolean isSslConfigured()
	{
		try
		{
			// Only the exact value "configured" counts. A missing key or a registry IOException
			// both yield false.
			String ssl_status = Registry.get("tmp.secureadmin.ssl_setup");
			if (ssl_status != null && ssl_status.equals("configured"))
				return(true);
		}
		catch (IOException ioe) {}
		return(false);
	}

	boolean isSshConfigured()
	{
		try
		{
			String ssh_status = Registry.get("tmp.secureadmin.ssh_setup");
			if (ssh_status != null && ssh_status.equals("configured"))
				return(true);
		}
		catch (IOException ioe) {}
		return(false);
	}
	
	/**
	 * Any non-null value under the key means installed, whatever its content. An IOException is
	 * treated as not installed.
	 */
	boolean isSecureAdminInstalled()
	{
		try
		{
			String status = Registry.get("etc.installed.command.secureadmin");
			if (status != null)
				return(true);
		}
		catch (IOException ioe) {}
		return(false);
	}

	public void stateAction()
	{
		if (!isSecureAdminInstalled())
		{
         	outpairs.remove("message");
			error("SecureAdmin not installed");
			return;										
		}
	
		// Runs the secureadmin registry command before the two setup checks below, so they read
		// the keys after that command has run.
		refreshSecureAdminStatus();

		try
		{
			if (isSslConfigured())
			{
				// An absent parameter leaves the option untouched. A present one is written as
				// given, and only when that protocol's setup reads as configured.
				String ssl_onoff = getParameter("ssl_onoff");
				if (ssl_onoff != null)
					Registry.set("options.ssl.enable", ssl_onoff);
			}
	
			if (isSshConfigured())
			{
				String ssh_onoff = getParameter("ssh_onoff");
				if (ssh_onoff != null)
					Registry.set("options.ssh.enable", ssh_onoff);
			}
		}
		catch (IOException ioe)
		{
         	outpairs.remove("message");
			error("Caught exception thrown by the registry: " +
					ioe.getMessage());
			return;								
		}
		success();
	}

	public void sshsetupAction()
	{
		if (!isSecureAdminInstalled())
		{
         	outpairs.remove("message");
			error("SecureAdmin not installed");
			return;										
		}
	
		addInputParametersToOutput();

		int host_keysize = getHostKeySize();
		// A 0 result means sshCheckKey has already recorded the error, so the action only stops.
		if (host_keysize == 0) return;

		int server_keysize = getServerKeySize();
		if (server_keysize == 0) return;

		// Validation only; no command runs here. For example, host 768 and server 512 differ by
		// 256 and pass, while 512 and 600 differ by 88 and fail.
		if (Math.abs(server_keysize - host_keysize) < 128)
		{
         	outpairs.remove("message");
			error("The key strength of the server key and the host key " +
				"must differ by at least 128 bits");
			return;
		}

		success();
	}
	
	public void sshsetup2Action()
	{
		if (!isSecureAdminInstalled())
		{
         	outpairs.remove("message");
			error("SecureAdmin not installed");
			return;										
		}
	
		addInputParametersToOutput();

		int host_keysize = getHostKeySize();
		if (host_keysize == 0) return;

		int server_keysize = getServerKeySize();
		if (server_keysize == 0) return;

		// Key sizes are not compared here, only range-checked. With host 768 and server 512 the
		// command is "secureadmin setup -f -q ssh 768 512".
		String cmd = "secureadmin setup -f -q ssh " +
				host_keysize + " " + server_keysize;
		String result = ONTAP.systemGrab(cmd);
		if (result == null || result.equals(""))
			success();
		else
		{
         	outpairs.remove("message");
			error(result);
		}
	}
	
	int getHostKeySize()
	{
		String str_hostkey = getParameter("host_keysize");
		return(sshCheckKey(str_hostkey, "Host"));
	}

	int getServerKeySize()
	{
		String str_serverkey = getParameter("server_keysize");
		return(sshCheckKey(str_serverkey, "Server"));
	}

	/**
	 * Accepts 384 to 1024 inclusive and returns the size. Otherwise it records an error naming the
	 * key and returns 0. A null or non-numeric string makes parseInt throw, which falls through to
	 * the "must be an integer" error.
	 */
	int sshCheckKey(String str, String fullname)
	{
		try
		{
			int keysize = Integer.parseInt(str);
			if (keysize > 1024)
			{
         		outpairs.remove("message");
				error(fullname + " key strength must be smaller than " +
					"or equal to 1024 bits.");
				return(0);
			}
			else if (keysize < 384)
			{
         		outpairs.remove("message");
				error(fullname + " key strength must be bigger than " +
					"or equal to 384 bits.");
				return(0);
			}

			return(keysize);
		}
		catch (Exception e) {}
		
		outpairs.remove("message");
		error(fullname + " key strength must be an integer.");
		return(0);
	}

	public void sslsetupAction()
	{
		if (!isSecureAdminInstalled())
		{
         	outpairs.remove("message");
			error("SecureAdmin not installed");
			return;										
		}
	
		addInputParametersToOutput();
		
		try
		{
			// Only verifies that all six fields are non-blank. Nothing is run or stored.
			String strength = getNonBlankParameter("strength");
			String country = getNonBlankParameter("country");
			String state = getNonBlankParameter("state");
			String locality = getNonBlankParameter("locality");
			String org = getNonBlankParameter("organization");
			String common = getNonBlankParameter("common");
		}
		catch(RequiredParameterException re)
		{
         	outpairs.remove("message");
			error("Missing a required parameter: " +
					re.getMessage());
            return;
		}

		success();
	}

	public void sslsetup2Action()
	{
		if (!isSecureAdminInstalled())
		{
         	outpairs.remove("message");
			error("SecureAdmin not installed");
			return;										
		}
	
		addInputParametersToOutput();

		// "t" requests a strong key, "f" a normal one

		String[] cmdbytes = new String[13];

		// hide the back button on the result page

		set("hidebackbutton", "true");
		// Argument positions: 5 key strength, 6 country, 7 state, 8 locality, 9 organization, 10
		// unit, 11 common name, 12 email. Unit and email default to "." and are replaced only by
		// non-empty values.
		cmdbytes[0] = "secureadmin";
		cmdbytes[1] = "setup";
		cmdbytes[2] = "-f";
		cmdbytes[3] = "-q";
		cmdbytes[4] = "ssl";
		cmdbytes[5] = "f";
		cmdbytes[10] = ".";
		cmdbytes[12] = ".";

		try
		{
			String strength = getNonBlankParameter("strength");
			// Any strength other than "strong" keeps the "f" set above.
			if (strength.equals("strong"))
				cmdbytes[5] = "t";

			cmdbytes[6] = getNonBlankParameter("country");
			cmdbytes[7] = getNonBlankParameter("state");
			cmdbytes[8] = getNonBlankParameter("locality");
			cmdbytes[9] = getNonBlankParameter("organization");
			cmdbytes[11] = getNonBlankParameter("common");
		}
		catch(RequiredParameterException re)
		{
         	outpairs.remove("message");
			error("Missing a required parameter: " +
					re.getMessage());
            return;
		}

		String unit = getParameter("unit");
		String email = getParameter("email");

		if (unit != null && !unit.equals(""))
			cmdbytes[10] = unit;

		if (email != null && !email.equals(""))
			cmdbytes[12] = email;

		// The array form passes each field as its own argument rather than building one command
		// string.
		String result = ONTAP.systemGrab(cmdbytes, ONTAP.SH_PRIV_ADMIN);
		if (result == null || result.equals(""))
			success();
		else
		{
         	outpairs.remove("message");
			error(result);
		}
	}

	public void sslinstallAction()
	{
		if (!isSecureAdminInstalled())
		{
         	outpairs.remove("message");
			error("SecureAdmin not installed");
			return;										
		}

		// The certificate text is written to this fixed path because the addcert command below
		// reads it from there.
		String tmpfile = "/etc/ssld/servercert-web.pem";
	
		addInputParametersToOutput();

		String cert;

		try
		{
			cert = getNonBlankParameter("certificate");
		}
		catch(RequiredParameterException re)
		{
         	outpairs.remove("message");
			error("The certificate cannot be blank");
			return;
		}

		try
		{
			BufferedWriter out =
					new BufferedWriter(new FileWriter(tmpfile));
			out.write(cert, 0, cert.length());
			out.close();
		}
		catch(IOException ioe)
		{
         	outpairs.remove("message");
			error("Error saving certificate to " + tmpfile);
			(new File(tmpfile)).delete();
			return;
		}

		String cmd = "secureadmin addcert -q ssl " + tmpfile;
		String result = ONTAP.systemGrab(cmd);

		(new File(tmpfile)).delete();

		if (result == null || result.equals(""))
			success();
		else
		{
         	outpairs.remove("message");
			error(result);
		}
	}

	public void sslrestartAction()
	{
		if (!isSecureAdminInstalled())
		{
         	outpairs.remove("message");
			error("SecureAdmin not installed");
			return;										
		}
	
		addInputParametersToOutput();

		try
		{
			// Off must come before on so the option actually changes state. If either set throws,
			// the error is reported with code "4".
			Registry.set("options.ssl.enable", "off");
			Registry.set("options.ssl.enable", "on");
			success();
		}
		catch(IOException ioe)
		{
			error("4", ioe.getMessage());
		}
	}
}
