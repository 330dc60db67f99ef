package netapp.util;

import java.io.IOException;

/** The receiving end of a TelnetSession: gets the remote output and the close. */
public interface TelnetClient {
	/**
	 * Unlike RshClient there is no stderr call; all remote output comes here.
	 */
	public void writeTelnetStdout(String s) throws IOException;
	public void closeTelnetClient() throws IOException;
}
