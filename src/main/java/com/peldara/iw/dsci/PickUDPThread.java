/*
 * Polls the DeviceStore about every millisecond for a newly connected device, starts one
 * ProcessThreadUDP per device and keeps each one in a list. Once shutdown is set, it flags every
 * worker to stop, then waits in 100 ms steps until all report dead; any exception ends the thread
 * silently.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks connected devices from the DeviceStore and starts a ProcessThreadUDP for each one.
 */
public class PickUDPThread extends Thread {

	private boolean shutdown = false;
	private List<ProcessThreadUDP> threads = new ArrayList<ProcessThreadUDP>();
	private int udpSize = 0; 
	private Object lock_udp_size = new Object(); 
	
	public PickUDPThread() {
		
	}
	
	public void setShutdown (boolean shutdown) {
		this.shutdown = shutdown;
	}
	
	public void run () {
		try {
			while (!shutdown) {
				IWDevice device = DeviceStore.getInstance().getConnectedDevice();
				if (device != null) {
					if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_UDP_ACCEPT)) {
						udpSize++;
						LazyLog.warning(this, "[PICK][UDP] size:" + udpSize);
					}
					ProcessThreadUDP pt = new ProcessThreadUDP (device);
					pt.start();
					threads.add(pt);
				}
				Thread.sleep(1);	// wait 1 ms
			}
			
			// Make sure all threads are dead properly
			for (int i=0;i<threads.size();i++) {
				ProcessThreadUDP ptc = threads.get(i);
				ptc.stop = true;
			}
			
			// Removing inside the indexed loop can skip the next worker on this pass; the outer
			// loop repeats until the list is empty.
			while (threads.size() != 0) {
				for (int i=0;i<threads.size();i++) {
					ProcessThreadUDP ptc = threads.get(i);
					if (ptc.isDead())
						threads.remove(ptc);
				}
				try {
					Thread.sleep(100);	
				} catch (Exception e) {}
			}
			
		} catch (Exception e) {
			
		}
	}

}
