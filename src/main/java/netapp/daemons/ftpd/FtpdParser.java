package netapp.daemons.ftpd;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

 /**
  * This class provides a simple way of processing an FTP command string
  * and all commands are processed on a command string by command string
  * basis... lines without valid FTP commands are simply ignored.
  * 
  * This provides a separation of function to make the parsing of the stream
  * of data readable.
  */
abstract class FtpdParser extends Thread
{
    /**
     * Argument-form codes, used as the third column of the cmdtab entries below.
     */
    static final int
	CMD = 0, ARGS = 1, STR1 = 2, STR2 = 3, OSTR = 4, ZSTR1 = 5,
	ZSTR2 = 6, SITECMD = 7, NSTR = 8;
    
    /**
     * Command tokens: the switch labels in parse1 and the values kept in last_cmd. Aliases such as
     * XCWD, XPWD and trABOR share the token of the command they stand for, so each token only
     * needs to stay distinct.
     */
    static final int
	// USER
	USER = 0, PASS = 1, ACCT = 2, SMNT = 3, REIN = 4, QUIT = 5,
	 
	// Transfer parameters
	PORT = 6, PASV = 7, TYPE = 8, STRU = 9, MODE = 10, 
	 
	// FTP Service
	RETR = 11, STOR = 12, APPE = 13, MLFL = 14, MAIL = 15, MSND = 16,
	MSOM = 17, MSAM = 18, MRSQ = 19, MRCP = 20, ALLO = 21, REST = 22,
	RNFR = 23, RNTO = 24, ABOR = 25, DELE = 26, CWD  = 27, LIST = 28,
	NLST = 29, SITE = 30, SYST = 31, STAT = 32, HELP = 33, NOOP = 34,
	MKD  = 35, RMD  = 36, PWD  = 37, CDUP = 38, STOU = 39, SIZE = 40,
	MDTM = 41;
    
    
    /* List of commands supported.
       
       When using these structures, sometimes the variables name is referr'd
       to as the command, sometimes as the token. For example.. in the command
       table:
         {"SITE", SITE, SITECMD, false, "site-cmd [ <sp> arguments ]"}
	  
       "SITE" is the command, and SITE is the token.
       */
      
    static final CmdTab cmdtab[] = {
         new CmdTab("USER", USER, STR1,  true,   "<sp> username"),
         new CmdTab("PASS", PASS, ZSTR1, true,   "<sp> password"),
         new CmdTab("ACCT", ACCT, STR1,  false,  "(specify account)"),
         new CmdTab("SMNT", SMNT, ARGS,  false,  "(structure mount)"),
         new CmdTab("REIN", REIN, ARGS,  false,  "(reinitialize server state)"),
         new CmdTab("QUIT", QUIT, ARGS,  true,   "(terminate service)"),
         new CmdTab("PORT", PORT, ARGS,  true,   "<sp> b0, b1, b2, b3, b4"),
         new CmdTab("PASV", PASV, ARGS,  true,   "(set server in passive mode)"),
         new CmdTab("TYPE", TYPE, ARGS,  true,   "<sp> [ A | E | I | L ]"),
         new CmdTab("STRU", STRU, ARGS,  true,   "(specify file structure)"),
         new CmdTab("MODE", MODE, ARGS,  true,   "(specify transfer mode)"),
         new CmdTab("RETR", RETR, STR1,  true,   "<sp> file-name"),
         new CmdTab("STOR", STOR, STR1,  true,   "<sp> file-name"),
         new CmdTab("APPE", APPE, STR1,  true,   "<sp> file-name"),
         new CmdTab("MLFL", MLFL, OSTR,  false,  "(mail file)"),
         new CmdTab("MAIL", MAIL, OSTR,  false,  "(mail to user)"),
         new CmdTab("MSND", MSND, OSTR,  false,  "(mail send to terminal)"),
         new CmdTab("MSOM", MSOM, OSTR,  false,  "(mail send to terminal or mailbox)"),
         new CmdTab("MSAM", MSAM, OSTR,  false,  "(mail send to terminal and mailbox)"),
         new CmdTab("MRSQ", MRSQ, OSTR,  false,  "(mail recipient scheme question)"),
         new CmdTab("MRCP", MRCP, STR1,  false,  "(mail recipient)"),
         new CmdTab("ALLO", ALLO, ARGS,  true,   "allocate storage (vacuously)"),
         new CmdTab("REST", REST, ARGS,  true,   "(restart command)"),
         new CmdTab("RNFR", RNFR, STR1,  true,   "<sp> file-name"),
         new CmdTab("RNTO", RNTO, STR1,  true,   "<sp> file-name"),
         new CmdTab("ABOR", ABOR, ARGS,  true,   "(abort operation)"),
         new CmdTab("trABOR",ABOR,ARGS,  true,   "(abort operation)"),
         new CmdTab("DELE", DELE,STR1,	 true,   "<sp> file-name"),
         new CmdTab("CWD",  CWD, OSTR,	 true,   "[ <sp> directory-name ]"),
         new CmdTab("XCWD", CWD, OSTR,	 true,   "[ <sp> directory-name ]"),
         new CmdTab("LIST", LIST,OSTR,	 true,   "[ <sp> path-name ]"),
         new CmdTab("NLST", NLST,OSTR,	 true,   "[ <sp> path-name ]"),
         new CmdTab("SITE", SITE,SITECMD,false,  "site-cmd [ <sp> arguments ]"),
         new CmdTab("SYST", SYST,ARGS,	 true,   "(get type of operating system)"),
         new CmdTab("STAT", STAT,OSTR,	 true,   "[ <sp> path-name ]"),
         new CmdTab("HELP", HELP,OSTR,	 true,   "[ <sp> <string> ]"),
         new CmdTab("NOOP", NOOP,ARGS,	 true,   ""),
         new CmdTab("MKD",  MKD, STR1,	 true,   "<sp> path-name"),
         new CmdTab("XMKD", MKD, STR1,	 true,   "<sp> path-name"),
         new CmdTab("RMD",  RMD, STR1,	 true,   "<sp> path-name"),
         new CmdTab("XRMD", RMD, STR1,	 true,   "<sp> path-name"),
         new CmdTab("PWD",  PWD, ARGS,	 true,   "(return current directory)"),
         new CmdTab("XPWD", PWD, ARGS,	 true,   "(return current directory)"),
         new CmdTab("CDUP", CDUP,ARGS,	 true,   "(change to parent directory)"),
         new CmdTab("XCUP", CDUP,ARGS,	 true,   "(change to parent directory)"),
         new CmdTab("STOU", STOU,STR1,	 true,   "<sp> file-name"),
         new CmdTab("SIZE", SIZE,OSTR,	 true,   "<sp> path-name"),
         new CmdTab("MDTM", MDTM,OSTR,	 true,   "<sp> path-name")
																		      };
    
    // Globals
    /** The complete command line currently being processed. */
    public String params;
    /**
     * Token of the last command that parse1 finished without a ParseException; a rejected or
     * nacked line leaves it unchanged. REST and RNTO read it, and its starting value 0 equals
     * USER.
     */
    private int last_cmd;
    public boolean use_PORT_addr;
    public String PORT_addr;
    public int PORT_port;
    public char cmd_type;
    public char cmd_form;
    public long restart_point;
    public int timeout;
    public PrintWriter out;
    public Logger cmdlogwriter;
    public int pid;
    public Ftpaccess config;
    public String guest;
    /**
     * All subclasses must provide this.  This is here to test whether or not
     * the user has been validated yet, in which case there's miles of
     * functionality that the user shouldn't try using at this point.
     * 
     * If they're not validated, the subclass should signal the client and
     * throw a ParseException to stop processing the command.
     */
    abstract void check_login() throws ParseException;
    
    /**
     * All subclasses must provide this; used when processing commands to
     * screen against for syntax errors.
     * 
     * @param ok The result of a syntax test; if false, then signal an
     * error.
     */
    abstract void syntax( boolean ok ) throws ParseException;
    
    /**
     * All subclasses must provide this; used when processing commands to
     * signal unsupported commands.
     * 
     * @param command the unimplemented command
     */
    abstract void nack( String command );
    
    /**
     * All subclasses must provide this; constructs a one line reply back
     * to the requesting client.
     * 
     * @param code the reply code to return.
     * @param msg the string to send to the client.
     */
    abstract void reply(int code, String msg);
    
    /**
     * All subclasses must provide this; constructs a multiline reply back
     * to the requesting client.
     * 
     * @param code the reply code to return.
     * @param msg the string to send to the client.
     */
    abstract void lreply(int code, String msg);
    
    /** All subclasses must provide this */
    abstract void logout(int code);
    
    /** These are the methods that all subclasses must support... */
    abstract void user(String user);
    abstract void pass(String passwd);
    abstract void passive();
    abstract void retrieve( String filename );
    abstract void store(String path, boolean appenddir, boolean allow_new );
    abstract void renamefrom(String fromname);
    abstract void renameto(String toname);
    abstract void delete( String filename );
    abstract void chdir(String path);
    abstract void list(String path);
    abstract void nlst(String path);
    abstract void statcmd();
    abstract void statfile(String filename);
    abstract void makedir(String path);
    abstract void removedir(String path);
    abstract void pwd();
    abstract void sizecmd(String filename);
    abstract void modtimecmd(String filename);
    
    /**
     * Parses an unsigned decimal string and raises a syntax error on any non-digit, so signs and
     * spaces are rejected; "350" gives 350 and an empty string gives 0.
     */
    long getnum(String str) throws ParseException {
	long ret = 0;
	for(int i = 0; i < str.length(); i++) {
	    char c = str.charAt(i);
	    syntax(c >= '0' && c <= '9');
	    ret = ret*10 + c - (long)'0';
	}
	return ret;
    }
    /**
     * Case-insensitive scan in table order; the first matching name wins. Alias rows come back as
     * their own row carrying the shared token. Unknown names give null.
     */
    public CmdTab lookup(String str) {
	for(int i = 0; i < cmdtab.length; i++) {
	    if(str.equalsIgnoreCase(cmdtab[i].name))
			return cmdtab[i];
	}
	return null;
    }
    
    /**
     * The external public function, this hides any ParseException errors
     * from the caller, and simply provides a simpler access, since all of
     * the commands are really not related to their calling method anyway.
     * 
     * Look at the local private parse1 function for the static layout of
     * how the scheme works.
     * 
     * @param command The complete FTP command and arguments to process.
     */
    public void parse( String command ) {
        // Any reply for a rejected line is expected to have gone out from syntax, check_login or
        // the handler before the throw, so the exception is dropped here.
        try {
            parse1( command );
        } catch( ParseException x ) {
        }
    }
    
    /**
     * returns a single string which is everything after the first 
     * space character.
     */
    private String getSingleArg( String params ) {
        // Keeps embedded spaces, so "RETR my file.txt" yields "my file.txt"; path arguments use
        // this because StringTokenizer would split them.
        return params.substring(params.indexOf(' ') + 1);
    }
    
    /**
     * All commands arrive here, and if they fail to parse, then they
     * simply throw a ParseException back, so the lack of the rightful
     * number of tokens, not signalled by anything will also get
     * caught.
     * 
     * @param params The complete FTP command and arguments to process.
     */
    private void parse1( String params ) throws ParseException {
	CmdTab tab = null;

	// A null line is treated as empty, which then fails the command check below because there is
	// no first token.
	if (params == null) {
	    params = "";
	}
	
	this.params = params;
	
	// Create a tokenizer of the command parameters, and decrement ntokens
	// since the first references just the command.
	StringTokenizer s = new StringTokenizer(params);
	// Counts whitespace-separated words, including the command itself.
	int ntokens = s.countTokens();
	
	if(ntokens > 0) {
	    // If nothing matched, tab stays null and syntax must throw next, because the implemented
	    // check after it dereferences tab.
	    tab = lookup(s.nextToken());  // consume first token, the command.
	}
	
	// Lock down the FTP protocol.
	syntax(tab != null);
	
	// Only allow valid commands
	if(!tab.implemented) {
	    // Returning here skips the restart-point reset and the last_cmd update, so a preceding
	    // REST or RNFR still counts as the previous command.
	    nack(tab.name);
	    return;
	}
	
	// From here on ntokens is the argument count, e.g. 1 for "TYPE I" and 2 for "TYPE A N".
	ntokens--;  // decrement ntokens to talk about arguments...
	
	// Blow away the restart point, unless it's freshly set.
	if(last_cmd != REST)
	    restart_point = 0;
	
	// restart_point survives only into the command right after REST; any other command that gets
	// this far resets it.
	switch(tab.token) {
	case USER: {
		syntax(ntokens == 1);
		String token = s.nextToken();
		cmdlog("USER " + token);
		user(token);
		break;
	}
	
	case PASS:
	    cmdlog("PASS xxx");
            // The password is masked in the log and passed with its spaces kept; a bare PASS
            // passes null.
            pass( ntokens == 0 ? null : getSingleArg(params));
	    break;
	    
	case QUIT:
	    syntax(ntokens == 0);
	    cmdlog("QUIT");
	    reply(221, "Goodbye.");
	    logout(0);
	    break;

	case PORT:
	    syntax(ntokens == 1);
	    cmdlog("PORT");
		
	    // Arguments are h1,h2,h3,h4,p1,p2. Switching the tokenizer to space and comma delimiters
	    // makes the remaining count 5 after h1, 4 after h2 and so on, so exactly six numbers are
	    // required.
	    use_PORT_addr = true;
	    PORT_addr = "";
	    for(int i = 0; i < 4; i++) {
		String str = s.nextToken(" ,");
		syntax(s.countTokens() == 5 - i);
		getnum(str);  // validates the address byte is numeric
		PORT_addr += str;
		if(i < 3)
		    PORT_addr += ".";
	    }
	    
	    PORT_port = 0;
	    // The port is p1*256 + p2; "5,6" gives 1286.
	    for(int i = 0; i < 2; i++)
		PORT_port = (PORT_port << 8) + (int)getnum(s.nextToken());
	    
	    reply(200, "PORT command successful.");
	    break;
	    
	case PASV:
	    syntax(ntokens == 0);
	    cmdlog("PASV");
	    passive();
	    break;
	    
	case TYPE: {
	    syntax(ntokens == 1 || ntokens == 2);
	    String str = s.nextToken();
	    cmdlog("TYPE " + str);
	    if(str.equalsIgnoreCase("a")) {
		cmd_type = 'A';
		cmd_form = 'N';
		if(ntokens == 2) {
		    str = s.nextToken();
		    if(str.equalsIgnoreCase("n")) {
			reply(200, "Type set to A.");
		    } else  if(str.equalsIgnoreCase("t") || str.equalsIgnoreCase("c")) {
			reply(504, "Form must be N.");
		    } else {
			syntax(false);
		    }
		} else {
		    reply(200, "Type set to A.");
		}
	    } else if(str.equalsIgnoreCase("e")) {
		reply(504, "Type E not implemented.");
	    } else if(str.equalsIgnoreCase("i")) {
		syntax(ntokens == 1);
		cmd_type = 'I';
		reply(200, "Type set to I.");
	    } else if(str.equalsIgnoreCase("l")) {
		cmd_type = 'L';
		long bytesize = 8;
		if(ntokens == 2)
		    bytesize = getnum(s.nextToken());
		if(bytesize == 8)
		    reply(200, "Type set to L (byte size 8).");
		else
		    reply(504, "Byte size must be 8.");
	    } else if(str.equalsIgnoreCase("l8")) {
		syntax(ntokens == 1);
		cmd_type = 'L';
		reply(200, "Type set to L (byte size 8).");
	    } else {
		syntax(false);
	    }
	    break;
	}
	
	case STRU: {
	    syntax(ntokens == 1);
	    String str = s.nextToken();
	    cmdlog("STRU " + str);
	    if(str.equalsIgnoreCase("f"))
		reply(200, "STRU F ok.");
	    else if(str.equalsIgnoreCase("r") || str.equalsIgnoreCase("p"))
		reply(504, "Unimplemented STRU type.");
	    else
		syntax(false);
	    break;
	}
	
	case MODE: {
	    syntax(ntokens == 1);
	    String str = s.nextToken();
	    cmdlog("MODE " + str);
	    if(str.equalsIgnoreCase("s"))
		reply(200, "MODE S ok.");
	    else if(str.equalsIgnoreCase("b") || str.equalsIgnoreCase("c"))
		reply(504, "Unimplemented MODE type.");
	    else
		syntax(false);
	    break;
	}
	
	case ALLO:
	    syntax(ntokens == 1 || ntokens == 3);
	    cmdlog("ALLO");
	    reply(202, "ALLO command ignored.");
	    break;
	    
	case RETR: {
	    syntax(ntokens >= 1);
            String str = getSingleArg(params);
	    check_login();
	    cmdlog("RETR " + str);
	    retrieve(str);
	    break;
	}
	case STOR: {
	    syntax(ntokens >= 1);
            String str = getSingleArg(params);
	    check_login();
	    cmdlog("STOR " + str);
	    store(str, false, false);
	    break;
	}
	case APPE: {
	    syntax(ntokens >= 1);
            String str = getSingleArg(params);
	    check_login();
	    cmdlog("APPE " + str);
	    store(str, true, false);
	    break;
	}
	
	case REST: {
	    syntax(ntokens == 1);
	    restart_point = getnum(s.nextToken());
	    cmdlog("REST " + restart_point);
	    reply(350, "Restarting at " + restart_point + ". Send STORE or RETRIEVE to initiate transfer.");
	    break;
	}
	
	case RNFR: {
	    syntax(ntokens >= 1);
	    check_login();
            String str = getSingleArg(params);
	    cmdlog("RNFR " + str);
	    renamefrom(str);
	    break;
	}
	
	case RNTO: {
	    syntax(ntokens >= 1);
            String str = getSingleArg(params);
	    cmdlog("RNTO " + str);
	    // RNFR must be the immediately preceding successfully parsed command; any command between
	    // them, even NOOP, breaks the pair.
	    if(last_cmd != RNFR) {
		reply(503, "Bad sequence of commands.");
	    } else {
		renameto(str);
	    }
	    break;
	}
	
	case ABOR:
	    syntax(ntokens == 0);
	    cmdlog("ABOR");
	    reply(225, "ABOR command ignored.");
	    break;
	    
	case DELE: {
	    syntax(ntokens >= 1);
	    String str = getSingleArg(params);
	    check_login();
	    cmdlog("DELE " + str);
	    delete(str);
		break;
	}
	
	case CWD: {
            // With no argument chdir is given null.
            String str = ntokens == 0 ? null : getSingleArg(params);
	    check_login();
	    if(ntokens == 0)
		cmdlog("CWD");
	    else
		cmdlog("CWD " + str);
	    chdir(str);
	    break;
	}
	    
	case LIST: {
            // LIST and NLST default to the current directory.
            String str = ntokens == 0 ? "." : getSingleArg(params);
	    check_login();
	    if(ntokens == 0)
		cmdlog("LIST");
	    else
		cmdlog("LIST " + str);
	    // A leading dash means ls-style options such as -la; the whole argument is then replaced
	    // by the current directory.
	    if(str.charAt(0) == '-')
		str = ".";
	    list(str);
	    break;
	}
	
	case NLST: {
            String str = ntokens == 0 ? "." : getSingleArg(params);
	    check_login();
	    if(ntokens == 0)
		cmdlog("NLST");
	    else
		cmdlog("NLST " + str);
	    nlst(str);
	    break;
	}
	
	case SYST:
	    syntax(ntokens == 0);
	    cmdlog("SYST");
	    reply(215, "UNIX Type: L8 Version: 1.0");
	    break;
    
      	case STAT: {
	    // Without an argument STAT reports server status and needs no login; with one it is a file
	    // status request and does need it.
	    if(ntokens == 0) {
		cmdlog("STAT");
		statcmd();
	    } else {
		check_login();
		String str = getSingleArg(params);
		cmdlog("STAT " + str);
		statfile(str);
	    }
	    break;
	}
	
	case HELP: {
	    syntax(ntokens <= 1);
	    if(ntokens == 0) {
		cmdlog("HELP");
		helplist();
	    } else {
		String str = s.nextToken();
		cmdlog("HELP " + str);
		helpcmd(str);
	    }
	    break;
	}
	
	case NOOP:
	    cmdlog("NOOP");
	    reply(200, "NOOP command successful.");
	    break;
	    
	case MKD: {
	    syntax(ntokens >= 1);
            String str = getSingleArg(params);
	    check_login();
	    cmdlog("MKD " + str);
	    makedir(str);
	    break;
	}
	case RMD: {
	    syntax(ntokens >= 1);
	    String str = getSingleArg(params);
	    check_login();
	    cmdlog("RMD " + str);
	    removedir(str);
		break;
	}
	
	case PWD:
	    syntax(ntokens == 0);
	    check_login();
	    cmdlog("PWD");
	    pwd();
	    break;
	    
	case CDUP: {
	    syntax(ntokens == 0);
	    check_login();
	    cmdlog("CDUP");
	    // CDUP is handled as a change to "..".
	    chdir("..");
	    break;
	}
	
	case STOU: {
	    syntax(ntokens >= 1);
	    check_login();
            String str = getSingleArg(params);
	    cmdlog("STOU " + str);
	    store(str, false, true);
	    break;
	}

	case SIZE: {
	    syntax(ntokens >= 1);
	    check_login();
            String str = getSingleArg(params);
	    cmdlog("SIZE " + str);
	    sizecmd(str);
	    break;
	}
	    
	case MDTM: {
	    syntax(ntokens >= 1);
            String str = getSingleArg(params);
	    cmdlog("MDTM " + str);
	    check_login();
	    modtimecmd(str);
	    break;
	}

	default:
	    syntax(false);
	}
	
	// Reached only when no ParseException was thrown, including after RNTO's 503 reply.
	last_cmd = tab.token;
    }
    
    public void cmdlog(String what) {
	// guest is non-null for anonymous sessions; each kind of session has its own logging switch.
	if(guest != null) {	// anon user
	    if(!config.log_anon_commands)
		return;
	} else {		// real user
	    if(!config.log_real_commands)
		return;
	}
	
	Date d = new Date();
	// SimpleDateFormat is not thread-safe, so a fresh one is built per call rather than shared.
	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss yyyy");
	// The Date is passed along so the Logger can time its flushes from it.
	cmdlogwriter.println(d, sdf.format(d) + " [" + pid + "]: " + what);
    }
    
    void helplist() {
	lreply(214,"The following commands are recognized (* =>'s unimplemented)");
	
	// 76/8 gives 9 columns of 8 characters; the 48 entries need (48+8)/9 = 6 rows.
	int linelen = 76;
	int columns = linelen/8;
	int nrows = (cmdtab.length + columns - 1) / columns;

	for(int row = 0; row < nrows; row++) {
	    String str = "   ";
	    for(int i = 0; i < columns; i++) {
		// The grid is filled column by column: with 6 rows, row 0 shows entries 0, 6, 12 and so
		// on.
		int j = i*nrows + row;
		
		if(j >= cmdtab.length)
		    break;
		
		CmdTab c = cmdtab[j];
		
		// Pads each cell to 8 characters counting the marker; a 7-character name fills its cell
		// with the marker alone.
		int q = c.name.length() + 1;
		str += c.name + (c.implemented ? " " : "*");
		while(q++ < 8)
		    str += " ";
	    }
	    // The added CR turns println's line end into CR LF where the line separator is LF.
	    out.println(str + "\r");
	}
	reply(214, "Direct comments to support@vendor.example");
    }
    
    void helpcmd(String name) {
	int i;
	
	for(i = 0; i < cmdtab.length; i++)
	    if(name.equalsIgnoreCase(cmdtab[i].name))
		break;
	    
	    // Runs once after the loop; i equals the table length only when no name matched.
	    if(i == cmdtab.length) {
		reply(502, "Unknown command " + name + ".");
	    } else {
		if(cmdtab[i].implemented) {
		    reply(214, "Syntax: " + cmdtab[i].name + "  " + cmdtab[i].help);
		} else {
		    reply(214, "Syntax: " + cmdtab[i].name + "  " 
			  + cmdtab[i].help + "; unimplemented.");
		}
	    }
    }
}
