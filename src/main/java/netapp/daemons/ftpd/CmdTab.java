package netapp.daemons.ftpd;

/**
 * One entry of the FTP command table: the command's name, its token, the
 * kind of argument it takes, whether it is implemented and its help text.
 */
class CmdTab
{
    String name;
    int token;
    int argKind;
    boolean implemented;
    String help;

    /**
     * The values are stored as given; a false implemented still keeps the entry in the table.
     */
    CmdTab(String name, int token, int argKind, boolean implemented, String help) {
	this.name = name;
	this.token = token;
	this.argKind = argKind;
	this.implemented = implemented;
	this.help = help;
    }
}
