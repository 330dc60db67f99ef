/*
 * Supplies the anon location prefix for Transaction state; construction passes every argument
 * through unchanged to Transaction.
 */
package netapp.servlets.anon;

import netapp.servlets.util.Transaction;
import netapp.util.Pairs;

public class AnonTransaction extends Transaction {

	public String getTransactionLocation() {
		return "state.tmp.anon.";
	}
	
	public AnonTransaction(Pairs outputparams, String obj, String transactionCookie) {
		super(outputparams, obj, transactionCookie);
	}

}
