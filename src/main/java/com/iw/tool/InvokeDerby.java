/*
 * Runs a Derby network server on its own thread at the host and port read through SString. run
 * starts the server, polls the stop flag once a second, then shuts the server down and sets dead.
 * isStarted checks readiness by opening and closing a plain socket to the same host and port.
 */
package com.iw.tool;

import com.peldara.iw.LazyLog;

import java.net.InetAddress;
import java.net.Socket;

import org.apache.derby.drda.NetworkServerControl;

public class InvokeDerby extends Thread {
	private int port = SString.INT("DB_PORT");
	private String dbHost = SString.STR("DB_HOST");
	public boolean stop = false;
	public boolean dead = false;
	private NetworkServerControl serverControl = null;

	@Override
	public void run() {
		try {
			LazyLog.warning(this, "NetworkServerControl, host="
					+ InetAddress.getByName(dbHost) + "port="
					+ String.valueOf(port));
			serverControl = new NetworkServerControl(InetAddress
					.getByName(dbHost), port);
			serverControl.start(null);
			// Polled once per second, so shutdown starts up to about a second after stop is set.
			while (!stop) { // wait for stop signal
				Thread.sleep(1000);
			}
			serverControl.shutdown();
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		}
		// Also set when starting or shutting down throws, so dead means the thread has finished.
		dead = true; // Database is closed
	}

	/**
	 * Sleeps one second before each connection attempt, e.g. nTry = 3 waits at least one and at
	 * most about three seconds plus connect time, returning true on the first success.
	 */
	public boolean isStarted(int nTry) { // wait a few seconds for database
											// startup.
		while (nTry-- > 0) {
			try {
				Thread.sleep(1000);
				Socket sck = new Socket(dbHost, port);
				sck.close();
				return true; // Database is started
			} catch (Exception e) {
				LazyLog.warning(this, e.toString());
			}
		}
		return false;
	}

}
