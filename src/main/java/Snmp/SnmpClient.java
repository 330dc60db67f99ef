package Snmp;

/**
 * The interface through which SnmpAPI hands sessions' events to an
 * application.
 */
public interface SnmpClient {

    /** Checks a community before a request is accepted. */
    public boolean authenticate(SnmpPDU pdu, String community);

    /** Called with a response (reason 0) or a timed-out request (reason 1). */
    public boolean callback(SnmpSession session, SnmpPDU pdu, int reason);

    /**
     * Takes one message of diagnostic text and returns nothing to the caller.
     */
    public void debugPrint(String msg);
}
