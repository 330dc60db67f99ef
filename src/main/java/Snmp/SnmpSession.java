/*
 * Sends SNMP requests to one agent over UDP and waits for the matching reply. open creates the
 * socket and registers the session with the API, and it must come before syncSend; close undoes
 * both. syncSend keeps replies that do not match in responses and records requests that never got
 * one in timeouts, and monitorRequests later drains both lists to the API's client.
 */
package Snmp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

/**
 * This class holds the data of a conversation with one remote agent
 * over UDP, and sends requests to it.
 */
public class SnmpSession {

    SnmpAPI api;
    public String peername = SnmpAPI.SNMP_DEFAULT_PEERNAME;
    public String community = "public";
    public int remote_port = SnmpAPI.SNMP_DEFAULT_REMPORT;
    public int retries = SnmpAPI.SNMP_DEFAULT_RETRIES;
    /** Milliseconds to wait for each reply. */
    public int timeout = SnmpAPI.SNMP_DEFAULT_TIMEOUT;

    /** Replies that matched no waiting request. */
    public Vector responses = new Vector();
    /** Requests that got no reply. */
    public Vector timeouts = new Vector();

    DatagramSocket socket;

    public void open() throws SnmpException {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new SnmpException("Cannot open socket: " + e.getMessage());
        }
        api.sessionList.addElement(this);
    }

    public void close() {
        api.sessionList.removeElement(this);
        if (socket != null)
            socket.close();
        // Clearing the socket makes a later syncSend fail with "Session not open".
        socket = null;
    }

    /**
     * Sends the request and waits for the response with the same
     * request id, sending again after each timeout; returns null when
     * every try timed out.
     */
    public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
        if (socket == null)
            throw new SnmpException("Session not open");
        InetAddress addr;
        try {
            addr = InetAddress.getByName(peername);
        } catch (IOException e) {
            throw new SnmpException("Unknown host: " + peername);
        }
        int port = (remote_port > 0) ? remote_port : api.SNMP_PORT;
        int wait = (timeout > 0) ? timeout : 5000;
        // tries counts the sends: retries 3 gives 4, and a negative retries gives 2.
        int tries = 1 + ((retries >= 0) ? retries : 1);
        // The shared counter is read and advanced under the API's lock, so concurrent sessions do
        // not take the same value.
        synchronized (api) {
            pdu.reqid = api.ReqID++;
        }
        if (pdu.community == null)
            pdu.community = community;
        byte[] out = pdu.encode();
        if (out.length > SnmpAPI.SNMP_MAX_LEN)
            throw new SnmpException("Request too large: " + out.length + " bytes");
        byte[] in = new byte[8192];
        try {
            for (int t = 0; t < tries; t++) {
                if (api.DEBUG)
                    api.debugPrint("Sending " + out.length + " bytes to " + addr.getHostAddress() + ":" + port);
                socket.send(new DatagramPacket(out, out.length, addr, port));
                long end = System.currentTimeMillis() + wait;
                long left;
                while ((left = end - System.currentTimeMillis()) > 0) {
                    DatagramPacket p = new DatagramPacket(in, in.length);
                    // The socket timeout is set to what remains of this try, so stray datagrams do
                    // not stretch the wait past wait milliseconds.
                    socket.setSoTimeout((int)left);
                    try {
                        socket.receive(p);
                    } catch (InterruptedIOException e) {
                        // A receive timeout ends this try, and the outer loop sends again.
                        break;
                    }
                    SnmpPDU r = new SnmpPDU(api);
                    r.address = p.getAddress();
                    r.port = p.getPort();
                    try {
                        r.decode(p.getData(), p.getLength());
                    } catch (SnmpException e) {
                        if (api.DEBUG)
                            api.debugPrint("Bad reply from " + r.address + ": " + e.getMessage());
                        // A datagram that fails to decode is skipped and the wait goes on.
                        continue;
                    }
                    // Only a response carrying this request's id ends the call; any other decoded
                    // datagram is kept for monitorRequests.
                    if (r.command == SnmpAPI.GET_RSP_MSG && r.reqid == pdu.reqid)
                        return(r);
                    responses.addElement(r);
                }
            }
        } catch (IOException e) {
            throw new SnmpException("Send/receive error: " + e.getMessage());
        }
        timeouts.addElement(pdu);
        return(null);
    }

    /**
     * Returns the replies that matched no waiting request.
     */
    public SnmpPDU[] checkResponses() {
        synchronized (responses) {
            SnmpPDU[] r = new SnmpPDU[responses.size()];
            responses.copyInto(r);
            return(r);
        }
    }

    /**
     * Hands stray replies and timed-out requests to the API's client.
     */
    public void monitorRequests() {
        SnmpPDU[] r = checkResponses();
        for (int i = 0; i < r.length; i++) {
            // Only the copied replies are removed, so any added after the copy wait for the next
            // call.
            responses.removeElement(r[i]);
            api.client.callback(this, r[i], 0);
        }
        // Timed-out requests go to the client oldest first, each with reason 1.
        while (timeouts.size() > 0) {
            SnmpPDU p = (SnmpPDU)timeouts.elementAt(0);
            timeouts.removeElementAt(0);
            api.client.callback(this, p, 1);
        }
    }

    public SnmpSession(SnmpAPI api) {
        this.api = api;
    }
}
