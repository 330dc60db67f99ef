package netapp.servlets.admin.obj;

import netapp.servlets.util.ApiObject;
import netapp.servlets.util.RequiredParameterException;
import netapp.util.ONTAP;

/*------------------------------------------------------------------------
Class: password
Description:
	Web API Handlers for Password management
------------------------------------------------------------------------*/
public class password extends ApiObject
	{
	//Onscreen input parameters
	private static final String USER_NAME="userName";
	private static final String OLD_PASSWORD="oldPassword";
	private static final String PASSWORD1="password1";
	private static final String PASSWORD2="password2";

	/*-----------------------------------------
	String quotize(String in) 
	Description: 
		Attempts to quotize the input string so it can be
		used as an unquoted shell parameter to change the password
	Returns: String
	Exceptions: NONE
	-----------------------------------------*/
	String quotize(String in) 
		{
		// An empty or null value becomes a pair of double quotes, so it still fills its place in
		// the passwd argument list.
		if (in == null || in.length() == 0)
			 return "\"\"";
		String out = "";
		for (int i = 0; i < in.length(); i++)
			{
			// Letters and digits pass through. Every other character is wrapped in single quotes,
			// and a single quote in double quotes. For example, a b'c becomes a' 'b"'"c.
			char c = in.charAt(i);
			if (Character.isLetterOrDigit(c))
				out += c;
			else if (c == '\'')
				out += "\"'\"";
			else
				out += "'" + c + "'";
			}
		return out;
		}

	/*-----------------------------------------
	private static boolean hasControlChar(String in)
	Description: 
		Reports whether the string contains a control character
		(other than tab) that cannot be passed on a command line
	Returns: boolean
	Exceptions: NONE
	-----------------------------------------*/
	private static boolean hasControlChar(String in)
		{
		if (in == null) return false;
		for (int i = 0; i < in.length(); i++)
			{
			char c = in.charAt(i);
			// Tab is allowed. Any other ISO control character, such as a newline, fails the check.
			if (c != '\t' && Character.isISOControl(c))
				return true;
			}
		return false;
		}

	/*-----------------------------------------
	String changePassword(String username, String oldPassword, String newPassword)
	Description: Attempts to change the password of the specified username
	Returns: String
	Exceptions: NONE
	-----------------------------------------*/
	String changePassword(String username, String oldPassword, String newPassword)
		{
		// The raw values are checked before quoting, so no control character ever reaches the
		// command line.
		if (hasControlChar(username) || hasControlChar(oldPassword)
				|| hasControlChar(newPassword))
			return "User names and passwords may not contain control characters.";

		//quotize parameter values

		username = quotize(username);
		oldPassword = quotize(oldPassword);
		newPassword = quotize(newPassword);

		// The command raises the privilege level, then runs passwd with the old password, the new
		// password and the user name, in that order.
		String cmd = "priv set -q advanced";
		cmd += ";";
		cmd += "passwd ";
		cmd += oldPassword;
		cmd += " ";
		cmd += newPassword;
		cmd += " ";
		cmd += username;

		// Any output from the command is returned as error text. The caller treats null or empty
		// output as success.
		return(ONTAP.systemGrab(cmd));
		}

	/*-----------------------------------------
	public void changeAction()
	Description: Web API Calls this method
	Returns: void
	Exceptions: NONE
	-----------------------------------------*/
	public void changeAction()
		{
		String userName;
		String password1;
		String password2;
		String oldPassword;

		addDebugOutput();
		addInputParametersToOutput();

		//collect input parameters
		try {
			// Only the user name must be non-blank. Empty passwords are accepted and passed as an
			// empty quoted argument.
			userName = 	getNonBlankParameter(  USER_NAME);
			password1 =	getRequiredParameter(PASSWORD1);
			password2 =	getRequiredParameter(PASSWORD2);
			oldPassword = getRequiredParameter(OLD_PASSWORD);
		}
		catch(RequiredParameterException re)
			{
			error("Missing a parameter: "+re.getMessage());
            return;
			}
	
		//first check the two passwords entered
		if (!password1.equals(password2)) {
			error("The passwords you specified do not match");
			return;
		}

		//perform the change
		String errorMsg=changePassword(userName, oldPassword, password1);
		if(errorMsg!=null && errorMsg.length()!=0)
			{
			error("Password change failed.<br>"+errorMsg);
			return;
			}

		//return the success message
      success("Password changed.");
		}
	}
