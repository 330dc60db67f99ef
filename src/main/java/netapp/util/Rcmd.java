package netapp.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Rcmd {
    protected static final boolean DEBUG = false;
    protected static String dbgfile = "/etc/java/Rcmd.out";
    /**
     * Ends each field sent to rshd.
     */
    private static final String C_NULL = "\0";

    public static final int RSH_PORT = 514;

    protected Socket socket1;
    protected Socket socket2;
    protected BufferedInputStream stdout;
    protected BufferedInputStream stderr;
    protected BufferedOutputStream stdin;
    protected BufferedOutputStream control;
    protected BufferedWriter dbgout;
    private boolean useStdErr;
    private boolean isConnected = false;

    protected void debug(String str) {
    }

    public void connect(String hostname,
                        int port,
                        String username,
                        String password,
                        String command) throws IOException {
        // remote shell socket
        this.socket1 = new Socket(hostname, port);

        // get a pair of streams for the socket we just opened
        this.stdout = new BufferedInputStream(this.socket1.getInputStream());
        this.stdin = new BufferedOutputStream(this.socket1.getOutputStream());
    
        if (useStdErr) {
            // send the port of a local server socket to rshd,
            // which connects back to it for stderr & control
            ServerSocket ss = new ServerSocket(0);
            // The port must be sent before accept(), which blocks until rshd reads it and connects
            // back.
            writeStdin((Integer.toString(ss.getLocalPort()) + C_NULL).getBytes());
            // wait for rshd to connect on the server socket
            this.socket2 = ss.accept();
            // get input & output streams on this new socket for stderr & control
            this.stderr = new BufferedInputStream(this.socket2.getInputStream());
            this.control = new BufferedOutputStream(this.socket2.getOutputStream());
            // Only the listening socket is closed; socket2 stays open for stderr and control.
            ss.close();
        }
        else {
            // send a C_NULL to the rsh daemon
            writeStdin(C_NULL.getBytes());
        }
    
        // send username, username:password, remote_cmd, all seperated with C_NULL
        //
        String crud = username + C_NULL + username + ":" + password +
                      C_NULL + command + C_NULL;
        // The username is sent twice; the second copy carries ':' and the password in the same
        // field.
        writeStdin(crud.getBytes());
    
        // rshd returns a byte of response, 0=success
        int ret = this.stdout.read();
        // A read of -1 (stream ended before any reply) also takes this path; readLine then gives
        // null, so the message is null.
        if (ret != 0) {
            // !=0: rest of response is a \n-terminated string describing error
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.stdout));
            String error = reader.readLine();
            throw new IOException(error);
        }

        this.isConnected = true;
    }

    public void disconnect() throws IOException {
        // Each close is wrapped on its own so one failure does not skip the rest. Without the
        // stderr channel, control and socket2 are null, and those calls fail silently.
        try { this.stdin.close(); } catch (Exception e) { }
        try { this.stdout.close(); } catch (Exception e) { }
        try { this.socket1.close(); } catch (Exception e) { }
        try { this.control.close(); } catch (Exception e) { }
        if (useStdErr) {
            try { this.stderr.close(); } catch (Exception e) { }
        }
        try { this.socket2.close(); } catch (Exception e) { }
        this.isConnected = false;
    }

    public void closeStdout() {
        try { this.stdout.close(); } catch (Exception e) { }
        // A null field marks stdout as finished for canDisconnect.
        this.stdout = null;
    }

    public void closeStderr() {
        if (useStdErr) {
            try { this.stderr.close(); } catch (Exception e) { }
        }
        // Without the stderr channel, this field was never set, so canDisconnect depends on stdout
        // alone.
        this.stderr = null;
    }

    /**
     * Both reader threads must have closed their stream before the sockets are torn down.
     */
    public boolean canDisconnect() {
        return (this.stderr == null && this.stdout == null);
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public byte[] readStdout() throws IOException {
        return readOutput(this.stdout);
    }

    public byte[] readStderr() throws IOException {
        if (useStdErr) {
            return readOutput(this.stderr);
        }
        // There is no stderr channel, so there is nothing to read.
        return null;
    }

    /**
     * Read from the given stream.
     * @param strm
     * @return data read from stream
     * @throws IOException
     */
    protected byte[] readOutput(InputStream strm) throws IOException {
        int size = strm.available();
        // set size to at least 1 byte (no 0-size reads)
        if (size <= 0) {
            // With available() at 0, a one-byte read blocks until data or end of stream arrives
            // instead of returning at once.
            size = 1;
        }
        byte[] bytes = new byte[size];
        int read = strm.read(bytes, 0, bytes.length);
        
        if (read < 0) {
            throw new IOException("Connection closed.");
        }
        if (size == read) {
            // easy case: done!
            return bytes;
        }
        // For example, available() reported 10 but read returned 4, so a 4-byte copy is returned.
        if (read > 0) {
            // create new byte[] of correct size, copy to it, return the copy
            byte[] rval = new byte[read];
            System.arraycopy(bytes, 0, rval, 0, read);
            return rval;
        }
        // 0 bytes were read.
        return new byte[0];
    }

    public void writeStdin(byte[] bytes) throws IOException {
        this.stdin.write(bytes);
        // Flushes every write, because the handshake waits on rshd's reply to data that would
        // otherwise sit in the buffer.
        this.stdin.flush();
    }

    public void writeControl(byte[] bytes) throws IOException {
        this.control.write(bytes);
        this.control.flush();
    }

    public Rcmd() {
        // The default opens the separate stderr/control connection.
        useStdErr = true;
    }

    public Rcmd(boolean useStdErr) {
        this.useStdErr = useStdErr;
    }
}
