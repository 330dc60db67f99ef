package netapp.onc.rpc;

import java.io.IOException;

/**
 * A record that does not decode: a read past the end of the record, or a
 * malformed record mark.
 */
public class XDRRMException extends IOException
{
	/**
	 * An IOException; catch it before IOException to tell a bad record from EOF.
	 */
	public XDRRMException(String msg)
	{
		super(msg);
	}
}
