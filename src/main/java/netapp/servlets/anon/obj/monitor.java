package netapp.servlets.anon.obj;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netapp.servlets.util.ApiObject;
import netapp.util.ONTAP;
import netapp.util.Pairs;

/**
 * Cached snmp reads live in static fields, so every monitor instance shares one table and one
 * refresh deadline.
 */
public class monitor extends ApiObject {

    //
    // snmp valMon state
	//
	
	static Hashtable _snmpHT = new Hashtable();
	/**
	 * Zero makes the first call run a refresh pass, which does nothing while the table is still
	 * empty.
	 */
	static long _nextUpdateTime = 0;
	static final int UPDATE_INTERVAL_MS = 10000;

	
	/**
	 * Reports the JVM's total and free heap in bytes, as decimal strings.
	 */
	public void memorystatsAction() {
        Runtime rt = Runtime.getRuntime();
        set("total", Long.toString(rt.totalMemory()) );
        set("free", Long.toString(rt.freeMemory()) );
        
        success();
	}
	
	public synchronized void getvarAction() {
		Pairs inputs = parameterPairs();
		String errorMessage = null;

		if (!checkSnmpAccess()) {
			error(INTERNAL, "Timeout: snmp is turned off.");
			return;
		}

		// if the time has expired, refresh the cached table
		boolean doUpdate = (System.currentTimeMillis() > _nextUpdateTime);
		// The deadline is moved 10 s ahead before the pass, and the pass re-reads every OID ever
		// requested, so one call can make as many snmp reads as the table has keys.
		if (doUpdate) {
			_nextUpdateTime = System.currentTimeMillis() + UPDATE_INTERVAL_MS;

			// update all values in the table
			Enumeration itr = _snmpHT.keys();
			for (; itr.hasMoreElements();) {
				String oid = (String) itr.nextElement();
				String value = ONTAP.getSnmpValue(oid);
				_snmpHT.put(oid, value);
			}
		}

		try {   
			// Get snmp OIDs, split them up and loop through them
			String allOids = inputs.get("vals");
			// A missing vals parameter reaches the outer catch and becomes an OBJECT error.
			if (allOids == null)
				throw new Exception("Missing vals parameter");
			StringTokenizer st = new StringTokenizer(allOids, ",");
			while (st.hasMoreTokens()) {

				String getOid = st.nextToken();
				String value = null;
				try {
					// if they ask for a value, use the state table. if it isnt
					// in there, fill it in.
					value = (String) _snmpHT.get(getOid);
					// On a cache miss the OID is read once and stored; after that it changes only
					// on the next refresh pass.
					if (value == null) {
						value = ONTAP.getSnmpValue(getOid);
						_snmpHT.put(getOid, value);
					}
					set(getOid, value);
				} catch (Exception e) {
					errorMessage = e.getMessage();
					// The loop stops at the first failing OID; values already set stay in the
					// output, but the status becomes an error.
					break;
				}
			}
		} catch (Exception e) {
			errorMessage = new StringBuffer()
					.append("Exception in getvarAction msg=")
					.append(e.getMessage()).toString();
		}

		if (errorMessage == null) {
			success();
		} else {
			error(OBJECT, errorMessage);
		}
	} // getvarAction
} // snmp valMon
