package netapp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Native library access to system(), syslog, et al.
*/
public final class ONTAP {

    // Used to bind to localhost sockets for remote command execution
    public static final String localHost = "127.0.0.1";

    /**
     * Ten low bits set (0x03FF = 1023). The NAA_ codes after it are plain result values, not bits,
     * so compare them with ==.
     */
    public static final int NAA_ADMIN_PERMISSION = 0x03FF;
    public static final int NAA_SUCCESS =                   0;
    public static final int NAA_USER_NOT_AUTHENTICATED =    1;
    public static final int NAA_NO_PERMISSION =             2;  //  account does not have needed permissions
    public static final int NAA_USER_EXISTS =               3;  //  user to add already exists
    public static final int NAA_INVALID_USERNAME =          4;  //  username has one or more invalid characters
    public static final int NAA_INVALID_PASSWD =            5;  //  password has one or more invalid characters
    public static final int NAA_INVALID_USERINFO =          6;  //  username and password are the same, or password == ""
    public static final int NAA_REGISTRY_OP_FAILED =        7;  //  failure in a registry setup or delete
    public static final int NAA_ROOT_DELETE_NOT_ALLOWED =   8;  //  root account is not allowed to be deleted
    public static final int NAA_USER_DOES_NOT_EXIST =       9;  //  user does not exist
    public static final int NAA_INVALID_REG_ENTRY =         10; //  invalid registry
    
    
    //
    //    APPL_ codes below: the kind of appliance, see getAppliance().
    //
    public static final int APPL_UNKNOWN  = 0;  /*  unknown appliance  */
    public static final int APPL_FILER    = 1;  /*  filer appliance  */
    public static final int APPL_NETCACHE = 2;  /*  NetCache appliance  */

        //
        //    access codes
        //
    public static final int ACCESSTYPE_UNKNOWN      = 0;
    public static final int ACCESSTYPE_TELNET       = 1;
    public static final int ACCESSTYPE_RSH          = 2;
    public static final int ACCESSTYPE_HTTP         = 3;
    public static final int ACCESSTYPE_SNMP         = 4;
    public static final int ACCESSTYPE_SSL          = 5;
    public static final int ACCESSTYPE_SSH          = 6;

    //
    //    bitwise privilege codes
    //
    public static final int SH_PRIV_NONE            = 0x0001;
    /**
     * Each privilege is a single bit, so levels can be ORed into a mask. NONE is 0x0001 rather
     * than 0.
     */
    public static final int SH_PRIV_ADMIN           = 0x0002;
    public static final int SH_PRIV_ADVANCED        = 0x0004;
    public static final int SH_PRIV_SERVICE         = 0x0008;
    public static final int SH_PRIV_DIAG            = 0x0010;
    public static final int SH_PRIV_TEST            = 0x0020;
    public static final int SH_PRIV_UNUSED          = 0x0040;

    public static final String SH_PRIV_NONE_STRING     = "none";
    public static final String SH_PRIV_ADMIN_STRING    = "admin";
    public static final String SH_PRIV_ADVANCED_STRING = "advanced";
    public static final String SH_PRIV_SERVICE_STRING  = "service";
    public static final String SH_PRIV_DIAG_STRING     = "diag";
    public static final String SH_PRIV_TEST_STRING     = "test";
    public static final String SH_PRIV_UNUSED_STRING   = "unused";



    /**
     * SECRET is an alias of ADVANCED (0x0004), so getPrivString(SH_PRIV_SECRET) returns
     * "advanced".
     */
    public static final int SH_PRIV_SECRET          = SH_PRIV_ADVANCED;

    /** @see java.lang.SecurityManager#checkExec(String) */
    public static void system(String cmd) 
	throws IllegalArgumentException
    {
	// If the security manager denies the command, checkExec throws SecurityException and nothing
	// is executed.
	SecurityManager sm = System.getSecurityManager();
	if (sm!=null) {
	    sm.checkExec(cmd);
	}
	// The array has two slots and the second stays null, so cmd_exec receives the whole command
	// line in args[0].
	String[] args = new String[2];
	args[0] = cmd;
	cmd_exec(args, null, null, null);
    };
    
    /** @see java.lang.SecurityManager#checkExec(String) */
    public static void system(String[] args) 
	throws IllegalArgumentException
    {
	SecurityManager sm = System.getSecurityManager();
	if (sm!=null) {
	    // Only args[0] is checked. An empty array throws ArrayIndexOutOfBoundsException before
	    // anything runs.
	    sm.checkExec(args[0]);
	}
	cmd_exec(args, null, null, null);
    };
    
    /**
     * Syslog severities run from 0 (most severe) to 7 (least).
     */
    public static final int LOG_EMERG =    0;
    public static final int LOG_ALERT     =  1;
    public static final int LOG_CRIT      =  2;
    public static final int LOG_ERR       =  3;
    public static final int LOG_WARNING   =  4;
    public static final int LOG_NOTICE    =  5;
    public static final int LOG_INFO      =  6;
    public static final int LOG_DEBUG     =  7;

    public static native String getHostid();
    

    public static native boolean cmpRootPw(String pw); /*  return: t/f */

    public static native int naaAuthAppUser(String app, 
			    String user,
			    int bitperms);


    public static boolean checkNetworkAccess(java.net.Socket s, 
					int accesstype) {
	return checkNetworkAccess0(s, accesstype);
    }


    /** Native call to compare the bytestreams. */
    public static native boolean cmpMd5Digest(byte[] mine, byte[] theirs);

    /** Native call to OS. */
    public static native boolean checkNetworkAccess0(java.net.Socket s, 
						   int accesstype);

    private static native void setCurrentTimeMillis0( long timeMillis );
    private static native void adjustTimeMillis0( long timeMillis );

    /** Native call to OS */
    private static native void cmd_exec(String[] cmdarray,
					InputStream stdin,  
					OutputStream stdout, 
					OutputStream stderr);
    /** 
      Utility to map between bitwise representation of privs and strings
    */
    public final static String getPrivString(int priv) {
	// Only exact single-bit values match. A combined mask such as ADMIN|ADVANCED (0x0006) falls
	// through to null.
	switch (priv) {
	case SH_PRIV_NONE: return SH_PRIV_NONE_STRING;
	case SH_PRIV_ADMIN: return SH_PRIV_ADMIN_STRING;
	case SH_PRIV_ADVANCED: return SH_PRIV_ADVANCED_STRING;
	case SH_PRIV_SERVICE: return SH_PRIV_SERVICE_STRING;
	case SH_PRIV_DIAG: return SH_PRIV_DIAG_STRING;
	case SH_PRIV_UNUSED: return SH_PRIV_UNUSED_STRING;
	}
	// A null result makes systemGrab run the command without a "priv set" prefix.
	return null;
    }

    /**
    *	Execute command with privilege-scheme
     */
    private static native void cmd_exec_priv(String[] cmdarray,
					InputStream stdin,  
					OutputStream stdout, 
					OutputStream stderr,
					int priv);

    /** Native call to OS */
    private static native void syslog_(String msg, int sev, String message);

    /** @see #system(String)
	@return String  Executes <code>cmd</code> with admin privilege,
		returns java.lang.String with stdout/stderr */
    public static String systemGrab(String cmd) throws IllegalArgumentException
    {
	return systemGrab(cmd, SH_PRIV_ADMIN); 
    }

    /** @see #system(String)
	@return String  Executes <code>cmd</code> with permissions <code>priv</code>
		through the local remote shell, returns java.lang.String with stdout/stderr.
	Permission values are the same as the ONTAP shell.
	 */
    public static String systemGrab( String cmd, 
			    int priv) throws IllegalArgumentException {

	String result = null;
	final String remoteHost = ONTAP.localHost;
	final int port = Rcmd.RSH_PORT; /* shell port */
	byte ichar[] = new byte[1];

	//
	//    build the new command if priv not default
	//

	String str = cmd;
	result = new String("");
	String privString = getPrivString(priv);
	if (privString!= null) {
	    // For example, priv ADVANCED and cmd "df" become "priv set -q advanced ; df".
	    str = "priv set -q " + privString + " ; " + str;
	}

	//    create a socket connection to ourself.
	//
	Rcmd RC = new Rcmd();
	try {
	    try {
		RC.connect(remoteHost, port, null, null, str);
	    }
	    catch (IOException e){
		// A connect failure is returned as text, not thrown, so callers get it in place of command
		// output.
		return new String("remote command: "+str+" failed with exception: "+e.toString());
	    }

	    //
	    //    read until EOF.  We don't know how much will be available
	    //    in advance.
	    //
	    String out = new String("");
	    String error = new String("");
	    try {
		// This loop ends only when readStdout throws IOException, which is treated as end of
		// stream. Stdout is drained completely before stderr is read.
		for(;;) {
		    byte[] outBytes = RC.readStdout();
		    // new String(byte[]) decodes with the platform default charset.
		    out += new String(outBytes);
		}
	    }
	    catch (IOException e) {
	    }
	    try {
		for(;;) {
		    byte[] outBytes = RC.readStderr();
		    error += new String(outBytes);
		}
	    }
	    catch (IOException e) {
	    }
	    // Stderr comes before stdout, and each non-empty part is made to end in a newline. For
	    // example, error "x" and out "y" give "x\ny\n". If both are empty the result is "".
	    if (error.length() > 0) {
		result += error;
		if (!error.endsWith("\n")) {
		    result += "\n";
		}
	    }
	    if (out.length() > 0) {
		result += out;
		if (!out.endsWith("\n")) {
		    result += "\n";
		}
	    }
	} finally {
	    if (RC.isConnected()) {
		// If the connection is still open, byte 3 (^C) is sent to the remote command before
		// disconnecting. Write and disconnect errors are ignored.
		ichar[0] = 3; /*  ^C */
		try {
		    RC.writeStdin(ichar);
		    RC.disconnect();
		}
		catch (IOException ignore_e) {
		}
	    }
	}
	return result;
    }

    /** @see #system(String)
	@return String  Converts an array of Strings to a single space-separated
		string and executes as command <code>cmd</code> 
		with permissions <code>priv</code>, as with ONTAP shell */
    public static String systemGrab( String[] args, 
			    int priv) throws IllegalArgumentException {
	// Arguments are joined with a trailing space. For example, {"ls", "a b", ""} becomes ls "a b"
	// "" .
	String cmd = new String("");
	for (int i=0; i<args.length; i++) {
	    if (args[i] != null) {
		for (int j=0; j<args[i].length(); j++) {
		    char c = args[i].charAt(j);
		    // Quoting wraps the argument in double quotes with no escaping, so '"', CR and LF are
		    // rejected. The exception is thrown before anything is executed.
		    if (c == '"' || c == '\n' || c == '\r') {
			throw new IllegalArgumentException("argument " + i + " contains a character that cannot be quoted");
		    }
		}
	    }
	    // Non-empty argument without separators is added as is
	    if (args[i] != null && args[i].length()!=0 && !needsQuoting(args[i])) {
		cmd += args[i] + " ";
	    }
	    // Otherwise the argument is quoted
	    else {
		cmd+="\"" + args[i] + "\" ";
	    }
	}
	return systemGrab(cmd, priv);
    }

    private static boolean needsQuoting(String arg) {
	for (int i=0; i<arg.length(); i++) {
	    char c = arg.charAt(i);
	    // ';' separates commands, as in the "priv set" prefix, so any argument containing it or
	    // whitespace is quoted.
	    if (Character.isWhitespace(c) || c == ';') {
		return true;
	    }
	}
	return false;
    }

    /** @see #system(String)
	
	Integrates privileged execution, otherwise identical to standard
	commands
     */

    public static void system(String[] args,
			    InputStream input,
			    OutputStream output,
			    OutputStream error,
			    int priv) throws IllegalArgumentException
    {
	SecurityManager sm = System.getSecurityManager();
	if (sm!=null) {
	    sm.checkExec(args[0]);
	}
	cmd_exec_priv(args, input, output, error, priv);
    }

    /** 
	Sets system clock.  Can result in time going forward or backwards.
	@exception SecurityException The appropriate security privilege was found wanting.
    */
    public static void setCurrentTimeMillis( long timeMillis ) {
	SecurityManager s = System.getSecurityManager();
	if ( s != null ) {
	    // The "time" target guards absolute clock sets. adjustTimeMillis uses a separate "skew"
	    // target.
	    s.checkSecurityAccess("time");
	}
	setCurrentTimeMillis0( timeMillis );
    }
    
    /**
	Adjusts time by a delta.
	@exception SecurityException The appropriate security privilege was found wanting. 
    */
    public static void adjustTimeMillis( long timeMillis ) {
	SecurityManager s = System.getSecurityManager();
	if ( s != null ) {
	    s.checkSecurityAccess("skew");
	}	
	adjustTimeMillis0( timeMillis );
    }

    public static final void syslog(int sev, String msg) {
	String threadname = Thread.currentThread().getName();
	// The thread name is passed as syslog_'s msg parameter and the caller's text as its message
	// parameter.
	syslog_(threadname, sev, msg);
    }

    /** Returns appliance state from the set above */
    public static int getAppliance() {
	String oid;
	int id = ONTAP.APPL_UNKNOWN;
	//
	//    pull from snmp.1.3.6.1.2.1.1.2.0
	//

	try {
	    oid = Registry.get("snmp.1.3.6.1.2.1.1.2.0");
	} catch (IOException e) {
	    // If the registry read fails, the result is APPL_UNKNOWN. Any OID other than the three
	    // compared below also stays APPL_UNKNOWN.
	    return id;
	}

	//
	//    check for ".1.3.6.1.4.1.789.2.?"
	//    Which ? tells us appliance.
	//

	if (oid.equals(".1.3.6.1.4.1.789.2.1") || oid.equals( ".1.3.6.1.4.1.789.2.3" )) { 
	    id = ONTAP.APPL_FILER;
	}
	else if (oid.equals(".1.3.6.1.4.1.789.2.2")) {
	    id = ONTAP.APPL_NETCACHE;
	}

	//
	//    return value
	//

	return id;
    }

    public static String getVersionNumber() {
	String version = "";
	int start = 0;
	int stop = 0;
	version = ONTAP.systemGrab("version");

	// Parses the "version" output. The number is the text between " Release " and the first ": ",
	// trimmed. For example, "X Release 7.3.1: Thu" gives "7.3.1".
	start = version.indexOf(TOK_HEAD);
	/*  look for the version number.  */
	if (start == -1) {
	    return null;
	}

	/*  consume the tokens themselves  */
	start += LEN_HEAD;
	// stop is the first ": " anywhere in the output, so it must lie after the release token or the
	// result is null.
	if ((stop = version.indexOf(TOK_TAIL)) == -1 || start >= stop) {
	    return null;
	}

	/*  return value  */
	return version.substring(start, stop).trim();
    }
    
    /**
     * The spaces on both sides require "Release" to stand as a separate word.
     */
    private static final String TOK_HEAD = " Release ";
    private static final String TOK_TAIL = ": ";

    private static final int LEN_HEAD      =  TOK_HEAD.length();
    private static final int LEN_TAIL      =  TOK_TAIL.length();


    public static native boolean isSimulator();
    public static native boolean isCf();
    public static native boolean isCfMaster();
    public static native boolean isCfLocalHost();
    public static native String getLocalHostName();


    /**
	Returns true if in-memory integer format is big-endian.
    */
    public static boolean isNativeBigEndian() {
	String arch = System.getProperty("os.arch");
	// These os.arch names are little-endian and sparc is big-endian. Any other name prints a
	// notice to stdout and is treated as little-endian.
	if (arch.equals("alpha") || arch.equals("i386") || arch.equals("amd64") || arch.equals("aarch64")) {
	    return false;
	}
	if (arch.equals("sparc")) {
	    return true;
	}
	System.out.println("Unexpected os.arch property ("+arch+"), isNativeBigEndian is assuming false");
	return false;
    }
    public static native String getSnmpValue(String oid);

    public static native void killConsoleSetup();

    public static native void sendConsoleString(String str);

    // private constructor
    private ONTAP() {
    }
}
