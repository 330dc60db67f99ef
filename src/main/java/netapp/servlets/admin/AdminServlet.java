/*
 * Admin servlet whose template path is a colon-joined pair, admin directory first, then shared
 * templates.
 */
package netapp.servlets.admin;

import netapp.servlets.util.NetAppServlet;

public class AdminServlet extends NetAppServlet {
	public String getTemplatePath(String name) {
		return "etc/http/admin/templates/" + name
				+ ":etc/templates/" + name;
	}
}
