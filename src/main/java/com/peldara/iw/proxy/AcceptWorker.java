/*
 * Handles one accepted proxy connection on its own thread. It reads the first packet from the
 * socket and turns it into either a service-forwarding record (kind 3) or a device-service record
 * (other kinds). It then waits for the device's UDP management thread and takes a host port from
 * the record or from ServerConfig, marking it in use. Next it stops any earlier
 * ClientAcceptWorkThread under the same connection key and starts a new one that takes over the
 * socket. The caller must set client or clientChannel, and kind, before start, because run and the
 * parse methods read them. If the hand-off does not happen, run closes the socket in its finally
 * block.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.parser.ServiceForwardingParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class AcceptWorker extends Thread {
    public Socket client = null;
    public SocketChannel clientChannel = null;
    public int kind = 0;
    private AcceptThread acceptThread = null;
    /**
     * Passed as the unique id on kind 3 hand-offs; this class leaves it at -1.
     */
    private byte serviceUniqueId = (byte) -1;
    public String connectionIdKey = "";
    /**
     * Holds the first packet read from the client: bytes 0-5 are the device MAC, byte 7 the serial
     * port number for device connections, and the bytes from index 6 on are the forwarding payload
     * for kind 3.
     */
    byte[] buffer = new byte[512];
    public int serialPortNumber = 0;
    public boolean isNioSocket() {
    	return (clientChannel == null);
    }
    
    AcceptWorker(AcceptThread acceptThread) {
    	this.acceptThread = acceptThread;
    }
    
    /**
     * Takes the index 0 port from the device: the command port for kind 1 and the data port for
     * kind 2; a null device or any other kind gives 0.
     */
    public int getPortByKind(int kind, Device device) {
    	int dsport = 0;
    	if (device == null) return 0;
    	// kind 1: command port, kind 2: data port
    	switch (kind) {
	    	case 1:
	    		dsport = device.getCmdPort(0);
	    		break;
	    	case 2:
	    		dsport = device.getDataPort(0);
	    		break;
	    	default:
	    		dsport = 0;
    	}
    	return dsport;
    }
 
    /**
     * Polls DeviceStore once a second, up to ten times, until a UDP thread for the MAC appears, so
     * a device whose management thread is still starting is not rejected at once. On timeout it
     * logs, closes the client socket and channel, clears both fields and returns false. If the
     * thread already exists, it returns true without sleeping.
     */
    private boolean isProcessUdpAlive(String macAddress) {
    	boolean found = false;
        if (DeviceStore.getInstance().getUDPThread(macAddress) == null) {
			try {
				int tryTime = 0;
				while (tryTime++ < 10) {
					Thread.sleep(1000);
					if (DeviceStore.getInstance().getUDPThread(macAddress) != null) {
						found = true;
						break;
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!found) {
					LazyLog.warning(this, "AcceptThreadWorker fail by no Management information Thread: "  + ServerConfig.getKindStr(kind) + ",mac: " + macAddress);
					try {
						client.close();
						client = null;
						clientChannel.close();
						clientChannel = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
			}
        }
        return true;
    }
    
    /**
     * Parses the buffer from byte 6 up to readLen as a forwarding record; run returns early when
     * readLen is below 6, so the array size is never negative here. If DeviceStore already holds a
     * record with the same port identify, that stored record, which carries the server port set on
     * an earlier connection, is returned instead.
     */
    public ServiceForwarding parseServiceForwardInfo(int readLen) {
    	ServiceForwarding servForwarding = null;
    	ServiceForwarding servFromMemory = null;

	    ServiceForwardingParser serForParser = new ServiceForwardingParser();
   		byte[] data = new byte[readLen - 6];
   		
   		System.arraycopy(this.buffer, 6, data, 0, readLen - 6);
   		servForwarding = serForParser.parser(data);
   		
   		servFromMemory = DeviceStore.getInstance().getServiceForwardingFromFordingMap(servForwarding.getPortIdentify());
   		if (servFromMemory != null) {
   			return servFromMemory;
   		}
	   		
    	return servForwarding;
    }
    
    /**
     * Builds a service key from the MAC in bytes 0-5 and the serial port number in byte 7. A
     * service DeviceStore already knows is returned as it is; otherwise the new one is registered
     * in the store and returned.
     */
    public DeviceService parseDeviceServiceInfo() {
    	byte[] mac = new byte[6];
    	String portNumber = "";
    	
    	System.arraycopy(this.buffer, 0, mac, 0, 6);
    	String macAddress = PacketUtil.getMac(mac);
    	
    	DeviceService devServ = null;
    	if (buffer.length >= 8) {
	    	byte[] portNumerByte = new byte[1];
	    	System.arraycopy(buffer, 7, portNumerByte, 0, 1);
	    	// Masking reads the byte as unsigned, so 0x81 becomes 129 rather than -127.
	    	portNumber = String.valueOf(portNumerByte[0] & (0x0ff));  
	    	
	    	devServ = new DeviceService(macAddress, kind, Integer.valueOf(portNumber), 0);
    	} else {
    		devServ = new DeviceService(macAddress, kind, 0, 0);
    	}
    	
    	DeviceService devServMem = DeviceStore.getInstance().getDeviceServiceFromMemory(devServ.getPortIdentify());
    	if (devServMem != null) {
    		return devServMem;
    	}
    	
    	DeviceStore.getInstance().setDeviceService2ServiceMap(devServ);
     	
		return devServ;
    }
    
    /**
     * Puts a non-blocking channel into blocking mode, because stream reads on the socket of a
     * non-blocking channel throw IllegalBlockingModeException. A channel that is already blocking
     * is used as it is, without keep-alive being set.
     */
    private void transferNioSocket() {
    	if (clientChannel == null) return;
    	
    	client = clientChannel.socket();
    	if (clientChannel.isBlocking()) return;
    	try {
    		clientChannel.configureBlocking(true);
    		client = clientChannel.socket();
    		client.setKeepAlive(true);
    	} catch (IOException e) {
    		e.printStackTrace();
    		LazyLog.warning(this, "Transfer to NIO failed, " + e.toString());
    	} 
    }
    
    /**
     * Step 1. get socket from accept thread
     * Step 2. wait for the identification data (20 seconds timeout)
     * Step 3. if reading fails, close socket
     * Step 4. find port by mac address
     * Step 5. create ClientAcceptworkThread
     */
    public void run() {
    	// Becomes true once a ClientAcceptWorkThread owns the socket; finally closes the socket
    	// only while it is false.
    	boolean handedOff = false;
    	try {
	    	transferNioSocket();
	        String macAddress;
	        ServiceForwarding serviceForwardingObj = null;
	        DeviceService deviceServiceObj = null;
	        
	        try {
	        	// The 20-second timeout bounds the wait for the identification packet; when it
	        	// expires, receiveDataFromSocket2Buffer returns 0.
	        	client.setSoTimeout(20000);
			} catch (Exception e) {
				e.printStackTrace();
				LazyLog.debug(this, "[ACCEPT_WORK]" + e.getMessage());
			}
		        int readLen = 0;
		        int dsport = 0;
		        macAddress = "";
		        int MacLength = 17;
		        try {
		        	readLen = receiveDataFromSocket2Buffer();
		        	
		        	// Fewer than 6 bytes cannot hold a MAC, so the connection is dropped and
		        	// closed in finally.
		        	if (readLen < 6) return;
		        	
		        	// kind 3: service forwarding connection
		        	if (kind == 3) {
		        		serviceForwardingObj = parseServiceForwardInfo(readLen);
			        	macAddress = serviceForwardingObj.getMacAddress();
			        	connectionIdKey = serviceForwardingObj.getPortIdentify();
			        	dsport=serviceForwardingObj.getServerPort();
		        	} else {
		        		deviceServiceObj = parseDeviceServiceInfo();
			        	macAddress = deviceServiceObj.getMacAddress();
			        	connectionIdKey = deviceServiceObj.getPortIdentify();
			            serialPortNumber = deviceServiceObj.getSerialPortNumber();
			        	dsport=deviceServiceObj.getServerPort();
		        	}

		        	 LazyLog.debug(this, "new connection ip="+this.client.getInetAddress().toString()+",kind:"+ServerConfig.getKindStr(kind) + ", identify: " + connectionIdKey);

		        	if (!isProcessUdpAlive(macAddress)) {
		        		LazyLog.warning(this, "UDP thread is not found.");
		        		return; 
		        	}
		        	// Set opmode for device (non service forwarding) connections
		        	if (kind != 3) {
			            // Copies the serial port's operating mode from the UDP thread onto the
			            // service record.
			            ProcessThreadUDP procUdpThread = DeviceStore.getInstance().getUDPThread(deviceServiceObj.getMacAddress());
			            if (procUdpThread == null) {
			            	LazyLog.warning(this, "Cannot access UDP theread mac=" + deviceServiceObj.getMacAddress());
			            } else {
			            	int opmode = procUdpThread.getOpmodeValue(deviceServiceObj.getSerialPortNumber());
			            	deviceServiceObj.setOpMode(opmode);
			            }
			            
		        	}
		        	
		        	// A key shorter than MacLength (17 characters) cannot identify a connection,
		        	// so it is rejected.
		        	if ((connectionIdKey.length() < MacLength)) {
		        		LazyLog.warning(this, "MultiPortKey error1. " + connectionIdKey);
		        		return;
		            }
		        	
		            FixChtSimBugMethoad(macAddress);
		        	
		            // A server port of 0 means the record has none yet, so ServerConfig allocates
		            // one for this key and kind. A result of 0 or below leads to the free-port
		            // warning.
		            if (dsport == 0) {
			        	dsport = ServerConfig.getInstance().requirePort(connectionIdKey, kind);
			        }	
		            // The port is marked as taken under the record's identify, whether it came
		            // from the record or was just allocated.
		            if (dsport > 0) {
			        	if (kind == 3) {
			        		ServerConfig.getInstance().markPort(serviceForwardingObj.getPortIdentify(), dsport, kind);
			        	} else {
			        		ServerConfig.getInstance().markPort(deviceServiceObj.getPortIdentify(), dsport, kind);
			        	}
		            }

		        	if (dsport > 0) {
		        		// Setting port object
		        		if (kind == 3) {
				        	serviceForwardingObj.setServerPort(dsport);
				        	// Storing the record with its port lets parseServiceForwardInfo return
				        	// it, and so the same port, for the next connection with this
				        	// identify.
				        	DeviceStore.getInstance().setServiceForwarding2FordingMap(serviceForwardingObj);
				        
		        		} else {
		        			deviceServiceObj.setServerPort(dsport);
		        		}

						if (dsport > 0) {
				            String mapKey=connectionIdKey;
							// Stops a thread still serving the same key, so a reconnect replaces
							// the old forwarding thread instead of running beside it.
							killsameKeyThread(connectionIdKey);
							// The new thread owns the client socket from here on; handedOff stops
							// finally from closing it.
							ClientAcceptWorkThread clientAcceptWorkThread = new ClientAcceptWorkThread(acceptThread, client, dsport);
							
							if (kind == 3) {
								clientAcceptWorkThread.setMode(1);
								clientAcceptWorkThread.setUniqueId(serviceUniqueId);
							}
							clientAcceptWorkThread.setAcceptThread(acceptThread);
							clientAcceptWorkThread.setKind(kind);
							clientAcceptWorkThread.setConnectionIdKey(mapKey);
							clientAcceptWorkThread.start();
							handedOff = true;
		            	}
						return;
					}
			        	LazyLog.warning(this, "Can't get free port for connection, key=" + connectionIdKey + ", kind=" + ServerConfig.getKindStr(kind));
			        //drop this incoming request
			        return;
					} catch (Exception e) {
						e.printStackTrace();
					}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (!handedOff && client != null) {
    			try {
    				client.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }

    /**
     * Asks the thread registered under mapKey in the accept thread's map to stop, then checks its
     * dead flag every 500 ms, up to ten times (about five seconds), and logs a warning if it runs
     * out of checks. The map entry itself is not removed here.
     */
    private void killsameKeyThread(String mapKey) {
    	if (!acceptThread.getThreadsMap().containsKey(mapKey)) return;
		LazyLog.warning(this,"[AcceptWork]Conflic happen, kind: " + ServerConfig.getKindStr(kind)+ " port: " + mapKey + ", so killsameKeyThread");
		ClientAcceptWorkThread clientAcceptWorkThread=(ClientAcceptWorkThread) acceptThread.getThreadsMap().get(mapKey);
		
		if (clientAcceptWorkThread == null) return;
		clientAcceptWorkThread.setStop(true);
		int tryTime = 0;
		while (tryTime++ < 10) {
			if (!clientAcceptWorkThread.dead) {
				try {
					Thread.sleep(500);
				}catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		if (tryTime >= 10) {
			LazyLog.warning(this,"[AcceptWork] kill acceptThread failed, kind: " + ServerConfig.getKindStr(kind) + " port: " + mapKey);
		}
    }
    private int getFreePortNumberDynamically()  
    {  
        int dsport=0;
        dsport = ServerConfig.getInstance().requirePort( connectionIdKey, kind);
        return dsport;
    }  
      
    private void updatePortNumber2Database() {    
    } 
    
    /**
     * Makes a single read into the buffer, so it returns whatever arrived first (up to 512 bytes),
     * or -1 at end of stream. On any read error, including the socket timeout, it closes and
     * clears client and channel and returns 0, which run treats as too short.
     */
    private int receiveDataFromSocket2Buffer() throws IOException {
    	DataInputStream dis = new DataInputStream(client.getInputStream());
		int readLen = 0;
		
		try {
			readLen = dis.read(buffer);
		} catch (Exception e) {
			LazyLog.warning(this, "AcceptWorker read data exception: " + e.toString());
			try {
				client.setSoLinger(false, 0);
				client.close();
				client = null;
				clientChannel.close();
				clientChannel = null;
				dis.close();
				dis = null;
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			return 0;
		}
		return readLen;
    }
    
	/**
	 * Sends cmdPoolAccess(0x10) for kind 1 and cmdPoolAccess(0x11) for kind 2 to the MAC's UDP
	 * thread. Other kinds send nothing, and any failure, such as a missing thread, is ignored.
	 */
	private void FixChtSimBugMethoad(String keyMac) {
		switch (kind) {
			case 1:
				try {
					DeviceStore.getInstance().getUDPThread(keyMac).cmdPoolAccess(0x10);
				}catch (Exception e) {}				
				break;
			case 2:
				try {
					DeviceStore.getInstance().getUDPThread(keyMac).cmdPoolAccess(0x11);
				}catch (Exception e) {}
				break;
			default:
				break;
		}
	}
}
