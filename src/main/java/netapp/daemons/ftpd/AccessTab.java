package netapp.daemons.ftpd;

/**
 * One keyword of /etc/ftpaccess: its name, its token and a flag.
 */
class AccessTab
{
    String name;
    int token;
    boolean flag;

    /**
     * The values are stored as given; nothing is checked.
     */
    AccessTab(String name, int token, boolean flag) {
	this.name = name;
	this.token = token;
	this.flag = flag;
    }
}
