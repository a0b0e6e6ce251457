/*
 * Relays bytes between a user socket and a device socket on one thread, polling each side in turn
 * with 100 ms read timeouts. Before relaying, run marks the matching DeviceService or
 * ServiceForwarding as started, sending commands through the device's ProcessThreadUDP. Relaying
 * ends when either side closes, setStop is called, or no data moves for longer than the configured
 * idle timeout. Afterwards the user socket is closed, the entry is marked stopped and the flag
 * read by isThreadStoped is set.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.service.BlockAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 *  Thread class for creating tunnels for D SCI
 *  A Thread will create when client request to connect devcie
 */
public class DataHandOffThread extends Thread {
	
	public boolean isStop = false;
	private Socket userSocket 		= null;
	private Socket deviceSocket 	= null;
	/**
	 * Key for looking up the DeviceService or ServiceForwarding in DeviceStore; the logs print it
	 * as mac.
	 */
	String connectionIdKey 	= "";
	/**
	 * Kinds 1 and 2 take the DeviceService path; kind 3 takes the ServiceForwarding path on start,
	 * and any kind other than 1 or 2 takes it on stop.
	 */
	int kind					= 0;
	ClientAcceptWorkThread acceptWorker = null;
	boolean threadStop = false;
	
	int blockingTimeout = 100;
	
	DataHandOffThread(int kind, String threadId, Socket userSocket, Socket deviceSocket)
	{
		this.kind = kind;
		this.connectionIdKey = threadId;

		this.userSocket = userSocket;
		this.deviceSocket = deviceSocket;

	}
	
	public void run() {
		
		try {
			userSocket.setSoTimeout(blockingTimeout);
			deviceSocket.setSoTimeout(blockingTimeout);
			// With linger on, closing the user socket waits up to 2 seconds for unsent data.
			userSocket.setSoLinger(true,2);
							
			DataOutputStream userOut = null;
			DataInputStream userIn = null;
			
			DataOutputStream oncellOut = null;
			DataInputStream oncellIn = null;
		
			userOut = new DataOutputStream(userSocket.getOutputStream());
			userIn = new DataInputStream(userSocket.getInputStream());
			
			oncellOut = new DataOutputStream(deviceSocket.getOutputStream());
			oncellIn = new DataInputStream(deviceSocket.getInputStream());
			// idle timeout in milliseconds, 0 disables the check
			long transferTimeout = OcmConfig.getDataConnectionIdleTimeout()*1000;	
			long timeStart = System.currentTimeMillis();
			int retRW = 0;
			long timeoutValue = 0;
			boolean checkTimeout;
			
			byte[] buffer = new byte[256];
			if(!updateStartService2memoryStore())
			{
				String failedString = "Data handoff thread initial failed, kind: " + ServerConfig.getKindStr(kind) + ",mac: " + this.connectionIdKey;
				LazyLog.debug(this, failedString);
				// A failed start update skips the relay loop but still reaches the cleanup and
				// stop update below.
				throw new Exception(failedString );
			}
			LazyLog.debug(this, "Data handoff thread start, kind: " + ServerConfig.getKindStr(kind) + ",mac: " + this.connectionIdKey);
			while(!isStop) {
				// Stays true only when neither direction moved bytes in this round.
				checkTimeout = true;
				//User->DSCI
				retRW = dataHandOff(userIn,oncellOut, buffer);					
				if(retRW == -1) {
					LazyLog.config(this, "Close by User");
					isStop = true;
					break;
				}
				if(retRW > 0) { 
					checkTimeout = false;
				}
				
				//DSCI->User
				retRW = dataHandOff(oncellIn,userOut, buffer);
				if(retRW == -1) {
					LazyLog.config(this, "Close by OnCell");
					isStop = true;
					break;
				}
				if(retRW > 0) {
					checkTimeout = false;
				}
				if (!checkTimeout) {
					timeStart = System.currentTimeMillis();
					if(transferTimeout==0) {
						continue;
					}
				} else {
					if(transferTimeout==0) {
						continue;
					}
					// Idle time counts from the last round that moved data; at 60000 ms with both
					// reads timing out, about 300 rounds of two 100 ms waits pass before the
					// break.
					timeoutValue = System.currentTimeMillis() - timeStart;
					if (timeoutValue >= transferTimeout) {
						LazyLog.debug(this, "ReadWriteThread session timeout, timeout: " + transferTimeout + " msec, kind: " + ServerConfig.getKindStr(kind) + ",id: " + this.connectionIdKey);
						break;
					}
				}			
			}

		}catch(IOException e) {
			e.printStackTrace();			
			LazyLog.warning(this, "Data handoff thread error, connection type:" + ServerConfig.getKindStr(kind)
					+ ",e = " + e.getMessage());
		} catch (Exception e) {
			LazyLog.warning(this, e.getMessage()	);
		}
		try {		
			//erase exit socket
			if( (userSocket!=null) && !userSocket.isClosed() ){
				
				BlockAction.getInstance().eraseSocket(this.userSocket);				
				userSocket.close();
				userSocket = null;
			}
		}catch(IOException e) {
			e.printStackTrace();
		}
		
		updateStopService2memoryStore();
		
		LazyLog.debug(this, "Data handoff thread stop, kind: " + ServerConfig.getKindStr(kind) + ",mac: " + this.connectionIdKey);
		// Set last, so isThreadStoped turns true only after cleanup and the stop update.
		threadStop = true;
	}	

	/**
	 * Returns the count forwarded, 0 when the read timed out or read nothing, and -1 at end of
	 * stream or on a SocketException; SocketTimeoutException is not a SocketException, so timeouts
	 * give 0.
	 */
	private int dataHandOff(DataInputStream dis, DataOutputStream dos, 
			                byte[] buffer) {
		int len = 0;
		try {			
			len = dis.read(buffer);
			if(len>0) {
				dos.write(buffer,0,len);
				return len;
			} else if (len >=0) {
				return len;	
			} else {
				return -1;
			}
		} catch (Exception e) {
			// there is no data can read.
			 if (e instanceof SocketException) {
				return -1;
			} else {
				return len;
			}	
		}
	}

	/**
	 *  Update the service 2 memory sto to stopped.
	 */
	public void updateStopService2memoryStore()
	{
		// The UDP thread gets command 21 for a positive serial port number, otherwise 14, and the
		// status becomes 1; any exception is printed and the update skipped.
		if (kind==1||
				kind==2) {
			try {
				DeviceService devServ = DeviceStore.getInstance().getDeviceServiceFromMemory(this.connectionIdKey);
				ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(devServ.getMacAddress());
				
				if(ptu != null) {
					if(devServ.getSerialPortNumber() > 0) {
						ptu.opmodeCmdPool(devServ.getSerialPortNumber(), 21, false);
					} else {
						ptu.cmdPoolAccess(14);
					}
					devServ.setStatus(1);
				}
				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {		
			ServiceForwarding serviceForwarding = DeviceStore.getInstance().getServiceForwardingFromFordingMap(this.connectionIdKey);		
			if (serviceForwarding!=null)
				serviceForwarding.setStatus(1);
		}
	}
	public void setStop(boolean s) {
		this.isStop = s;
	}
	
	public boolean isThreadStoped() {
		return threadStop;
	}
	
	/**
	 *  Update the service 2 memory sto to started.
	 */
	private boolean updateStartService2memoryStore()
	{
		
		// Needs a ServiceForwarding entry; its unique id is set on the UDP thread before command
		// 15, and any exception returns false.
		if (kind==3) {		
			ServiceForwarding serviceForwarding = DeviceStore.getInstance().getServiceForwardingFromFordingMap(this.connectionIdKey);	
			if(serviceForwarding==null)
				return false;
			
			try {
				ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(serviceForwarding.getMacAddress());						
				ptu.setUid(serviceForwarding.getUniqueId());
				
				//send the cmd 15 to ProcessThreadUDP. 
				ptu.cmdPoolAccess(15);
				serviceForwarding.setStatus(2);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}		
			serviceForwarding.setStatus(2);
		} else 	if (kind==1||
				    kind==2) {		
			try {				
				DeviceService devServ = DeviceStore.getInstance().getDeviceServiceFromMemory(this.connectionIdKey);				
				// A missing DeviceService returns false, but a missing UDP thread still returns
				// true without changing the status.
				if (devServ!=null) {
					ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(devServ.getMacAddress());
					if(ptu != null) {
						ptu.cmdPoolAccess(13);
						if(devServ.getSerialPortNumber() > 0) {
							ptu.opmodeCmdPool(devServ.getSerialPortNumber(), 20, false);
						}
						
						devServ.setStatus(2);
					}
				}else
					return false;

			}catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// Kinds other than 1, 2 and 3 need no update and count as started.
		return true;
	}
}
