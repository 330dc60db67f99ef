package netapp.servlet;

/**
 * The servlet a request names could not be found; the runner answers 404.
 */
class NotFoundException extends Exception {

	/**
	 * Package-private, so only classes in netapp.servlet make it.
	 */
	NotFoundException(String msg) {
		super(msg);
	}
}
