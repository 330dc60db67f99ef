package netapp.servlets.admin;

import netapp.servlets.util.Transaction;
import netapp.util.Pairs;

public class AdminTransaction extends Transaction {

	public String
	getTransactionLocation() {
		return "state.tmp.admin.";
	}

	public AdminTransaction(Pairs pairs, String controlled, String exception) {
		super(pairs, controlled, exception);
	}
}
