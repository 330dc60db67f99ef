package netapp.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the admin API servlet of an appliance: posts the pairs to it with the login
 * and password (Basic authorization) and gives back the pairs of its answer.
 */
public class AppApi {
	public static final String APIPATH = "/servlets/netapp.servlets.admin.Api";

	/** The port of the appliances' web servers: HTTP_PORT (a system property or the environment), default 80. */
	public static int port = Integer.parseInt(System.getProperty("HTTP_PORT",
		System.getenv("HTTP_PORT") == null ? "80" : System.getenv("HTTP_PORT")));

	public static Pairs invoke(String host, String login, String password, Pairs parms)
		throws IOException
	{
		// The port is read once, when the class loads; an HTTP_PORT that is not a number makes
		// loading the class fail.
		URL url = new URL("http", host, port, APIPATH);
		HttpURLConnection c = (HttpURLConnection)url.openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The login, the password and the body are turned into bytes with the platform's default
		// charset.
		c.setRequestProperty("Authorization", "Basic "
			+ Base64.encode((login + ":" + password).getBytes()));
		OutputStream out = c.getOutputStream();
		out.write(parms.toEncodedString().getBytes());
		out.close();
		int code = c.getResponseCode();
		// Any status but 200 becomes an IOException, and the answer's body is then not read.
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("API request to " + host + " failed: " + code + " "
				+ c.getResponseMessage());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			body.write(buf, 0, n);
		in.close();
		// Surrounding white space, such as a trailing newline, is trimmed before the pairs are
		// parsed.
		return new Pairs(body.toString().trim());
	}
}
