package netapp.servlets.admin;

import netapp.servlets.util.ApiObject;
import netapp.util.ONTAP;

/**
 * Use this base class to handle most dynamic options in admin Servlets.
 */
public class ApiOption {

	protected ApiObject m_apiObject;
	protected Validator m_validator;
	protected String m_paramName;
	protected String m_message;
	protected String m_description;

	/**
	 * Subclasses should override this method to return the current
	 * Data ONTAP value of the option.
	 */
	public String originalValue() {
		return "";
	}

	/**
	 * Same as calling <code>m_apiObject.getTransactionParameter(m_paramName)
	 * </code>.  Subclasses may override this method to transform the value.
	 */
	public String newValue() {
		// An option without a parameter name reads as "", so isChanged compares "" against
		// originalValue.
		if (m_paramName == null)
			return "";

		String s = m_apiObject.getTransactionParameter(m_paramName);
		if (s == null)
			return "";
		else
			return s;
	}

	/**
	 * Calls <code>m_apiObject.getParameter(m_paramName)</code>.
	 */
	public boolean isPresent() {
		if (m_paramName == null)
			return false;

		return (m_apiObject.getParameter(m_paramName) != null);
	}

	public boolean isPresentInTransaction() {
		if (m_paramName == null)
			return false;

		return (m_apiObject.getTransactionParameter(m_paramName) != null);
	}

	public boolean isValid() {
		if (m_validator == null)
			return true;  // no validator, always valid

		// The validator sees newValue after any transformation a subclass applies.
		return m_validator.isValid(this, newValue());
	}

	public boolean isChanged() {
		// when no input provided, leave option alone
		if (!isPresent() && !isPresentInTransaction())
			return false;

		// Missing input and an empty value both read as "". Clearing an option therefore counts as
		// a change only when the original value is not empty.
		return !newValue().equals(originalValue());
	}

	public String getMessage() {
		if (m_message == null)
			return "";
		else
			return m_message;
	}

	public void setMessage(String m) {
		// Messages accumulate, and each ends in "<BR>". An error "x" followed by a warning "y"
		// gives "<P><B>Error:</B> x<BR><P><B>Warning:</B> y<BR>".
		if (m_message == null) {
			m_message = m + "<BR>";
		} else {
			m_message += m + "<BR>";
		}
	}

	public void setErrorMessage(String m) {
		setMessage("<P><B>Error:</B> " + m);
	}
	
	public void setWarningMessage(String m) {
		setMessage("<P><B>Warning:</B> " + m);
	}

	/**
	 * If <code>isPresent()</code>:
	 * 1) If <code>isValid()</code> store <code>newValue()</code> and messages.
	 * 2) Otherwise store error message.
	 */
	public void store() {

		// Only request presence is checked here, unlike isChanged, which also accepts a value
		// present only in the transaction.
		if (!isPresent())
			return;

		if (isValid()) {
			// Without a transaction the value is not stored, but the messages are still passed on.
			if (m_apiObject.transaction != null)
				m_apiObject.transaction.set (m_paramName, newValue());
			if (m_message != null)
				m_apiObject.message(m_message);
		} else {
			// If the validator set no message, the reported error is "".
			m_apiObject.error(getMessage());
		}
	}

	/**
	 * Called when setting the ONTAP value of the option.  Subclasses
	 * need to override this with something sensible.
	 * Returns <code>true</code> on success, <code>false</code> otherwise.
	 */
	public boolean set() {
		return true;
	}

	public void log(String m) {
		ONTAP.syslog(ONTAP.LOG_INFO, m);

		// syslog gets the plain text, and the page gets it with "<BR>".
		m_apiObject.message(m + "<BR>");
	}

	public void log() {

		// Nothing to log without a description
		if (m_description == null)
			return;

		// An empty new value is logged as unsetting the option.
		if (newValue().length() > 0) {
			log("Setting " + m_description +
		    		" to " + newValue() + ".");
		} else {
			log("Unsetting " + m_description + ".");
		}
	}

	/**
	 * If <code>isChanged()</code>:
	 * 1) If <code>isValid()</code> call <code>set()</code>. If that succeeds,
	 * store messages and log results.
	 * 2) Otherwise store error message.
	 */
	public void apply() {

		if (!isChanged())
			return;

		if (isValid()) {
			// The base set() always succeeds, so failure can only come from a subclass.
			if (set()) {
				if (m_message != null)
					m_apiObject.message(m_message);
				log();
			} else {
				m_apiObject.error("Failed to set " + m_paramName);
			}
		} else {
			m_apiObject.error(getMessage());
		}
	}

	/** The required fields of an option. */
	public ApiOption(ApiObject apiObject, String paramName) {
		this(apiObject, paramName, null, null);
	}

	/**
	 * The options required for logging.
	 */
	public ApiOption(ApiObject apiObject, String paramName,
			 String description) {
		this(apiObject, paramName, description, null);
	}

	/**
	 * The options required for validating.
	 */
	public ApiOption(ApiObject apiObject, String paramName, 
			 Validator validator) {
		this(apiObject, paramName, null, validator);
	}


	/**
	 * A null description turns off log(). A null validator accepts every value.
	 */
	public ApiOption(ApiObject apiObject, String paramName, 
			 String description, Validator validator) {
		m_apiObject = apiObject;
		m_paramName = paramName;
		m_description = description;
		m_validator = validator;
	}

}
