/*
 * Starts two AcceptThreads, one on the data port with argument 2 and one on the command port with
 * argument 1, then polls stop once a second and sets stop on both once it is true.
 */
package com.peldara.iw.proxy;

public class DataServer extends Thread {

	private int cmdPort;
	private int dataPort;
	private AcceptThread acceptData;
	private AcceptThread acceptCmd;

	private boolean stop = false;

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public DataServer(int cmd, int data) {
		cmdPort = cmd;
		dataPort = data;
	}

	public void run() {
		startServer();
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void startServer() {
		acceptData = new AcceptThread(dataPort, 2);
		acceptData.start();
		acceptCmd = new AcceptThread(cmdPort, 1);
		acceptCmd.start();

		while (!stop) {
			try {
				// waiting for proxy server
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		acceptData.stop = true;
		acceptCmd.stop = true;
	}

	/**
	 * Null until run has called startServer.
	 */
	public AcceptThread getAcceptData() {
		return acceptData;
	}

	public AcceptThread getAcceptCmd() {
		return acceptCmd;
	}
}
