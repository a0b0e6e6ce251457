/*
 * Starts an AcceptThread on the configured device-behind port, then sleeps ten seconds and ends;
 * nothing here stops the accept thread.
 */
package com.peldara.iw.proxy;

public class DeviceBehindProxy extends Thread {
	
	AcceptThread acceptThread =  new AcceptThread(Constants.PROXY_DEVICEBEHIND_PORT, 3);
	public void proxy() {
		acceptThread.start();
	}
	public void run() {
		proxy();
		try {
			// waiting for proxy server
			Thread.sleep(10000);
		} catch(Exception e){}
	}
	
	public synchronized AcceptThread getAcceptThread(){
		return acceptThread;
	}
}
