package netapp.util;

import java.io.IOException;

/** The receiving end of an RshSession: gets the remote output, errors and the close. */
public interface RshClient {
	/**
	 * The remote side's standard output and standard error come through separate calls.
	 */
	public void writeRshStdout(String s) throws IOException;
	public void writeRshStderr(String s) throws IOException;
	public void closeRshClient() throws IOException;
}
