/*
 * Runs a polling loop that takes queued TLS channel objects from DeviceStore every millisecond and
 * starts a ProcessThreadTCP for each. It keeps a list of the threads it started and, once shutdown
 * is set, flags them all to stop and waits until every one reports dead.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;

import java.util.ArrayList;
import java.util.List;

public class PickTCPThread extends Thread {
	private boolean shutdown = false;
	public boolean isShutdown() {
		return shutdown;
	}
	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	private int tcpSize = 0;
    private List<ProcessThreadTCP> threads = new ArrayList<ProcessThreadTCP>();
    public void run() {
    	try{
        	while(!shutdown){
    			TlsChannelObject  tlsChObj = DeviceStore.getInstance().getTlsChannelObject();
    			if (tlsChObj != null) {
					if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_TCP_ACCEPT)) {
    					tcpSize++;
        				LazyLog.warning(this, "[PICK][TCP] size:"+tcpSize);
					}
    				ProcessThreadTCP ptc = new ProcessThreadTCP(tlsChObj);
    				ptc.start();
    				// Dead threads are pruned, walking backwards so that removals don't shift
    				// unvisited indices, before the new thread is added.
    				for (int i = threads.size() - 1; i >= 0; i--) {
    					if (threads.get(i).isDead()) {
    						threads.remove(i);
    					}
    				}
    				threads.add(ptc);
    			}

    			Thread.sleep(1);
        	}
			// After shutdown every started thread gets its stop flag, and the loop below polls
			// every millisecond until the list is empty.
			for (int i = 0; i < threads.size(); i++) {
				ProcessThreadTCP ptc = threads.get(i);
				ptc.stop = true;
			}
			while (threads.size() != 0) {
				for (int i = 0; i < threads.size(); i++) {
					ProcessThreadTCP ptc = threads.get(i);
					if (ptc.isDead()) {
						threads.remove(ptc);					
					}
				}
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}

    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
}
