package netapp.daemons.timed;

/**
 * One "name" or "name=value" field of a -target or -option argument.
 */
public class TimeDaemonOption {
	public String name;
	/**
	 * null when the field has no '='; longOption then keeps its default.
	 */
	public String value;
}
