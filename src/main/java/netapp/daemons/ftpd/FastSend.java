/*
 * Streams a waflFile to a data socket on its own thread, which the constructor starts. done turns
 * true only if the write completes without an IOException.
 */
package netapp.daemons.ftpd;

import java.io.IOException;
import java.net.Socket;

import netapp.io.waflFile;

class FastSend extends Thread {

	private Socket data;
	private waflFile file;
	public boolean done;

	public void run () {
		this.setName("FTP FastSend");
		try {
			file.writeSocket(data);
			done = true;
		} catch (IOException e) {}
	}


	public FastSend(Socket data, waflFile file) {
		this.data = data;
		this.file = file;
		done = false;
		this.start();
	}
}
