package netapp.servlets.admin;

/** Checks the new value of an option of the setup wizard; sets its messages on the option. */
public interface Validator {
	/**
	 * Returns false to reject newValue; it may set messages on option either way.
	 */
	public boolean isValid(ApiOption option, Object newValue);
}
