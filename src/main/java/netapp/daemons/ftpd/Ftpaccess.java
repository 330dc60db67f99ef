/*
 * Reads /etc/ftpaccess once, when the object is built, and applies its settings to public fields.
 * Each line's first token is looked up without regard to case in accesstab, and the line is then
 * passed to parse. Only "timeout default N" changes anything, by setting default_timeout. Any
 * other known keyword, an unknown keyword or bad arguments raises ParseException, which is logged
 * with the line number before scanning goes on. If the file is missing or unreadable, the defaults
 * stay.
 */
package netapp.daemons.ftpd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.StringTokenizer;

import netapp.util.ONTAP;

class Ftpaccess
{
    static final int AUTOGROUP = 0;
    static final int CLASS = 1;
    static final int DENY = 2;
    static final int GUESTGROUP = 3;
    static final int LIMIT = 4;
    static final int LOGINFAILS = 5;
    static final int PRIVATE = 6;
    static final int BANNER = 7;
    static final int EMAIL = 8;
    static final int MESSAGE = 9;
    static final int README = 10;
    static final int LOG = 11;
    static final int ALIAS = 12;
    static final int CDPATH = 13;
    static final int COMPRESS = 14;
    static final int TAR = 15;
    static final int SHUTDOWN = 16;
    static final int CHMOD = 17;
    static final int DELETE = 18;
    static final int OVERWRITE = 19;
    static final int RENAME = 20;
    static final int UMASK = 21;
    static final int PASSWDCHECK = 22;
    static final int PATHFILTER = 23;
    static final int UPLOAD = 24;
    static final int TIMEOUT = 25;

    static final AccessTab[] accesstab  = {
	new AccessTab("autogroup", AUTOGROUP, false),
	new AccessTab("class", CLASS, false),
	new AccessTab("deny", DENY, false),
	new AccessTab("guestgroup", GUESTGROUP, false),
	new AccessTab("limit", LIMIT, false),
	new AccessTab("loginfails", LOGINFAILS, false),
	new AccessTab("private", PRIVATE, false),
	new AccessTab("banner", BANNER, false),
	new AccessTab("email", EMAIL, false),
	new AccessTab("message", MESSAGE, false),
	new AccessTab("readme", README, false),
	new AccessTab("log", LOG, true),
	new AccessTab("alias", ALIAS, false),
	new AccessTab("cdpath", CDPATH, false),
	new AccessTab("compress", COMPRESS, false),
	new AccessTab("tar", TAR, false),
	new AccessTab("shutdown", SHUTDOWN, false),
	new AccessTab("chmod", CHMOD, false),
	new AccessTab("delete", DELETE, false),
	new AccessTab("overwrite", OVERWRITE, false),
	new AccessTab("rename", RENAME, false),
	new AccessTab("umask", UMASK, false),
	new AccessTab("passwd-check", PASSWDCHECK, false),
	new AccessTab("path-filter", PATHFILTER, false),
	new AccessTab("upload", UPLOAD, false),
	new AccessTab("timeout", TIMEOUT, true),
    };

    public boolean log_anon_commands = true;
    public boolean log_real_commands = true;
    public boolean log_outgoing_xfers = true;
    public boolean log_incoming_xfers = true;
    public boolean log_real_xfers = true;
    public boolean log_anon_xfers = true;

    /**
     * Used unless the file sets it. When several "timeout default" lines appear, the last valid
     * one wins.
     */
    public int default_timeout = 900;

    /**
     * Returns the first entry whose name matches, searching in array order. An unknown keyword
     * throws, and scan logs it.
     */
    private AccessTab lookup (String command) throws ParseException {
	for (int i=0; i < accesstab.length; i++)
	    if (command.equalsIgnoreCase(accesstab[i].name))
		return accesstab[i];

	throw new ParseException(command + ": unknown command", 0);
    }

    /**
     * A missing file gives silent defaults. An IOException partway through stops reading but keeps
     * the values already applied.
     */
    private void scan (String file) {
	try {
	    FileInputStream fis = new FileInputStream(file);
	    BufferedReader dis = new BufferedReader(new InputStreamReader(fis));
	    String line;
	    int lineno = 0;

	    while ( (line = dis.readLine ()) != null) {
		StringTokenizer st = new StringTokenizer(line);
		int nargs;
		String command;
		AccessTab tab;

		lineno++;
		// nargs includes the keyword itself, so parse is given nargs-1 arguments.
		if ((nargs = st.countTokens()) == 0)
		    continue;

		command = st.nextToken();
		// Only a first token that starts with '#' marks a comment. A '#' later on the line is not
		// treated as one.
		if (command.charAt(0) == '#')
		    continue;

		try {
		    tab = lookup(command);
		    parse(tab, nargs-1, st);

		} catch (ParseException e) {
		    ONTAP.syslog(ONTAP.LOG_ERR,
				 "ftpaccess:" + lineno + ": "
				 + e.getMessage());
		}
	    }

	} catch (FileNotFoundException e) {
	    ;
	} catch (IOException e) {
	    ;
	}
    }

    /**
     * Example: "timeout default 600" has two arguments, so default_timeout becomes 600. "timeout
     * max 60" passes the count check but is rejected with the usage message.
     */
    private void parse_timeout(AccessTab tab, int nargs, StringTokenizer st)
	    throws ParseException 
    {
	String what = "usage: timeout max <number> | timeout default <number>";
	int timeout = 0;

	syntax(nargs==2, what);

	String which = st.nextToken();

	if (which.equalsIgnoreCase("default")) {
	    try {
		timeout = Integer.parseInt(st.nextToken(), 10);
	    } catch (NumberFormatException e) {
		// syntax(false, ...) always throws, so the assignment below never runs with the leftover
		// 0.
		syntax(false, "bad number for timeout option");
	    }
	    default_timeout = timeout;
	} else {
	    syntax(false, what);
	}
    }

    private void parse (AccessTab tab, int nargs, StringTokenizer st)
	    throws ParseException

    {
	// TIMEOUT is the only keyword handled. Every other table entry falls to the "not implemented"
	// error.
	switch (tab.token) {
	    case TIMEOUT:
		parse_timeout(tab, nargs, st);
		break;
	    default:
		syntax(false, tab.name + ": command not implemented");
	}
    }


    private void syntax(boolean ok, String mesg) throws ParseException {
	if (ok)
	    return;
	throw new ParseException(mesg, 0);
    }


    Ftpaccess() {
	scan("/etc/ftpaccess");
    }

}
