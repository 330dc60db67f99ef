package netapp.daemons.ndmpd;

/**
 * A message that the session cannot handle; the session logs it and goes on.
 */
class NdmpInternalException extends Exception
{
    NdmpInternalException(String msg)
    {
	// Only a message is kept; there is no cause.
	super(msg);
    }
}
