/*
 * Opens a TCP connection and strips telnet option negotiation out of the bytes it receives.
 * receive reads one chunk and passes it through protocol, a byte-by-byte state machine. That
 * machine writes replies to the server's DO/DONT/WILL/WONT requests straight back onto the socket
 * and returns only the data bytes. The state field persists across calls, so a command split over
 * two reads is still parsed correctly. connect must be called before receive, send or disconnect.
 */
package netapp.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class Telnet {

    protected final static boolean DEBUG = false;

    protected static BufferedWriter dbgout;

    protected final static String dbgfile = "/etc/java/Telnet.out";

    public static void debug(String what) {
    }

    /*  State Table  */

    protected final static byte S_DATA = 0;
    /**
     * These states record how much of an IAC command has been read so far: the IAC byte alone, or
     * IAC followed by a verb that still waits for its option byte.
     */
    protected final static byte S_IAC = 1;
    protected final static byte S_IACWILL = 2;
    protected final static byte S_IACDO = 3;
    protected final static byte S_IACWONT = 4;
    protected final static byte S_IACDONT = 5;

    /*  TELNET OPTION BYTES */

    protected final static byte IAC = (byte)0377;
    protected final static byte DONT = (byte)0376;
    protected final static byte DO = (byte)0375;
    protected final static byte WONT = (byte)0374;
    protected final static byte WILL = (byte)0373;
    protected final static byte ECHO = (byte)0x01;

    protected final static byte SGA = (byte)0x03;


    /**
     * Carries parser position between receive calls; connect resets it to S_DATA.
     */
    protected byte state;
    protected Socket socket;
    protected BufferedInputStream inputStream;
    protected BufferedOutputStream outputStream;

    public Telnet() {
    }

    public void connect(String host, int port) throws IOException {
        connect(host, port, null, 0);
    }
    public void connect(String host, int port, InetAddress localIp, int localPort) throws IOException {
        if (localIp == null)
            socket = new Socket(host, port);     // open the connection.
        else
            socket = new Socket(host, port, localIp, localPort);     // open the connection.


        inputStream = new BufferedInputStream(socket.getInputStream());    // get input stream
        outputStream = new BufferedOutputStream(socket.getOutputStream());  // get the output stream
        // A fresh connection starts in data mode, so state left over from an earlier connection
        // cannot swallow the first bytes.
        state = S_DATA;
    }

    public void disconnect() throws IOException {
    // Each close is attempted separately and its exception is discarded, so one failure does not
    // leave the other resources open.
    try {
            inputStream.close();
        }catch (Exception e) {}
        try {
        outputStream.close();
    }catch (Exception e) {}
    try {
        socket.close();
    }catch (Exception e) {}
    }

    public byte[] receive() throws IOException {
        int l = 0, x;
        byte buff[];
        byte rbuff[];

        // When nothing is buffered yet, an 8192-byte buffer is used and read blocks until data
        // arrives.
        x = inputStream.available();
        if (x == 0) x = 8192;
        rbuff = new byte[x];
        l = inputStream.read(rbuff);
        // End of stream is reported as an exception, which ends TelnetSession's receive loop.
        if (l < 0) throw new IOException("Connection closed.");
        // Handle the telnet options
        buff = protocol(rbuff, l);

        return buff;
    }

    public void send(byte buff[]) throws IOException {
        outputStream.write(buff);
        outputStream.flush();
    }

    /**
     * The output is never longer than the input, because command bytes are dropped and an escaped
     * IAC pair becomes one byte, so len is enough for out.
     */
    protected byte[] protocol(byte in[], int len) throws IOException {
    int i,d;
    byte option;
    byte out[] = new byte[len];
    byte raw[] = new byte[3];

    d = 0;
    // Every reply has the form IAC, verb, option, so only bytes 1 and 2 change per reply.
    raw[0] = IAC;
    for (i=0; i < len;) {
        option = in[i++];
        switch (state) {
        case S_DATA:
            if (option == IAC)
            state = S_IAC;
            else
            out[d++] = option;
            break;
        case S_IAC:
            switch (option) {
            case DO:
            state = S_IACDO;
            break;
            case DONT:
            state = S_IACDONT;
            break;
            case WILL:
            state = S_IACWILL;
            break;
            case WONT:
            state = S_IACWONT;
            break;
            // A doubled IAC stands for one literal data byte with the same value.
            case IAC:
            state = S_DATA;
            out[d++] = option;
            break;
            // Any other byte after IAC is discarded, and parsing returns to data mode.
            default:
            state = S_DATA;
            break;
            }
            break;
        // The server asks us to enable an option: we agree for ECHO and SGA and refuse all others
        // with WONT.
        case S_IACDO:
            switch (option) {
            case ECHO:
            raw[1] = WILL;
            break;
            case SGA:
            raw[1] = WILL;
            break;
            default:
            raw[1] = WONT;
            break;
            }
            raw[2] = option;
            send(raw);
            state = S_DATA;
            break;
        // A request to disable an option is always answered with WONT for that option.
        case S_IACDONT:
            switch (option) {
            default:
            raw[1] = WONT;
            raw[2] = option;
            send(raw);
            state = S_DATA;
            break;
            }
            break;
        // The server offers to enable an option: we accept ECHO and SGA with DO and decline all
        // others with DONT.
        case S_IACWILL:
            switch (option) {
            case ECHO:
            raw[1] = DO;
            break;
            case SGA:
            raw[1] = DO;
            break;
            default:
            raw[1] = DONT;
            break;
            }
            raw[2] = option;
            send(raw);
            state = S_DATA;
            break;
        case S_IACWONT:
            switch (option) {
            default:
            raw[1] = DONT;
            raw[2] = option;
            send(raw);
            state = S_DATA;
            break;
            }
            break;
        default:
            state = S_DATA;
            break;
        }
    }

    // Trims the result to the d data bytes that were actually kept.
    byte rc[] = new byte[d];
    System.arraycopy(out, 0, rc, 0, d);

    return rc;
    }
}
