/*
 * Runs one telnet connection on its own thread and passes the server's output to a TelnetClient.
 * Until the session is marked authenticated, each received chunk is checked for a login or
 * password prompt, and stored credentials are sent in reply. Input from the client is dropped
 * during that phase. After credentials are sent, output is held back until the prompt lines are
 * skipped. The thread starts in the constructor, so a session returned by getInstance is already
 * reading.
 */
package netapp.util;

import java.io.IOException;
import java.net.InetAddress;

public class TelnetSession extends Thread {

    protected final static boolean DEBUG = false;

    protected void debug(String what) {
    }

    public static final String LOGINPROMPT = "ogin:";
    public static final String PASSWDPROMPT = "word:";

    protected boolean authenticated;
    protected String username;
    protected String password;
    protected TelnetClient client;
    protected Telnet telnet;
    protected String accumulate = "";
    protected int skipPromptLines = 0;

    /**
     * Convenience overload that binds no particular local address or port.
     */
    public static TelnetSession getInstance(String host, int port,
                                            String username,
                                            String password,
                                            TelnetClient client) throws IOException
    {
        return getInstance(host, port, null, 0, username, password, client);
    }

    public static TelnetSession getInstance(
            String host, int port,
            InetAddress localIp, int localPort,
            String username,
            String password,
            TelnetClient client
            ) throws IOException {

        Telnet telnet = new Telnet();

        // The connection is made before the session exists; if connect throws, no thread is
        // started.
        telnet.connect(host, port, localIp, localPort);
        return new TelnetSession(telnet, username, password, client);
    }

    public void disconnect() {
        if (telnet != null)
            try { telnet.disconnect(); } catch (IOException e) {}
    }

    public void sendStdin(byte data[]) throws IOException {
        // Don't allow input from the client during the auth phase
        if ((telnet != null) && authenticated)
            telnet.send(data);
    }

    protected void cleanup() {
        try { telnet.disconnect(); } catch (Exception e) {}
    }

    protected void receiveAndForward() throws IOException {
        String part;

        part = new String(telnet.receive()); // receive response

        if (!authenticated) {
            String s = part.trim();
            // A login prompt gets the username and password together, each ended by CR, and two
            // prompt lines are marked to be skipped.
            if (s.indexOf(LOGINPROMPT) >= 0) {
                // We must send the username and the password

                String line = username+"\r"+password+"\r";
                telnet.send(line.getBytes());
                skipPromptLines = 2;
                authenticated = true;
            } else if (s.indexOf(PASSWDPROMPT) >= 0) {
                // We have to send the password

                String line = password+"\r";
                telnet.send(line.getBytes());
                skipPromptLines = 1;
                authenticated = true;
            } else if ((part.length() > 0) &&
                    (part.getBytes()[0] != 13) &&
                    !part.endsWith("\n")) {

                // There is no login / password session
                authenticated = true;
            }
        }

        // While skipping, output accumulates until a ':' followed by a '\n' is found once per
        // skipped line. Example with one line to skip: "Password: \r\nfiler> " gives ':' at 8 and
        // '\n' at 11, so "\nfiler> " is forwarded. Until that happens, return without forwarding
        // anything.
        if (skipPromptLines > 0) {
            accumulate += part;
            int pos = 0;
            for (int i=0; i < skipPromptLines; i++) {
                if (pos != -1)
                    pos = accumulate.indexOf(":", pos);
                if (pos != -1)
                    pos = accumulate.indexOf("\n", pos);
            }
            if (pos != -1) {
                skipPromptLines = 0;
                part = accumulate.substring(pos);
            } else {
                return;
            }
        }


        // Forward the response

        client.writeTelnetStdout(part);
    }

    /**
     * Loops until receive throws, for example when the server closes the connection; the client is
     * then told to close, and finally the connection is disconnected again, with errors ignored.
     */
    public void run() {

        try {
            while (true) {
                receiveAndForward();
            }
        } catch (IOException e) {
            try {
                telnet.disconnect();
                client.closeTelnetClient();
            } catch (IOException ioe) {
            }
        } finally {
            cleanup();
        }
     }

    protected TelnetSession(Telnet s, String username, String password, TelnetClient client) {
        // Adds a "telnet-" prefix to the default thread name.
        setName("telnet-"+getName());
        this.client = client;
        authenticated = false;
        this.username = username;
        this.password = password;

        telnet = s;
        // Starts the thread last, after every field it reads has been set.
        start();
    }
}
