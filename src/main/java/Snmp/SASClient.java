package Snmp;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
* This class runs at each client (web browser) which is intended to
* access the local network with HTTP server. This class connects to
* the HTTP server which interprets each request and generates DGRAM
* packet to the devices at the local network.
*/
public class SASClient {
    /**
     * These command codes are written as ints ahead of each request and must match what the applet
     * host expects.
     */
    static int SAS_OPEN = 1;
    static int SAS_SEND = 2;
    static int SAS_RECEIVED = 3;
    static int SAS_CLOSE = 4;
    static int SAS_SAVE = 5;
    static int SAS_ERROR = 6;

    public boolean connected = false;
    Socket sock;
    DataInputStream inp;
    DataOutputStream outp;
    boolean DEBUG = false;

    int port;
    int len;
    byte[] data;
    String remoteHost;

        /**
        SASClient connects to the HTTP server.

        @param applet Applet object.
        @param debug  unused.
        */
    public SASClient(Applet applet, boolean debug ) throws SnmpException{
        int sproxyPort = 0;
        DataInputStream fetchPort;

        //
        // Find information about the Applet's host
        //
        String appletHost = applet.getCodeBase().getHost();
        // With an empty codebase host the constructor returns with no socket, and connected stays
        // false.
        if(appletHost.equals("")) {
            return;
        }

        //
        // Fetch sproxyPort and open the Socket
        //
        try{
	  // The proxy port is read from a document named SASocketPort, resolved relative to the
	  // applet's document base, as a single writeUTF string.
	  URL url = new URL(applet.getDocumentBase(),"SASocketPort");
	  fetchPort = new DataInputStream(url.openStream());
	  String pString =fetchPort.readUTF();
          sproxyPort = Integer.parseInt(pString);
          InetAddress addr = InetAddress.getByName(appletHost);	  
          // The third argument asks for a stream socket.
          sock = new Socket (addr, sproxyPort, true);
          outp = new DataOutputStream(sock.getOutputStream());
          inp = new DataInputStream(sock.getInputStream());
	        }catch (Exception e) {
     // The error is printed only once a port was parsed; the exception is always thrown.
     if (sproxyPort != 0)
      System.err.println("Failed to connect: "+appletHost+":"+sproxyPort+" - "+e);
    throw new SnmpException("Error: Connecting to Applet Host : "+e);
       }

       // Reached only after the socket and both streams exist.
       connected = true;
    }

        /**
        Send message to Applet Host. Applet Host will treat this request
        as a request for opening a socket on the given port.

        @param l_port Port number to open.
        */
    void open(int l_port) {
        try {
            // Failures are only printed, so the caller cannot tell whether the open request
            // reached the host.
            outp.writeInt(SAS_OPEN);
            outp.writeInt(l_port);
        }
        catch(IOException e){
            System.err.println("Error opening socket at applet host.");
        }
    }

        /**
        Send message to Applet Host. Applet Host will treat this request
	as a request sending DGRAM packet with given port number.

        @param d_host Target peer or device network address.
        @param d_port Port number at the target system.
        @param d_data Bytes array containing some data to send.
        @exception IOException Result code will be passed if there an error occurred.
        */
    public void send(String d_host, int d_port, byte[] d_data) throws IOException {
        // Wire order is code, host, port, length, then the bytes; the receiver must read the
        // fields in this same order.
        outp.writeInt(SAS_SEND);
        outp.writeUTF(d_host);
        outp.writeInt(d_port);
        int n = d_data.length;
        outp.writeInt(n);
        outp.write(d_data, 0, n);
        return;
    }

        /**
        Send message to Applet Host. Applet Host will treat this request
        as a request for saving a file with the given name.

        @param filename Name of the file to be stored.
        @param d_data Bytes array containing some data to send.
        @exception IOException Result code will be passed if there an error occurred.
        */
    public void saveFile(String filename, byte[] d_data) throws IOException {
        // Same framing as send but without host and port: code, filename, length, bytes.
        outp.writeInt(SAS_SAVE);
        outp.writeUTF(filename);
        int n = d_data.length;
        outp.writeInt(n);
        outp.write(d_data, 0, n);
        return;
    }

        /**
        Reads a packet passed on by the Applet Host and stores its
        sender host, port and data.

        @exception SnmpException Result code will be passed if an error occurred.
        */
    public void receive () throws SnmpException{
        int result;
        try {
            // Anything other than a RECEIVED reply is treated as an error.
            result = inp.readInt();
            if(result != SAS_RECEIVED)
                throw new SnmpException("Receive error");

            remoteHost = inp.readUTF();
            port = inp.readInt();
            len = inp.readInt();
            // A negative length is rejected before anything is allocated.
            if (len < 0)
                throw new SnmpException("Receive error");
            // remoteHost, port, len and data are overwritten on every call.
            data = readData(len);
        }catch(IOException e) {
            throw new SnmpException("Receive error");
        }
    }

    private byte[] readData(int n) throws IOException {
        // Reads in chunks of at most 8192 bytes, so a large claimed length does not allocate the
        // whole buffer up front; a short stream ends with readFully throwing.
        byte[] chunk = new byte[Math.min(n, 8192)];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
        int remaining = n;
        while (remaining > 0) {
            int k = Math.min(remaining, chunk.length);
            inp.readFully(chunk, 0, k);
            buf.write(chunk, 0, k);
            remaining -= k;
        }
        return buf.toByteArray();
    }

        /**
        Send message to Applet Host. Applet Host will treat this request
        as a request for closing connection. This method should be called at
        the end of session.
        */
    public void close (){
        try {
        // Write errors are ignored and the socket itself is not closed here.
        outp.writeInt(SAS_CLOSE);
        }
        catch(IOException e){;}
    }
}
