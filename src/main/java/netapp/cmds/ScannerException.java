/*
 * A checked exception that carries only a message.
 */
package netapp.cmds;

public class ScannerException extends Exception
{
	public ScannerException(String msg)
	{
		super(msg);
	}
}
