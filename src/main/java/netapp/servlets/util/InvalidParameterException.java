package netapp.servlets.util;

/** A parameter of an API call has a value that is not allowed. */
public class InvalidParameterException extends Exception {
	/**
	 * msg becomes the exception's message.
	 */
	public InvalidParameterException(String msg) {
		super(msg);
	}
}
