package netapp.servlets.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.Log;
import netapp.util.NestedPairs;
import netapp.util.Pairs;
import netapp.util.RegistryPairs;
import netapp.util.Usage;

/**
 * Maps obj and action to an action class, runs it, then sends either the encoded pairs or an
 * expanded MML page.
 */
public abstract class ApiServlet extends NetAppServlet {
    
	public static boolean debug = false;

    public abstract String getServletType();
    public abstract Transaction getTransaction(Pairs pairs, String obj, String transactionCookie);
    public static final String API_ERROR_STATUS = "5";

    public String getServletInfo() {
	return new StringBuffer()
	    .append("Api Servlet (")
	    .append(getServletType())
	    .append(")")
	    .toString();
    }

    public static final String DEBUG_SUBSYS = "apiservlet";

    public void service (HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // The request's parameter pairs are only built when debug logging is on.
        if (Log.isDebugging(DEBUG_SUBSYS)) Log.debug(DEBUG_SUBSYS, 
          new StringBuffer().append("Api.service begins,")
              .append(" queryString=").append(req.getQueryString())
          .append(" inpairs=").append(parameterPairs(req))
          .append(" thread=").append(Thread.currentThread().toString())
          .toString());

        boolean api = true;
        String servTypeObj = req.getParameter("obj");
        String servTypeAction = req.getParameter("action");
        String apiRequest = req.getParameter("api");
        // If we did not get the distinct parameters,
        // try to parse them
        if (servTypeObj == null && apiRequest != null) {
            StringTokenizer st = new StringTokenizer(apiRequest, "/", false);
            servTypeObj = st.hasMoreTokens() ? st.nextToken() : null;
            servTypeAction = st.hasMoreTokens() ? st.nextToken() : null;
            api = false;
        }
        // Assume transactionCookie is only sent for sequences that reference
        // the transaction table on the other leg of the transaction.
        // If obj is still null, set it to "setup".
        if (servTypeObj == null)
            servTypeObj = "setup";
        Pairs defaultPairs = new RegistryPairs();
        Transaction transaction = null;
        String transactionCookie = req.getParameter("transactionCookie");
        // The outpairs are nested over the transaction, or over the defaults.
        Pairs outpairs;
        // A transaction exists only when a cookie is sent; otherwise actions get a null
        // transaction.
        if (transactionCookie != null) {
          transaction = getTransaction(defaultPairs, servTypeObj, transactionCookie);
          outpairs = new NestedPairs(transaction);
        } else {
          outpairs = new NestedPairs(defaultPairs);
        }

		// ObjAction is the class that invokes the invoker
		ObjAction obj_act = null;

        // The action was not provided, so default to 'default'
        String actualAction = "default";

        if (servTypeAction != null)
            actualAction = servTypeAction;

		// Back and cancel links render the page named by onback / oncancel

		String stepback = req.getParameter("back");
		String onback = req.getParameter("onback");

		// back and cancel need both parameters. When they are present the page renders straight
		// away, with no action run and no usage recorded.
		if (stepback != null && onback != null) {
		    print_api_html(req,res,outpairs,onback);
		    return;
		}

		String cancel = req.getParameter("cancel");
		String oncancel = req.getParameter("oncancel");

		if (cancel != null && oncancel != null) {
		    print_api_html(req,res,outpairs,oncancel);
		    return;
		}

		// Get instance of the implementing class
		try {
		    // If no instance can be made, status 5 is set and the action is skipped, but usage is
		    // still recorded below.
		    obj_act = ObjAction.getInstance(getServletType(),servTypeObj,actualAction);
		} catch (Exception e) {
		    outpairs.set("message", new StringBuffer()
				.append("Unable to get instance ")
				.append("(obj=")
				.append(servTypeObj)
				.append(" action=")
				.append(actualAction)
				.append(") Exception=")
				.append(e.toString())
				.append(" msg=")
				.append(e.getMessage())
				.toString());
		    outpairs.set("status",API_ERROR_STATUS);
		}

        // Record this API in the Usage statistics.
        Usage.recordApi(getServletType(), servTypeObj, actualAction);

		// Exceptions from the action are not rethrown; they become status 5, with stack traces in
		// message.
		try {
		    // Call the invoke method on the implementing class
		    if (obj_act != null)
			obj_act.invoke(req,res,outpairs,transaction);
		} catch (InvocationTargetException ite) {
            Throwable t = ite.getTargetException();
		    outpairs.set("message", new StringBuffer()
				.append("api invocation error (obj=")
				.append(servTypeObj)
				.append(" action=")
				.append(actualAction)
  			        .append(")")
				.append(" exception=")
				.append(ite.toString())
				.append(" msg=")
				.append(ite.getMessage())
				.append(" stacktrace=")
				.append(Log.stacktrace(ite))
				.append(" targetexception=")
				.append(t.toString())
				.append(" targetmsg=")
				.append(t.getMessage())
				.append(" targetstacktrace=")
				.append(Log.stacktrace(t))
				.toString());
		    outpairs.set("status",API_ERROR_STATUS);
		} catch (Exception e) {
		    outpairs.set("message", new StringBuffer()
				.append("api invocation error (obj=")
				.append(servTypeObj)
				.append(" action=")
				.append(actualAction)
  			        .append(") Exception=")
				.append(e.toString())
				.append(" msg=")
				.append(e.getMessage())
				.append(" stacktrace=")
				.append(Log.stacktrace(e))
				.toString());
		    outpairs.set("status",API_ERROR_STATUS);
		}

		// Check the resultset status pair. If the resultset does not contain a status pair
		// this is an error in the action implementation. Report it and return API_ERROR_STATUS.
		String status = outpairs.get("status");

		if (status == null) {
    		status = API_ERROR_STATUS;
    		outpairs.set("status",status);
    		outpairs.set("message", new StringBuffer()
				.append("api result error (obj=")
				.append(servTypeObj)
				.append(" action=")
				.append(actualAction)
  			        .append(") did not set status output value")
				.toString());
		}

		// Check the status to see how to format the output (api or html)
		String onstatus;

		// Only status "0" counts as success. A page named in the request wins over one set by the
		// action.
		if (status.equals("0")) {
			onstatus = req.getParameter("onsuccess");
			if (onstatus == null) { // look in the output pairs
				onstatus = outpairs.get("onsuccess");
			}
		} else {
			onstatus = req.getParameter("onerror");
			if (onstatus == null) { // look in the output pairs
				onstatus = outpairs.get("onerror");
			}
		}

		// If an "onsuccess" or "onerror" page was given, format the output with
		// that page; otherwise send the API-formatted output. An empty page name
		// means no output is printed.

		if (onstatus == null) { // no mml specified
			// With no page named, the encoded pairs are sent.
			print_api_output(res,outpairs);
		} else if (!onstatus.equals("")) { // generate mml
				print_api_html(req,res,outpairs,onstatus);
		}

		// A static flag separate from Log debugging; it writes to stderr.
		if (debug)
		    System.err.println(
			new StringBuffer()
				.append("Api.service ends, outpairs=")
				.append(outpairs)
				.append(" thread=")
				.append(Thread.currentThread().toString())
				.toString());
    }

	/**
	 * Only the first value of a repeated parameter is kept, and null values are skipped.
	 */
	public static Pairs parameterPairs(HttpServletRequest req) {
		Pairs pairs = new Pairs();
		for (Enumeration i=req.getParameterNames(); i.hasMoreElements();) {
			String name = (String)i.nextElement();
			String value = req.getParameter(name);
			if (value != null)
				pairs.set(name, value);
		}
		return pairs;
	}
}
