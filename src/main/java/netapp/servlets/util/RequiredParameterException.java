package netapp.servlets.util;

/** A parameter that an API call needs is missing. */
public class RequiredParameterException extends Exception {
	/**
	 * param names the missing parameter and becomes the message.
	 */
	public RequiredParameterException(String param) {
		super(param);
	}
}
