/*
 * Starts one AcceptThread on the device-behind proxy port for the service-forwarding kind; run()
 * starts it, waits ten seconds, then returns.
 */
package com.peldara.iw.proxy;

public class ServiceForwardingProxy extends Thread{
	AcceptThread acceptThread;
	
	public ServiceForwardingProxy() {
		acceptThread = new AcceptThread(Constants.PROXY_DEVICEBEHIND_PORT, ServerConfig.SERVICE_FORWARD);
	}

	public void proxy() {
		acceptThread.start();
	}
	
	public void run(){
		proxy();
		try{
			Thread.sleep(10000);
		}catch (Exception e) {
		}
	}
	
	public synchronized AcceptThread getAcceptThread(){
		return acceptThread;
	}
}
