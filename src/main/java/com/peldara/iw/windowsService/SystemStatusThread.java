/*
 * Runs a loopback TCP listener whose port comes from the db_status_port setting, or 63207 when
 * that is empty. Each accepted client is read until it closes, and its bytes are discarded. The
 * listener wakes every second to check the stop flag, so setStop(true) ends the thread within
 * about a second once no client is connected.
 */
package com.peldara.iw.windowsService;

import com.peldara.iw.LazyLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SystemStatusThread extends Thread {

	public boolean stop = false;
	private String serviceIP = "127.0.0.1";
	private int servicePort = 63207;

	SystemStatusThread() {
		String ip = "127.0.0.1";
		ip = ip.trim();
		this.serviceIP = ip;
	}

	@Override
	public void run() {
		ServerSocket server = null;
		try {

			final int BUFF_LEN = 512;
			InetAddress lh = InetAddress.getByName(serviceIP);

			setServicePort();

			server = new ServerSocket(servicePort, 50, lh);
			// accept() throws SocketTimeoutException after 1000 ms without a client; the inner
			// catch turns that into another pass of the loop.
			server.setSoTimeout(1000);

			LazyLog.info(this, "System status monitor " + servicePort
					+ " is opened!");
			for (;;) {
				if (this.isStop()) {
					break;
				}

				Socket client = null;
				byte[] buffTmp = new byte[BUFF_LEN];
				try {
					client = server.accept();
					DataInputStream dis = new DataInputStream(
							client.getInputStream());
					// read until the client closes the connection
					int len = 0;
					do {
						try {
							len = dis.read(buffTmp);
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}

						if (len < 0) {
							break;
						}

					} while (true);

				} catch (Exception e) {
					continue;
				} finally {
					try {
						if (client != null && !client.isClosed()) {
							client.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (server != null && !server.isClosed()) {
					server.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void setServicePort() {
		String servicePortStr = CentralMainService.getIniString("db_status_port");
		// A non-numeric value throws NumberFormatException, which run catches before it opens the
		// socket, so the thread exits without listening.
		if(servicePortStr.length() <= 0){
			servicePortStr = "63207";
		}
		servicePort = Integer.parseInt(servicePortStr);		
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

}
