package netapp.daemons.ftpd;

/**
 * Thrown when the client sends ABOR during a transfer.
 */
class AbortException extends Exception
{
}
