/*
 * Admin transaction that forwards its arguments to Transaction and reports "state.tmp.admin." as
 * its location.
 */
package netapp.servlets.admin;

import netapp.servlets.util.Transaction;
import netapp.util.Pairs;

public class AdminTransaction extends Transaction {

	public String
	getTransactionLocation() {
		return "state.tmp.admin.";
	}

	public AdminTransaction(Pairs pairs, String obj, String cookie) {
		super(pairs, obj, cookie);
	}
}
