/*
 * Serves one FTP client on its own thread. The constructor assigns the reply writer, configuration
 * and logs and then calls start; run sends the greeting and hands each control line to the
 * inherited parse method. USER and then PASS must succeed before the Permcheck object exists, and
 * every file operation resolves paths and access through that object. Transfers first call
 * dataconn to pick a data socket, then stream bytes while polling the control reader for ABOR, and
 * finally close and clear the data socket. Replies are a numeric code and text ending in CR, sent
 * before println's line separator.
 */
package netapp.daemons.ftpd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import netapp.io.waflFile;
import netapp.util.DirList;
import netapp.util.Login;
import netapp.util.Ls;
import netapp.util.Permcheck;

/**
 * This class holds the server side FTP implementation.
 */
public class Ftpd extends FtpdParser {

    /**
     * Set to true only at the very end of a successful pass; user clears it when a non-guest
     * session starts over.
     */
    public boolean logged_in; // we only like logged in users
    /**
     * Control socket. dataconn also falls back to it as the data socket when neither a PORT
     * address nor a passive listener is pending.
     */
    private Socket conn; // connection to client
    /**
     * Assigned by dataconn for one transfer and set back to null when that transfer ends.
     */
    private Socket data; // data connection (incoming or outgoing)
    /**
     * Listener created by passive. The first dataconn call after it accepts one connection on it
     * and then discards it.
     */
    private ServerSocket pasv; // server socket for DATA connection
    private String user; // name given to USER command
    /**
     * True after USER is accepted. The first PASS clears it, so a second PASS without a new USER
     * gets 503.
     */
    private boolean askpasswd;
    /**
     * Null until pass succeeds, and reset to null when a logged-in real user sends USER again.
     */
    private Permcheck permcheck; // wafl filesystem permission checker
    /**
     * Set by logout so the command loop in run stops before its next read.
     */
    private boolean closed; // socket has been 'closed'.
    private String remotehostname;
    private Logger xferlogwriter;
    private BufferedReader in; // commands from the client
    /**
     * Saved by renamefrom and read by the next renameto.
     */
    private String fromname; // rename from
    /**
     * Bytes sent between ABOR checks in a restarted binary send: checks happen at 1,000,000, then
     * 2,000,000, and so on.
     */
    static final long BIN_ABORT_PERIOD = 1000000;
    /**
     * In ASCII sends, ABOR is checked whenever the output byte count is an exact multiple of this
     * value.
     */
    static final long ASCII_ABORT_PERIOD = 100000;

    public void run() {

        setName("FTP Server Thread");

        // The greeting goes out before the read timeout is set. Reading only begins after it.
        reply(220, "netapp ftp server");

        closed = false; 
        // The resolved host name is kept for transfer log entries.
        remotehostname = conn.getInetAddress().getHostName();
        timeout = config.default_timeout;

        try {

            // The timeout is in seconds, so it is scaled to milliseconds; 300 becomes 300000. A
            // readLine that blocks longer throws InterruptedIOException, which leads to the 421
            // reply below.
            conn.setSoTimeout(timeout * 1000);

            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;

            // The loop ends when logout sets closed or when the client closes the connection and
            // readLine returns null.
            while (closed == false && (line = in.readLine()) != null)
                parse(line);

            // The logs are flushed only on this normal exit path, not after an exception.
            cmdlogwriter.flush();
            xferlogwriter.flush();

        } catch (SocketException e) {
            // Basically: client connection gone.
        } catch (InterruptedIOException e) {
            // The 421 reply goes through out, which writes to the same control socket that is
            // closed in the finally block.
            reply(421, "Timeout (" + timeout + " seconds): closing control connection.");
        } catch (IOException e) {
            // probably better to log.
        } finally {
            try {
                conn.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replies 530 and throws, so a caller that runs this first abandons the command when no login
     * has completed.
     */
    void check_login() throws ParseException {
        if (logged_in == false) {
            reply(530, "Please login with USER and PASS.");
            throw new ParseException("not logged in", 0);
        }
    }

    void syntax(boolean b) throws ParseException {
        if (b == false) {
            // params is the inherited text of the current command, echoed back in the 500 reply.
            reply(500, "'" + params + "': Command not understood.");
            throw new ParseException("ftp syntax error", 0);
        }
    }

    /**
     * Throws when the file is special or is not a regular file. Callers turn the message into
     * their 550 reply.
     */
    private void check_plain(waflFile file, String filename) throws IOException {
        if (file.isSpecial() || !file.isFile())
            throw new IOException("not a plain file");
    }

    private String connmsg(File file) {
        // For a 2048-byte file this returns " (2048 bytes)", which is added to the 150 reply.
        return " (" + file.length() + " bytes)";
    }

    /**
     * Chooses the data socket in order: a pending PORT address first, then a pending passive
     * listener, then the control socket itself. On failure it has already sent a 425 reply and
     * returns false, so callers just return. On success it has sent the 150 reply.
     */
    private boolean dataconn(String filename, String connmsg) {
        String typestring = (cmd_type == 'A') ? "ASCII" : "BINARY";

        try {
            if (use_PORT_addr) {
                InetSocketAddress target = new InetSocketAddress(PORT_addr, PORT_port);
                // A PORT target must be the same address as the client's control connection. Any
                // other host is refused with 425.
                if (!conn.getInetAddress().equals(target.getAddress())) {
                    // The flag is cleared on refusal as well as on success, so each PORT command
                    // serves at most one transfer attempt.
                    use_PORT_addr = false;
                    reply(425, "Can't build data connection to a host other than the client.");
                    return false;
                }
                data = new Socket(target.getAddress(), target.getPort());
                use_PORT_addr = false;
            } else if (pasv != null) {
                // accept blocks until the client connects. The listener is then closed, so each
                // PASV serves one transfer.
                data = pasv.accept();
                pasv.close();
                pasv = null;
            } else {
                data = conn;
            }
        } catch (UnknownHostException e) {
            reply(425, e.getMessage() + ": Can't build data connection.");
            return false;
        } catch (IOException e) {
            reply(425, e.getMessage() + ": Can't build data connection.");
            return false;
        }

        // The 150 reply is sent only after the socket exists, so the client never sees it for a
        // connection that failed.
        reply(150, "Opening " + typestring + " mode data connection for " + filename + connmsg + ".");

        return true;
    }

    void reply(int num, String msg) {
        // println appends the platform line separator after the explicit CR. reply(250, "x")
        // writes "250 x", then CR, then the separator.
        out.print(num);
        out.println(" " + msg + "\r");
    }

    void lreply(int num, String msg) {
        // The hyphen after the code marks a continuation line. A later reply with the same code
        // and a space ends the multi-line reply.
        out.print(num);
        out.println("-" + msg + "\r");
    }

    void ack(String s) {
        // ack("DELE") sends "250 DELE command successful.".
        reply(250, s + " command successful.");
    }

    void nack(String s) {
        reply(502, s + " command not implemented.");
    }

    /**
     * Check if a certain user is to be banned from the ftp site.
     */
    boolean checkuser(String username) {
        // A name is banned only if some line of /etc/ftpusers equals it exactly, with no trimming.
        // A missing or unreadable file bans no one.
        boolean found = false;

        try {
            FileInputStream file = new FileInputStream("/etc/ftpusers");
            BufferedReader datain = new BufferedReader(new InputStreamReader(file));
            String line;
            while (((line = datain.readLine()) != null)) {
                if (username.equals(line)) {
                    found = true;
                    break;
                }
            }
            file.close();
        } catch (FileNotFoundException ioe) {
            // Okay, no /etc/ftpusers file.
            return false;
        } catch (IOException ioe) {
            // Should log.
            return false;
        }
        return found;
    }

    /**
     * Looks up the home of the "ftp" account for this client address. Returns null when Login
     * throws, which user reports as an unknown user.
     */
    private String ftphomedir() {
        try {
            return new Login("ftp", null, conn.getInetAddress()).home;
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * User command, first part of login process.
     */
    public void user(String name) {
        if (logged_in) {
            // A guest session cannot switch users. A real user's session is reset so the new USER
            // starts from a logged-out state.
            if (guest != null) {
                reply(530, "Can't change user from guest login.");
                return;
            } else {
                logged_in = false;
                permcheck = null;
                pasv = null;
                askpasswd = false;
            }
        }

        user = name; // save user name
        // Cleared before the checks below. A non-null guest is what marks the session as anonymous
        // everywhere else in the class.
        guest = null;

        /* Check whether this is an anonymous login. */
        if (user.equals("ftp") || user.equals("anonymous")) {
            // If either anonymous name is listed, both "ftp" and "anonymous" are refused.
            if (checkuser("ftp") || checkuser("anonymous")) {
                reply(530, "User " + user + " access denied.");
            } else {
                guest = ftphomedir();

                if (guest != null) {
                    askpasswd = true;
                    reply(331, "Guest login ok, send ident as password.");
                } else
                    reply(530, "User " + user + " unknown.");
            }
        } else if (checkuser(user)) {
            reply(530, "User " + user + " access denied.");
        } else {
            reply(331, "Password required for " + user + ".");
            askpasswd = true;
        }
    }

    public void pass(String password) {
        Login login;

        // PASS is accepted only once, directly after a successful USER, and never while already
        // logged in.
        if (logged_in || !askpasswd) {
            reply(503, "Login with USER first.");
            return;
        }

        // Cleared before any check, so after a failed PASS the client must send USER again.
        askpasswd = false;

        if (password == null) {
            password = "";
        }

        /* Determine home, and initialize permission checking. */
        String wafl_user; // What wafl knows us as.
        String wafl_pass; // Our password according to wafl.

        if (guest == null) {
            // Ordinary users log in with their own credentials.
            wafl_user = user;
            wafl_pass = password;
        } else {
            // Anonymous users are checked as the "ftp" user.
            wafl_user = "ftp";
            // Guests are checked as "ftp" with a null password, so whatever they send as an ident
            // plays no part in the check.
            wafl_pass = null;
        }

        try {
            login = new Login(wafl_user, wafl_pass, conn.getInetAddress());
        } catch (IOException ioe) {
            reply(530, ioe.getMessage() + ".");
            return;
        }

        // A Login whose home is null or empty counts as a failed login.
        if (login.home == null || login.home.length() == 0) {
            reply(530, "Login incorrect.");
            return;
        }

        try {
            if (guest != null) {
                // Guests are rooted in the anonymous ftp directory.
                permcheck = new Permcheck(login, guest, true);
            } else {
                // A real user is rooted at "/" with a false flag, while a guest is rooted at the
                // anonymous directory with true.
                permcheck = new Permcheck(login, "/", false);
            }
        } catch (IOException ioe) {
            reply(530, (guest != null ? guest : "/") + ": " + ioe.getMessage() + ".");
            return;
        }

        /*
         * Guests start at their root; normal logins change to their
         * home directory.
         */
        try {
            // Only real users change to their home directory. Guests stay at the root of their
            // tree.
            if (guest == null)
                permcheck.chdir(login.home);
        } catch (IOException ioe) {
            reply(530, login.home + ": " + ioe.getMessage() + ".");
            return;
        }

        // Reached only after the login, the permission checker and the chdir have all succeeded.
        logged_in = true;

        if (guest != null)
            reply(230, "Guest login ok, access restrictions apply.");
        else
            reply(230, "User " + user + " logged in.");
    }

    public void logout(int clean) {
        try {
            // Closing the control socket and setting closed makes run's loop stop, either through
            // the flag or through a SocketException on the next read.
            conn.close();
        } catch (IOException e) {
        }
        closed = true;
    }

    public void passive() {
        try {
            // Port 0 asks the system for any free port.
            pasv = new ServerSocket(0);

            // The reported pasv address is the local address
            // of the control connection.

            byte[] addr = conn.getLocalAddress().getAddress();
            int port = pasv.getLocalPort();
            // The four address bytes and the port's high and low bytes are sent as unsigned
            // decimals. Port 50000 becomes "195,80", because 195*256+80 = 50000.
            reply(227, "Entering Passive Mode "
                    + "(" + (addr[0] & 255) + "," + (addr[1] & 255) + "," + (addr[2] & 255) + ","
                    + (addr[3] & 255) + "," + (port >> 8) + "," + (port & 255) + ")");
        } catch (IOException e) {
            reply(425, "Can't open passive connection.");
        }
    }

    public void retrieve(String filename) {
        waflFile file;

        try {
            // The file is opened with mode 0 and must be a plain file before any data connection
            // is opened.
            file = permcheck.open(filename, 0);
            check_plain(file, filename);
        } catch (IOException ioe) {
            reply(550, filename + ": " + ioe.getMessage() + ".");
            return;
        }

        try {
            long count = 0;
            long start = new Date().getTime(); // for xferlog
            long abort_count = BIN_ABORT_PERIOD;

            // dataconn has already sent the 425 reply when it fails.
            if (dataconn(filename, connmsg(file)) == false)
                return;

            switch (cmd_type) {
                case 'A':
                    count = asciiGet(new FileInputStream(file), data.getOutputStream());
                    break;
                case 'I':
                case 'L':
                    // A restarted binary send copies through a stream starting at the offset. A
                    // send from the start uses FastSend and polls it instead.
                    if (restart_point > 0) {
                        DataOutputStream send = new DataOutputStream(data.getOutputStream());
                        FileInputStream fin = new FileInputStream(file);
                        int bufsize = 4096;
                        byte[] chunk = new byte[bufsize];

                        long length;
                        try {
                            // Skipping is not safe against concurrent writes.
                            if ((length = fin.skip(restart_point)) != restart_point)
                                throw new IOException(filename + ": only skipped " + length + " bytes");
                            int nleft;
                            while ((nleft = fin.read(chunk, 0, bufsize)) != -1) {
                                send.write(chunk, 0, nleft);
                                count += nleft;
                                // With a 1,000,000-byte period, ABOR is checked once the count
                                // first reaches 1,000,000 and again at 2,000,000.
                                if (count >= abort_count) {
                                    abort_count += BIN_ABORT_PERIOD;
                                    if (checkAbort()) {
                                        throw new AbortException();
                                    }
                                }
                            }
                        } catch (IOException ioe) {
                            reply(550, ioe.getMessage() + ".");
                            // Closing send in the finally block closes the socket's stream.
                            // Clearing data makes the outer finally skip the socket.
                            data = null;
                            return;
                        } finally {
                            send.close();
                            fin.close();
                        }

                    } else {

                        // For this path the logged count is the file length, not a count of the
                        // bytes actually sent.
                        count += file.length();

                        FastSend fastsend = new FastSend(data, file);

                        // Wait for completion by polling. Be prepared to abort.
                        while (fastsend.done == false) {
                            if (checkAbort()) {
                                fastsend.stop();
                                throw new AbortException();
                            }
                            Thread.sleep(200); // Poll every 0.2 seconds.
                        }
                    }
                    break;
                default:
                    reply(550, "Unimplemented TYPE " + cmd_type + " in send_data");
                    data = null;
                    return;
            }

            // A final ABOR check after all data is sent still turns a completed send into an
            // aborted one.
            if (checkAbort())
                throw new AbortException();

            long stop = new Date().getTime();

            if (config.log_outgoing_xfers) {
                // The log entry has type "a" or "b", direction "o", and access "a" for a guest or
                // "r" for a real user.
                xferlog(stop - start, remotehostname, count, file.getAbsolutePath(), cmd_type == 'A' ? "a" : "b", "o",
                        guest != null ? "a" : "r", user);
            }

            reply(226, "Transfer complete.");
        } catch (FileNotFoundException ioe) {
            reply(551, filename + ": No such file or directory.");
        } catch (IOException ioe) {
            reply(426, "Data connection: " + ioe.getMessage());
        } catch (InterruptedException ioe) {
            reply(426, "Data connection: " + ioe.getMessage());
        } catch (AbortException ioe) {
            // The abort is logged as an ABOR command and answered with 426 and then 226, the two
            // replies a client expects after ABOR.
            cmdlog("ABOR");
            reply(426, "Transfer aborted. Data connection closed.");
            reply(226, "Abort successful.");
        } finally {
            try {
                if (data != null)
                    data.close();
            } catch (Exception e) {
            }
            // Cleared in every case, so the next transfer needs a new PORT, a new PASV, or falls
            // back to the control socket.
            data = null;
        }
    }

    /**
     * Sends the stream with each LF that is not preceded by CR expanded to CRLF. Returns the
     * number of bytes written. Both streams are closed on exit, including the socket's output.
     */
    public long asciiGet(InputStream in, OutputStream out) throws IOException, AbortException {
        long count = 0;
        BufferedInputStream fin = new BufferedInputStream(in, 4096);
        BufferedOutputStream send = new BufferedOutputStream(out, 4096);

        try {
            int last = 0;
            // restart_point is counted in expanded bytes, so a bare LF counts as two. For "a\nb"
            // with restart 3, reading 'a' and then the bare LF moves i to 3, and sending resumes
            // at 'b'.
            if (restart_point > 0) {
                int state;
                for (int i = 0; i < restart_point; i++) {
                    state = fin.read();
                    if (state == -1)
                        break;
                    else if (state == '\n' && last != '\r')
                        i++;
                    last = state;
                }
            }

            int state;
            while ((state = fin.read()) != -1) {
                // "x\n" goes out as "x\r\n" and adds 3 to count.
                if (state == '\n' && last != '\r') {
                    send.write('\r');
                    count++;
                };
                last = state;
                count++;
                send.write(state);
                if ((count % ASCII_ABORT_PERIOD) == 0) {
                    if (checkAbort()) {
                        throw new AbortException();
                    }
                }
            }
        }

        finally {
            send.close();
            fin.close();
        }
        return count;
    }

    /**
     * Check for ABOR on the control connection.
     */

    public boolean checkAbort() throws IOException {
        // Reads only when a line is already buffered, so it never blocks a transfer. A line
        // containing "ABOR" anywhere counts as an abort. Any other line is pushed back with reset
        // so the command loop still reads it.
        if (in.ready()) {
            in.mark(85);
            if (in.readLine().indexOf("ABOR") != -1) {
                return true;
            } else {
                in.reset();
            }
        }
        return false;
    }

    // In Ascii transfer mode, all lines should be terminated by <CRLF>
    public long asciiPut(InputStream in, BufferedOutputStream out) throws IOException {
        int state;
        int bare_lfs = 0;
        long count = 0;
        BufferedInputStream is = new BufferedInputStream(in, 4096);

        try {
            while ((state = is.read()) != -1) {
                byte ch = (byte) state;
                count++;
                // Only an LF read at the top of the loop is counted as bare. The LF of a CRLF is
                // consumed by the inner read and is never counted.
                if (ch == '\n')
                    bare_lfs++;
                if (ch == '\r') {
                    if ((state = is.read()) == -1)
                        break;
                    ch = (byte) state;
                    if (ch != '\n') {
                        out.write('\r');
                        count++;
                    }
                }
                out.write(ch);
            }
        } catch (EOFException e) {

        } finally {
            is.close();
        }

        if (bare_lfs > 0) {
            lreply(226, "WARNING! " + bare_lfs + " bare linefeeds received in ASCII mode");
            this.out.println("   File may not have transferred correctly.\r");
        }
        return count;
    }

    public void store(String filename, boolean append, boolean unique) {
        BufferedOutputStream data_out = null;
        waflFile file = null;
        RandomAccessFile raf = null;

        /* Handle unique */
        if (unique) {
            int i;

            // Tries name.1 through name.99 and keeps the first one whose stat fails with "No such
            // file or directory". If report.1 and report.2 exist, report.3 is used. Other stat
            // errors just move on to the next suffix.
            for (i = 1; i < 100; i++) {
                try {
                    permcheck.stat(filename + "." + i);
                } catch (IOException ioe) {
                    if (ioe.getMessage().startsWith("No such file or directory")) {
                        break;
                    }
                }
            }

            // The loop only reaches 100 when no free suffix was found.
            if (i == 100) {
                reply(452, "Unique file name cannot be created.");
                return;
            }

            filename = filename + "." + i;
        }

        /* Reuse an existing file when appending or restarting */
        if (append || restart_point > 0) {
            try {
                // Opens the existing file with mode 2. Any failure leaves file null, so the file
                // is created below with mode 0644.
                file = permcheck.open(filename, 2);
            } catch (IOException ioe) /* Falls back to creating the file */
            {
            }
        }

        try {
            if (file == null)
                file = permcheck.creat(filename, 0644);
        } catch (IOException ioe) {
            reply(553, filename + ": " + ioe.getMessage() + ".");
            return;
        }

        try {
            long count = 0;
            long start = new Date().getTime();

            if (dataconn(filename, "") == false)
                return;

            if (append || restart_point > 0) {
                raf = new RandomAccessFile(file, "rw");
                // Writing starts at the restart offset, or at the end of the file when appending
                // with no restart.
                raf.seek(restart_point > 0 ? restart_point : raf.length());
                // A FileOutputStream on the RandomAccessFile's descriptor writes at the position
                // that seek set.
                data_out = new BufferedOutputStream(new FileOutputStream(raf.getFD()), 4096);
            } else
                data_out = new BufferedOutputStream(new FileOutputStream(file), 4096);

            byte[] chunk = new byte[4096];

            switch (cmd_type) {
                case 'A':
                    // The stored file is reopened and read from its start. Each LF adds one extra
                    // count, mirroring the CRLF expansion the client counted. For stored "a\nb"
                    // and restart 3, the position ends just after the LF, at byte 2.
                    if (restart_point > 0) {
                        try {
                            int skip = 0;
                            raf.close();
                            data_out.close();
                            raf = new RandomAccessFile(file, "rw");
                            for (skip = 0; skip < restart_point; skip++)
                            {
                                if (raf.read() == '\n')
                                    skip++;
                            }
                            data_out = new BufferedOutputStream(new FileOutputStream(raf.getFD()), 4096);
                        } catch (EOFException e) {
                            throw new IOException(filename + ": read end of file");
                        }
                    }

                    // asciiPut is given data_out, so converted bytes land at the position prepared
                    // above.
                    count += asciiPut(data.getInputStream(), data_out);
                    break;

                case 'I':
                case 'L':
                    int nread;

                    // Copies 4096-byte chunks until the client closes the data connection.
                    DataInputStream data_in = new DataInputStream(data.getInputStream());

                    try {
                        while ((nread = data_in.read(chunk)) != -1) {
                            data_out.write(chunk, 0, nread);
                            count += nread;
                        }
                    }

                    finally {
                        data_in.close();
                    }
                    break;

                default:
                    // An unknown type becomes a 550 reply through the IOException handler below.
                    throw new IOException("Unimplemented TYPE " + cmd_type + " in receive_data");
            }

            long stop = new Date().getTime();

            if (config.log_incoming_xfers) {
                xferlog(stop - start, remotehostname, count, file.getAbsolutePath(), cmd_type == 'A' ? "a" : "b", "i",
                        guest != null ? "a" : "r", user);
            }

            // The unique reply names the chosen file, so the client learns which suffix was used.
            if (unique)
                reply(226, "Transfer complete (unique file name:" + filename + ").");
            else
                reply(226, "Transfer complete.");

        } catch (IOException ioe) {
            reply(550, ioe.getMessage() + ".");
        } finally {
            try {
                // data_out writes to raf's descriptor: flush it before raf closes that descriptor.
                if (data_out != null)
                    data_out.close();
                if (raf != null) {
                    raf.close();
                }
                if (data != null)
                    data.close();
            } catch (Exception e) {
            }
            // Cleared whether the transfer succeeded or failed.
            data = null;
        }
    }

    public void renamefrom(String name) {
        try {

            // stat only proves that the name exists. Nothing changes until RNTO.
            permcheck.stat(name);

            fromname = name;
            reply(350, "File exists, ready for destination name");

        } catch (IOException ioe) {
            reply(550, name + ": " + ioe.getMessage() + ".");
        }
    }

    public void renameto(String name) {
        try {

            // Uses the name saved by the latest successful RNFR.
            permcheck.rename(fromname, name);
            ack("RNTO");

        } catch (IOException ioe) {
            reply(550, "rename " + fromname + " to " + name + ": " + ioe.getMessage() + ".");
        }
    }

    public void delete(String filename) {
        try {
            permcheck.unlink(filename);
            ack("DELE");
        } catch (IOException ioe) {
            reply(550, filename + ": " + ioe.getMessage() + ".");
        }
    }

    /**
     * Writes a listing of arg to out. A directory must also open with mode 0, which checks read
     * access beyond what stat proves. Errors are written as text into the same output, not sent as
     * a reply code.
     */
    private void list0(PrintWriter out, String arg) {
        waflFile file;

        /* First check we got at least read access */
        try {
            file = permcheck.stat(arg);
            if (file.isDirectory())
                permcheck.open(arg, 0);
        } catch (IOException ioe) {
            out.println(arg + ": " + ioe.getMessage() + ".");
            return;
        }

        if (file.isDirectory())
            Ls.dir(out, file);
        else
            Ls.file(out, arg, file);
    }

    public void list(String arg) {
        if (dataconn("LIST", "") == false)
            return;

        try {
            DataOutputStream dataBuffer = new DataOutputStream(data.getOutputStream());
            // The writer does not flush automatically. close flushes the listing and closes the
            // data socket's stream.
            PrintWriter out = new PrintWriter(dataBuffer, false);

            list0(out, arg);
            out.close();

            // The reply is 226 even when list0 wrote an error line instead of a listing.
            reply(226, "Transfer complete.");
        } catch (IOException ioe) {
            reply(550, ioe.getMessage() + ".");
        }

        data = null;
    }

    /**
     * When the listing is empty, stat on the name makes a missing name raise an error instead of
     * producing an empty reply.
     */
    private void nlst0(PrintWriter out, String directory, String sep) throws IOException {
        DirList list;

        try {
            list = new DirList(permcheck, directory);
            if (!list.hasMoreElements())
                permcheck.stat(directory); // nothing matched: a missing name is an error

            while (list.hasMoreElements()) {
                String name = (String) list.nextElement();
                out.println(name + sep);
            }
        } catch (IOException e) {
            // On failure the writer is closed, which ends the data connection before the caller
            // sends its 550 reply.
            out.close();
            throw e;
        }
    }

    public void nlst(String pathname) {
        if (dataconn("LIST", "") == false)
            return;

        try {
            DataOutputStream dataBuffer = new DataOutputStream(data.getOutputStream());
            PrintWriter out = new PrintWriter(dataBuffer, false);

            // In ASCII type each name gets CR before println's separator. Other types get no CR.
            nlst0(out, pathname, cmd_type == 'A' ? "\r" : "");
            out.close();

            reply(226, "Transfer complete.");
        } catch (IOException ioe) {
            reply(550, pathname + ": " + ioe.getMessage() + ".");
        }

        data = null;
    }

    public void statcmd() {
        lreply(211, "FTP server status: NetApp 1.0");

        if (logged_in) {
            if (guest != null)
                out.println("     Logged in anonymously\r");
            else
                out.println("     Logged in as " + user + "\r");
        } else if (askpasswd)
            out.println("     Waiting for password\r");
        else
            out.println("     Waiting for user name\r");

        /* Transfer type */
        out.print("     TYPE: ");
        switch (cmd_type) {
            case 'A':
                out.print("Ascii, FORM: Nonprint");
                break;
            case 'I':
                out.print("Image");
                break;
            case 'L':
                out.print("Local 8");
                break;
        }

        out.println("; STRUcture: File; transfer MODE: Stream\r");

        // Reports the first state that holds: an open data socket, then a pending passive
        // listener, then a pending PORT.
        if (data != null) {
            out.println("     Data connection open\r");
        } else if (pasv != null) {
            out.println("     in Passive mode");
        } else if (use_PORT_addr)
            out.println("     PORT");
        else
            out.println("     No data connection\r");

        reply(211, "End of status");
    }

    public void statfile(String arg) {
        lreply(211, "status of " + arg);
        // The listing goes over the control connection between the 211- line and the closing 211
        // line.
        list0(out, arg);
        reply(211, "End of Status");
    }

    public void makedir(String arg) {
        try {
            permcheck.mkdir(arg);
            ack("MKD");
        } catch (IOException ioe) {
            reply(550, arg + ": " + ioe.getMessage() + ".");
        }
    }

    public void removedir(String arg) {
        try {
            permcheck.rmdir(arg);
            ack("RMD");
        } catch (IOException ioe) {
            reply(550, arg + ": " + ioe.getMessage() + ".");
        }
    }

    public void chdir(String arg) {
        try {
            permcheck.chdir(arg);
            ack("CWD");
        } catch (IOException ioe) {
            reply(550, arg + ": " + ioe.getMessage() + ".");
        }
    }

    public void pwd() {
        reply(257, "\"" + permcheck.cwd() + "\" is current directory.");
    }

    public void sizecmd(String filename) {
        long size = 0;
        waflFile file;

        try {
            file = permcheck.open(filename, 0);
            check_plain(file, filename);
        } catch (IOException ioe) {
            reply(550, filename + ": " + ioe.getMessage() + ".");
            return;
        }

        // In ASCII type the size is the expanded byte count, the same count asciiGet would send:
        // "a\nb\n" is 4 bytes on disk and reports 6.
        switch (cmd_type) {
            case 'A':
                try {
                    int state;
                    int last = 0;

                    // We need to actually *read* the entire file,
                    // since file length might not match up with
                    // eventual ascii invocation size.

                    BufferedInputStream bi = new BufferedInputStream(new FileInputStream(file));

                    while ((state = bi.read()) != -1) {
                        size++;
                        if (state == '\n' && last != '\r')
                            size++;
                        last = state;
                    }
                    bi.close();

                } catch (FileNotFoundException e) {
                    reply(550, filename + ": No such file or directory.");
                    return;
                } catch (IOException e) {
                    reply(425, filename + ": " + e.getMessage());
                    return;
                }
                break;

            case 'I':
            case 'L':
                // Binary types report the length on disk unchanged.
                size = file.length();
                break;
            default:
                reply(504, "SIZE not implemented for Type " + cmd_type + ".");
                return;
        }
        reply(213, String.valueOf(size));
    }

    public void modtimecmd(String filename) {
        Date time;

        try {
            waflFile file = permcheck.stat(filename);
            check_plain(file, filename);

            time = new Date(file.lastModified());
        } catch (IOException ioe) {
            reply(550, filename + ": " + ioe.getMessage() + ".");
            return;
        }

        // The modification time is formatted in UTC as 14 digits, year first and seconds last.
        SimpleDateFormat mdtmFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        mdtmFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        reply(213, mdtmFormat.format(time));
    }

    /**
     * Write log entry for file transfer.
     *
     * @param elapsed
     * Transfer time in milliseconds.
     * @param dest
     * Remote host.
     * @param filesize
     * Size of file transferred in bytes.
     * @param filename
     * Name of file transferred.
     * @param transflag
     * Type of transfer. Either a for ascii or b for binary.
     * @param dir
     * Direction of transfer. Either o for outward (get) or i for
     * inward (put).
     * @param access_mode
     * Access mode: a for anonymous or r for real user.
     * @param username
     * User name of remote user.
     */
    public void xferlog(long elapsed, String dest, long filesize, String filename, String transflag, String dir,
                        String access_mode, String username) {
        // Guest transfers are filtered by log_anon_xfers and real-user transfers by
        // log_real_xfers, on top of the direction checks made by callers.
        if (guest != null) {
            if (!config.log_anon_xfers) {
                return;
            }
        } else if (!config.log_real_xfers) {
            return;
        }

        Date time = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd HH:mm:ss yyyy");

        // Adding 500 before dividing rounds to the nearest second: 1499 ms logs 1 and 1500 ms logs
        // 2.
        xferlogwriter.println(time, formatter.format(time) + " " + (elapsed + 500) / 1000 + // Transfer time in
                                                                                            // seconds
                " " + dest + " " + filesize + " " + filename + // Filename should be full pathname
                " " + transflag + " " + dir + " " + access_mode + " " + username);
    }

    public Ftpd(Logger cmdlog, Logger xferlog, int pid, Socket conn) throws IOException {
        this.conn = conn;
        // Sessions start in ASCII type until the client changes it.
        this.cmd_type = 'A';
        this.cmd_form = 'F'; // per spec

        // Auto-flush sends each reply as soon as println runs.
        this.out = new PrintWriter(conn.getOutputStream(), true);
        this.config = new Ftpaccess();
        this.pid = pid;
        this.cmdlogwriter = cmdlog;
        this.xferlogwriter = xferlog;

        // start is called last, after every field that run uses has been assigned.
        start();
    }
}
