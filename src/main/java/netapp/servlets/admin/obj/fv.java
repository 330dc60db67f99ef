/*
 * Answers the default request by placing the value from getToken in the output under the key token
 * and reporting success.
 */
package netapp.servlets.admin.obj;

import netapp.servlets.util.ApiObject;

public class fv extends ApiObject {

  // returns the session token to the caller
  public void defaultAction() {
    String page = req.getParameter("page");
    if (page == null) {
      page = "fv";
    }
    addInputParametersToOutput();
    String token = getToken();
    outpairs.set("token", token);
    success();
  }

}
