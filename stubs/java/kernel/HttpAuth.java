// Stand-in for the appliance's kernel: its web server's Basic authorization. Requests for the
// admin servlets carry "Authorization: Basic base64(user:password)"; the user must log in against
// /etc/passwd (netapp.util.Login, as the telnet console does). Otherwise the answer is 401.
package kernel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import netapp.util.Base64;
import netapp.util.Login;

public class HttpAuth {
	/** True (and a 401 sent, the socket closed) if the request's headers (name, value, ...) do not log in. */
	static boolean refused(Socket s, String proto, Vector headers) throws IOException {
		for (int i = 0; i + 1 < headers.size(); i += 2) {
			String v = (String) headers.elementAt(i + 1);
			if (((String) headers.elementAt(i)).equalsIgnoreCase("Authorization") && v.startsWith("Basic ")) {
				String up = new String(Base64.decode(v.substring(6)));
				int c = up.indexOf(':');
				try {
					if (c > 0 && new Login(up.substring(0, c), up.substring(c + 1), s.getInetAddress()).name != null)
						return false;
				} catch (IOException e) {
				}
			}
		}
		String body = "<html><head><title>401 Unauthorized</title></head><body><h1>401 Unauthorized</h1></body></html>\r\n";
		OutputStream out = s.getOutputStream();
		out.write((proto + " 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"Administration\"\r\n"
			+ "Content-Type: text/html\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
		out.flush();
		s.close();
		return true;
	}
}
