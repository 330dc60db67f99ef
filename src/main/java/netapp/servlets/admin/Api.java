/*
 * API servlet of type "admin" that builds an AdminTransaction for each getTransaction call and
 * uses the same admin-then-shared template path as AdminServlet.
 */
package netapp.servlets.admin;

import netapp.servlets.util.ApiServlet;
import netapp.servlets.util.Transaction;
import netapp.util.Pairs;

public class Api extends ApiServlet {

	public String getServletType() {
		return "admin";
	}

	public Transaction
	getTransaction(Pairs pairs, String obj, String cookie) {
		return new AdminTransaction(pairs, obj, cookie);
	}

	public String getTemplatePath(String name) {
		return "etc/http/admin/templates/" + name
				+ ":etc/templates/" + name;
	}
}
