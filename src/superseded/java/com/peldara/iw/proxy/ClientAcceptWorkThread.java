/*
 * Per-device worker thread that takes a socket already connected to a device and opens a mapping
 * port for it on the address from PacketUtil.getIP(2). Before registering itself in the owning
 * AcceptThread's map under connectionIdKey, it stops any earlier worker held under the same key.
 * It then accepts user connections on the mapping port and passes each one, together with the
 * device socket, to a new DataHandOffThread, stopping the previous handoff first so only the
 * newest user is served. The accept loop ends when isStop is set, the device socket closes, or
 * accept fails. Cleanup then resets the service status, removes the map entry, closes both sockets
 * and sets dead. kind and connectionIdKey must be set through their setters before start.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.service.BlockAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Timestamp;

public class ClientAcceptWorkThread extends Thread {
	public static final int MODE_AcceptOnceClient = 1;
	public static final int MODE_Server = 2;
	/**
	 * 1 and 2 select device-service handling through DeviceService, 3 selects service forwarding,
	 * and any other value skips status tracking.
	 */
	int kind = 0;
	boolean isNio = false;

	/**
	 * Device-side socket; it is set to null once closed.
	 */
	private Socket socketFromDevice;
	private ServerSocket server = null;
	public int serverPort;
	private AcceptThread acceptThread = null;
	private int mode = MODE_Server;	//1 = AcceptOnceClient, 2 = Server
	private DataHandOffThread dataHandOffThread = null;
	/**
	 * Key in the AcceptThread's threads map; for kinds 1 and 2 it is also parsed as a
	 * DeviceService identify string.
	 */
	private String connectionIdKey = null;
	private int serialPortNumber = -1;
	private String macAddress = "";
	/**
	 * Polled by the port-opening and accept loops; with the 500 ms accept timeout, setting it ends
	 * the accept loop within about half a second.
	 */
	private boolean isStop = false;
	/**
	 * Set as the last step of run; killSameKeyThread in another worker polls it to learn that this
	 * worker has released its port.
	 */
	public boolean dead = false;
	private byte uniqueId = -1;

	public byte getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(byte uniqueId) {
		this.uniqueId = uniqueId;
	}

	public boolean isStop() {
		return isStop;
	}

	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}
	
	private void newReadWriteThread(AcceptThread acceptThread, Socket sck, int sport, boolean isNio){
		this.setAcceptThread(acceptThread);
		this.socketFromDevice = sck;		
		this.serverPort = sport;
		this.isNio = isNio;
	}
	
	/**
	 * 
	 * @param acceptThread this thread owner 
	 * @param sck proxy client socket
	 * @param sport mapping port to listen on
	 */
	ClientAcceptWorkThread(AcceptThread acceptThread, Socket sck, int sport) {
		newReadWriteThread(acceptThread, sck, sport, false);
	}

	/**
	 * 
	 * @param acceptThread this thread owner 
	 * @param sck proxy client socket
	 * @param sport mapping port to listen on
	 * @param isNio not used
	 */
	ClientAcceptWorkThread(AcceptThread acceptThread, Socket sck, int sport, boolean isNio) {
		newReadWriteThread(acceptThread, sck, sport, false);
	}
	
	/**
	 * Performs one read into buffer and writes out exactly what was read. It returns the byte
	 * count (for example, a 512-byte read writes and returns 512), 0 for a zero-length read, and
	 * -1 at end of stream or on a SocketException. Any other exception returns len as it stood,
	 * which is 0 if the read itself threw.
	 */
	private int readWrite(DataInputStream dis, DataOutputStream dos, byte[] buffer) {
		int len = 0;
		try {
			len = dis.read(buffer);
			
			if (len > 0) {
				dos.write(buffer, 0, len);
				
				return len;
			} else if (len >= 0) {
				return len;
			} else {
				return -1;
			}		
			
		} catch (Exception e) {
			if (e instanceof SocketException)
				return -1;
		}
		
		return len;
	}

	/**
	 * Asks the worker registered under the same key to stop, then polls its dead flag up to 10
	 * times, 500 ms apart (about 5 s). Returns true when no worker is registered or the old one
	 * died. Returns false when acceptThread is null, when this worker is itself stopped, when the
	 * sleep is interrupted, or when all 10 tries pass.
	 */
	private boolean killSameKeyThread() {
		boolean isClose = true;
		if ( this.acceptThread == null ) {
			LazyLog.warning(this, "[ClientAcceptWorkerThread] null acceptThread, kind: " 
				+ ServerConfig.getKindStr(this.kind) + " port: " + this.connectionIdKey );
			return false;
		}
		//Kill thread with same MAC address
		if (getAcceptThread().getThreadsMap().containsKey(this.connectionIdKey) == false) {
			return true;
		}
		// containsKey can be true while the stored value is null; that case counts as nothing to
		// stop.
		ClientAcceptWorkThread clientAcceptWorkThread = (ClientAcceptWorkThread) (getAcceptThread().getThreadsMap().get(this.connectionIdKey));
		if (clientAcceptWorkThread == null) {
			return isClose;
		}
		
		LazyLog.debug(this, "[ClientAcceptWorkerThread] Find same key in thread Map, kind: " 
			+ ServerConfig.getKindStr(this.kind) + " mac: " + this.connectionIdKey);
		clientAcceptWorkThread.setStop(true);
		int tryTime = 0;
		while (true) {
			if (tryTime++ < 10) {
				//Check the thread is dead 
				if (clientAcceptWorkThread.dead) {
					isClose = true;
					clientAcceptWorkThread = null;
					return isClose;
				}
				
				//Interrupt the thread.
				if( isStop ) {
					LazyLog.debug(this, "[ClientAcceptWorkerThread] Interrupt other thread: " + ServerConfig.getKindStr(this.kind) + " mac: " + this.connectionIdKey);
					isClose = false;
					break;
				}
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					
					e.printStackTrace();
					LazyLog.debug(this, "[ClientAcceptWorkerThread] Thread sleep exception: " + ServerConfig.getKindStr(this.kind) + " mac: " + this.connectionIdKey);
					isClose = false;
					break;
				}
			} else {
				break;
			}
		}

		// tryTime reaches 11 when the loop runs out: ten passes increment it from 0 to 10, and the
		// final failed check increments it once more.
		if (tryTime >= 10) {
			LazyLog.warning(this, "[ClientAcceptWorkerThread] kill AcceptThread failed, kind: " 
					+ ServerConfig.getKindStr(this.kind) + " mac: " + this.connectionIdKey);
			isClose = false;
		}
		
		return isClose;
	}
	
	@Override
	public void run() {				
		try {
			// The 100 ms read timeout and keep-alive apply to the device socket before it is
			// handed to any handoff thread.
			this.socketFromDevice.setSoTimeout(100);
			this.socketFromDevice.setKeepAlive(true);
		} catch (SocketException e2) {
			e2.printStackTrace();
		}

		// With the post-decrement test the loop runs for the values 2, 1 and 0, giving at most
		// three attempts to open the port.
		int openPortTime = 2;
		boolean openPortResult = false;
		//Open Mapping Port
		String	ip = PacketUtil.getIP(2);
		if ( ip == null )
			ip = "0.0.0.0";
		InetAddress lh = null;
		try {
			lh = InetAddress.getByName(ip);
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}
		while (openPortTime-- >= 0) {					
			try {
				if ( isStop )
					break;
				// Backlog 1 on the chosen address; the 500 ms accept timeout lets the accept loop
				// regularly recheck isStop and the device socket.
				this.server = new ServerSocket(this.serverPort,1,lh);
				this.server.setSoTimeout(500);
				//Kill thread with same MAC address
				boolean killRet = false;
				try {
					killRet = killSameKeyThread();
				} catch(Exception eStopThread) {
					eStopThread.printStackTrace();
					this.server.close();
					break;
				}

				// On failure openPortResult stays false, so run skips the forwarding section and
				// goes straight to closing the mapping port and setting dead.
				if (killRet == false) {
					this.server.close();
					break;
				} else {
					//Add this thread into the Map.
					getAcceptThread().getThreadsMap().put(this.connectionIdKey, this);
					LazyLog.debug(this, "[ClientAcceptWorkerThread] Open mapping port identify: " + this.connectionIdKey + ", port=" + this.serverPort);
					openPortResult = true;
					break;
				}
			} catch (Exception e) {
				LazyLog.warning(this, "[ClientAcceptWorkerThread] Open Port error: " + this.serverPort + ", e: " + e.getMessage()); 
				
				ClientAcceptWorkThread clientRwThread = null;
				clientRwThread = (ClientAcceptWorkThread) getAcceptThread().getThreadsMap().get(this.connectionIdKey);
				if (clientRwThread == null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}
				
				boolean killRet = false;
				try {
					killRet = killSameKeyThread();
				} catch(Exception eStopThread) {
					eStopThread.printStackTrace();
					break;
				}
				
				if ( killRet ) {
					continue;
				} else if ( killRet == false && this.isStop ) {
					continue;
				} else {
					LazyLog.warning(this, "[ClientAcceptWorkerThread] Close connection failed: port(" + this.serverPort + "): " + this.connectionIdKey);
					continue;
				}					
			}
		}

		if ( openPortResult ) {
			//Run Proxy Data Forwarding Function
			DeviceService devServ = null;
			ServiceForwarding serviceForwarding = null;
			// If the key cannot be parsed as an identify string, serial port 0 is assumed and the
			// whole key is used as the MAC.
			if ( this.kind == 1 || this.kind == 2 ) {
				devServ = new DeviceService();
				if ( devServ.setInfoByIdentifyStr(this.connectionIdKey) ) {
					this.serialPortNumber = devServ.getSerialPortNumber();
					this.macAddress = devServ.getMacAddress();
				} else {
					this.serialPortNumber = 0;
					this.macAddress = this.connectionIdKey;
				}
			}
			String connectionIdentify = "";
			switch (this.kind) {
				case 1:
				case 2:
					//Find DutThread  and get ID
					if (this.serialPortNumber == 0) {
						Device devNode = DeviceStore.getInstance().getDeviceNodeFromMemory(this.macAddress);
						if (devNode == null) {
							this.setStop(true);
							LazyLog.info(this, "[ClientAcceptWorkerThread] Device Node is empty " + this.macAddress);
							break;
						} else {
							devNode.setPort(this.kind, this.serverPort, this.serialPortNumber);
						}
					}
					// The identify string is rebuilt from MAC, kind and serial port. The matching
					// in-memory service gets this port and status 1, which is reset to 0 after the
					// accept loop.
					connectionIdentify = DeviceService.generateIdentify(macAddress, this.kind, this.serialPortNumber);
					devServ = DeviceStore.getInstance().getDeviceServiceFromMemory(connectionIdentify);
					if (devServ != null) {
						devServ.setServerPort(this.serverPort);
						devServ.setStatus(1);
					}
					break;
				case 3:
					connectionIdentify = this.connectionIdKey;
					serviceForwarding = DeviceStore.getInstance().getServiceForwardingFromFordingMap(this.connectionIdKey);
					if (serviceForwarding != null) {
						this.macAddress = serviceForwarding.getParentMac();
						serviceForwarding.setStatus(1);
					} else {
						LazyLog.warning(this, "[ClientAcceptWorkerThread] Connection is not found: " + this.connectionIdKey);
					}
					break;
				default:
					//Do nothing
					break;
			}
			Socket userSock = null;						
			while (isStop == false) {
				try {
					userSock = this.server.accept();
					
					// A blocked address is closed and listening continues; an allowed one is
					// recorded with its socket.
					boolean isAccept = BlockAction.getInstance().filterBlockClient(
							userSock.getInetAddress().toString());
					
					if( isAccept == false ) {
						LazyLog.warning(this, "[ClientAcceptWorkerThread] Blocklist IP:" + userSock.getInetAddress().toString() 
								+ "TimeStamp = " + new Timestamp(System.currentTimeMillis()));
						userSock.close();
						continue;
					} else {
						BlockAction.getInstance().addAccessClient(
								userSock.getInetAddress().toString(),
								userSock);
					}					

				} catch (SocketTimeoutException e) { // Reset Time out
					if ( socketFromDevice != null ) {
						if ( socketFromDevice.isConnected() && socketFromDevice.isClosed() == false ) {
							continue;
						} else {
							break;
						}
					} else {
						break;
					}
				} catch (Exception e) {
						LazyLog.warning(this, "[ClientAcceptWorkerThread] ClientAccept work thread error, connection type: " 
							+ ServerConfig.getKindStr(this.kind) + ",e = " + e.getMessage());
					break;
				}
				// A user connection is served only while the device socket, when present, is still
				// connected and open; a closed device socket ends the loop.
				if (userSock != null) {
					if (userSock.isConnected() && userSock.isClosed() == false) {
						if ( socketFromDevice != null )
							if ( socketFromDevice.isConnected() && !socketFromDevice.isClosed() ) {
								//OK
							}
							else
								break;
					} else {
						continue;
					}
				} else {
					if ( socketFromDevice != null )
						if ( socketFromDevice.isConnected() && !socketFromDevice.isClosed() ) {
							continue;
						}
						else {
							break;
						}
					else
						continue;
				}
				LazyLog.debug(this, "Client accept, kind: " 
					+ ServerConfig.getKindStr(this.kind) + ",mac: " + this.connectionIdKey);
			
				// Stops the current handoff and waits up to 5 s for it before replacing it, so a
				// new user connection takes over from the previous one.
				if( dataHandOffThread != null ) {
					dataHandOffThread.setStop(true);
					try {
						dataHandOffThread.join(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				dataHandOffThread = new DataHandOffThread(
					this.kind, connectionIdentify, userSock, this.socketFromDevice);
				dataHandOffThread.start();							
						
			}

			// Set connection status to disconnect.
			if ((this.kind == 1 || 
					this.kind == 2)) {
				if (devServ != null) {
					devServ.setStatus(0);
				}
			} else if (serviceForwarding != null) {
				serviceForwarding.setStatus(0);
			}
					
			// Stops a handoff that is still running, again waiting at most 5 s.
			if( this.dataHandOffThread != null && this.dataHandOffThread.isStop == false ) {
				this.dataHandOffThread.setStop(true);							
				try {
					this.dataHandOffThread.join(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
			//Close Mapping Port
			removeSelf();
			closeSocketFromClient();
			//close device socket
		}
		// Runs on every path, including when the port never opened, so the mapping port is always
		// released. dead is set only after this, so a waiting worker tries to bind only once the
		// port is free.
		closeSocketFromServer();
		dead = true;
		LazyLog.info(this, "[ClientAcceptWorkerThread] ClientAcceptThread finished, kind: " 
			+ ServerConfig.getKindStr(this.kind) + ", mac: " + this.connectionIdKey);
	} // end run

	/**
	 * Closes the device socket and clears the field, so a repeated call does nothing.
	 */
	private void closeSocketFromClient() {
		if (this.socketFromDevice != null) {
			if (this.socketFromDevice.isClosed() == false) {
				try {
					LazyLog.trace(this, "[ClientAcceptWorkerThread] [PROXY] Close socket from client success, key:" 
						+ this.connectionIdKey + ", port: " + this.socketFromDevice.getPort());
					this.socketFromDevice.close();
				} catch (IOException e) {
					e.printStackTrace();
					LazyLog.warning(this, "[ClientAcceptWorkerThread] [PROXY] Close socket from client fail, key:" + this.connectionIdKey);
				}
			} else {
				LazyLog.trace(this, "[ClientAcceptWorkerThread] [PROXY] Client socket isclose, key:" 
					+ this.connectionIdKey + ", port: " + this.socketFromDevice.getPort());
			}
			this.socketFromDevice = null;
		}
	}
	
	/**
	 * Closes the mapping server socket and clears the field, so a repeated call does nothing.
	 */
	private void closeSocketFromServer() {
		if (this.server != null) {
			if (this.server.isClosed() == false) {
				try {
					LazyLog.trace(this, "[ClientAcceptWorkerThread] [PROXY] Close socket from server success, key:" 
						+ this.connectionIdKey + ", port: " + this.server.getLocalPort());
					this.server.close();
				} catch (IOException e) {
					e.printStackTrace();
					LazyLog.warning(this, "[ClientAcceptWorkerThread] [PROXY] Close socket from server fail, key:" + this.connectionIdKey);
				}
			} else {
				LazyLog.trace(this, "[ClientAcceptWorkerThread] [PROXY] Server socket isclose, key:"
					+ this.connectionIdKey + ", port: " + this.server.getLocalPort());
			}
			this.server = null;
		}
	}
	
	/**
	 * Removes whatever entry is stored under the key, without checking that it refers to this
	 * worker.
	 */
	private void removeSelf() {
		ClientAcceptWorkThread rwt = null;

		if (getAcceptThread().getThreadsMap().containsKey(this.connectionIdKey)) {
			LazyLog.trace(this, "[ClientAcceptWorkerThread] [PROXY] Remove proxy thread from map: " + this.connectionIdKey);
			getAcceptThread().getThreadsMap().remove(this.connectionIdKey);
		} else {
			LazyLog.trace(this, "[ClientAcceptWorkerThread] [PROXY] Not found proxy thread in map: " + this.connectionIdKey);
		}				
	}

	public void setConnectionIdKey( String key ){
		connectionIdKey = key;
	}
	
	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public static int getMODE_Server() {
		return MODE_Server;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * True only while a handoff thread exists and reports that it has not stopped.
	 */
	public boolean isUserConnected() {
		 if( dataHandOffThread == null ) {
			 return false;
		 }
		 if( dataHandOffThread.isThreadStoped() ) {
			 return false;
		 }
			 
		 return true;
	}

	public int getServerPort() {
		return serverPort;
	}

	public AcceptThread getAcceptThread() {
		return acceptThread;
	}

	public void setAcceptThread(AcceptThread acceptThread) {
		this.acceptThread = acceptThread;
	}

}
