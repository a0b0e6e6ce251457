/*
 * Runs a service-forwarding listener: the constructor builds an AcceptThreadNIO on
 * PROXY_DEVICEBEHIND_PORT, and run starts it, then sleeps ten seconds and ends.
 */
package com.peldara.iw.proxy;

public class ServiceForwardingProxyNIO extends Thread {
	AcceptThreadNIO acceptThread ;
	
	public ServiceForwardingProxyNIO(){
		acceptThread = new AcceptThreadNIO(Constants.PROXY_DEVICEBEHIND_PORT, ServerConfig.SERVICE_FORWARD);
	}
	
	public void proxy() {		
		acceptThread.start();
	}
	public void run() {
		proxy();
		try{
			Thread.sleep(10*1000);
		}catch(Exception e){
			
		}
	}
	
	public synchronized AcceptThreadNIO getAcceptThread(){
		return acceptThread;
	}
}
