package netapp.util;

/** <B>ApiStatus</B>
 * The outcome of an API request: a status code ("0" success, "2" bad
 * argument, "4" failure) and an optional message.
 */
public class ApiStatus {

    String code;
    String message;

    public ApiStatus(String code) {
	this(code, null);
    }

    public ApiStatus(String code, String message) {
	this.code = code;
	this.message = message;
    }

    /**
     * Only the code "0" is success; a null or any other code is not.
     */
    public boolean isSuccessful() {
	return "0".equals(code);
    }

    public String getMessage() {
	return message;
    }
}
