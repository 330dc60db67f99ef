/*
 * Anon API servlet: each call gets an AnonTransaction, and templates are named by two paths joined
 * with ':', the anon directory first.
 */
package netapp.servlets.anon;

import netapp.servlets.util.ApiServlet;
import netapp.servlets.util.Transaction;
import netapp.util.Pairs;

public class Api extends ApiServlet {

	public String getServletType() {
		return "anon";
	}

	public Transaction
	getTransaction(Pairs pairs, String obj, String cookie) {
		return new AnonTransaction(pairs, obj, cookie);
	}

	public String getTemplatePath(String name) {
		return "etc/http/anon/templates/" + name
				+ ":etc/templates/" + name;
	}
}
