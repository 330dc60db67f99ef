/*
 * Base for action handlers: setRequest binds the request, response, output pairs and transaction,
 * and every other method reads those fields, so it must run before any action method. Actions read
 * inputs through the parameter helpers, which differ only in how they treat missing, blank or
 * non-numeric values, and write results with set. The status pair holds "0" on success or one of
 * the type codes below on error, and message pairs gather one line per call.
 */
package netapp.servlets.util;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.ApiStatus;
import netapp.util.Base64;
import netapp.util.NestedPairs;
import netapp.util.Pairs;
import netapp.util.Registry;

public class ApiObject {
  public final String ENCODING = "1";
  public final String ARGUMENT = "2";
  public final String ACCESS = "3";
  public final String OBJECT = "4";
  public final String INTERNAL = "5";

  public HttpServletRequest req;
  public HttpServletResponse res;
  public Pairs outpairs;
  public Transaction transaction;

  public void setRequest(HttpServletRequest req, HttpServletResponse res, Pairs outpairs, Transaction transaction) {
    this.req = req;
    this.res = res;
    this.outpairs = outpairs;
    this.transaction = transaction;
  }

  /**
   * Leaves the status unset, so ApiServlet.service reports a did-not-set-status error for any
   * action that only reaches this.
   */
  public void defaultAction() {
  }

  public void set(String varname, String varvalue) {
    outpairs.set(varname, varvalue);
  }

  /**
   * Writes "0" only when no status is present, so calling this after error keeps the error code;
   * for NestedPairs the lookup uses getNoRecursion instead of get.
   */
  public void success() {
    String statusPair;

    if (outpairs instanceof NestedPairs) {
      statusPair = ((NestedPairs)outpairs).getNoRecursion("status");
    } else {
      statusPair = outpairs.get("status");
    }
    
    if (statusPair==null)
      outpairs.set("status", "0");
  }

  /**
   * Unlike success(), overwrites any earlier status with "0".
   */
  public void success(String msg) {
    outpairs.set("status", "0");
    message(msg);
  }

  public void error(String msg) {
    error(OBJECT, msg);
  }


  /**
   * Overwrites any previous status, so the last error or success(msg) call decides the result.
   */
  public void error(String type, String msg) {
    outpairs.set("status", type);
    message(msg);
  }


  /**
   * Appends rather than replaces: messages "a" then "b" leave "a", a newline, then "b".
   */
  public void message(String msg) {
    String oldmessages = outpairs.get("message");
    if (oldmessages != null)
      outpairs.set("message", new StringBuffer().append(oldmessages).append("\n").append(msg).toString());
    else
      outpairs.set("message", msg);
  }

  public String getParameter(String name) {
    return req.getParameter(name);
  }


  public String getParameter(String name, String defaultval) {
    String result = req.getParameter(name);
    if (result==null)
      result = defaultval;
    return result;
  }

  /**
   * Only an absent parameter throws; an empty string is returned as is.
   */
  public String getRequiredParameter(String param) throws RequiredParameterException {
    String result;
    
    result = req.getParameter(param);
    if (result == null) {
      throw new RequiredParameterException(param);
    }
    return result;
  }
  
  /**
   * Also throws for whitespace-only values such as "   ", since the trimmed value is checked.
   */
  public String getNonBlankParameter(String param) throws RequiredParameterException {
    String result;
    
    result = req.getParameter(param);
    if (result == null) {
      throw new RequiredParameterException(param);
    }
    if (result.trim().equals("")) {
      throw new RequiredParameterException(param);
    }
    return result;
  }
  
  /**
   * The blank check trims but parseInt gets the raw string, so " 5" passes the check, fails to
   * parse and throws like a missing value.
   */
  public int getRequiredNumericParameter(String param) throws RequiredParameterException {
    int i;
    String result;
    
    result = req.getParameter(param);
    if (result == null || result.trim().equals("")) {
      throw new RequiredParameterException(param);
    }
    
    try {
      i = Integer.parseInt(result);
    } catch (NumberFormatException e) {
      throw new RequiredParameterException(param);
    }

    return i;
  }

  /**
   * Never throws: absent, blank or unparsable input such as "12abc" yields defaultval.
   */
  public int getNumericParameter(String param, int defaultval) {
    int i;
    String result;
    
    result = req.getParameter(param);
    if (result == null || result.trim().equals("")) {
      return defaultval;
    }
    
    try {
      i = Integer.parseInt(result);
    } catch (NumberFormatException e) {
      i = defaultval;
    }

    return i;
  }


  /**
   * The request value wins; the transaction is consulted only when the request lacks the parameter
   * and a transaction is bound.
   */
  public String getTransactionParameter(String param) {
    String result;

    result = req.getParameter(param);
    if ((result==null) && (transaction!=null))
      result = transaction.get(param);  // might be null anyway

    return result;
  }

  /**
   * Matching is exact and case-sensitive, so "ON" throws while an absent box counts as off.
   */
  public boolean getCheckboxParameter(String param) throws InvalidParameterException {
    String value = req.getParameter(param);

    if ((value==null) || (value.equals("off"))) {
      return false;
    } else if (value.equals("on")) {
      return true;
    } else {
      throw new InvalidParameterException(new StringBuffer().append("The value of ").append(param).append(" should be on or off.").toString());
    }
  }

  public Pairs parameterPairs() {
    return ApiServlet.parameterPairs(req);
  }


  public String getToken() {     // derives a token from the Authorization header, or "NULL" if there is none
    String token;
    String Authorization = req.getHeader("Authorization");
    if (Authorization != null) {
        // Each header byte is XORed with 5 before Base64 encoding; getBytes uses the platform
        // default charset.
        byte[] bytes = Authorization.getBytes();
        for (int i=0; i<bytes.length; i++)
            bytes[i] = (byte)(bytes[i] ^ 5);
        token = Base64.encode(bytes);
    } else {
        token = "NULL";
    }

    return(token);
  }

  public void addDebugOutput() {
    String debug = getParameter("debug", "false");

    // Runs only for a debug value of exactly "true"; each input pair becomes one message line
    // prefixed with <br>, then a final <br> line.
    if (debug.equals("true")) {
      Pairs params = parameterPairs();
      for (Enumeration i=params.getNames(); i.hasMoreElements();) {
        String name = (String)i.nextElement();
        message(new StringBuffer().append("<br>").append(name).append("=").append(params.get(name)).toString());
      }
      message("<br>");
    }
  }


  public void addInputParametersToOutput() {
    Pairs parameters = parameterPairs();
    outpairs.addCGIEncodedValues(parameters.toEncodedString());
  }

  // ====================================================
  // Sets the success and error fields in the output
  // pairs from an API result in a consistent manner.
  //
  // On success,  <status_message> <leadin_message>
  // On failure,  <error_message>
  // So, <leadin_message> will be appended to any 
  // status message, while on failure only the
  // error message is reported.
  //
  // Set leadin_message to null (empty) if desired.
  // ====================================================
  protected void handleApiResult(ApiStatus apiResult, String leadin_message) {

      String message;

      message = apiResult.getMessage();

      // Example: API message "Saved" with leadin "vol0" gives "Saved vol0"; failure passes only
      // the API message to error(msg), which writes status OBJECT.
      if (apiResult.isSuccessful()) {
          if (message == null)
              message = leadin_message;
          else if (leadin_message != null)
              message = new StringBuffer().append(message).append(" ").append(leadin_message).toString();

          success(message);
      } else {
          error(message);
      }    

  }

    //
  // snmp state
  //
  
	public boolean checkSnmpAccess() {
		boolean result = false;
		String snmpEnabled;

		try {
			snmpEnabled = Registry.get("options.snmp.enable");
		} catch (IOException ioe) {
			snmpEnabled = null;
		}

		// An IOException or any value other than exactly "on", including a missing option, leaves
		// access disabled.
		if (snmpEnabled != null && snmpEnabled.equals("on"))
			result = true;

		return result;
	}

}
