/*
 * Accepts device connections on the console port, reads a 6-byte MAC from each, gives the device a
 * telnet port and hands the socket to a new ExchangePort thread. The port comes from the device
 * record or, when that holds 0, from ServerConfig.requirePort, and is then claimed with markPort
 * and stored in the device, the database and the in-memory service map. Running exchanges are kept
 * in connectionMap by MAC, and a newer connection for the same MAC stops the older one.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.DeviceServiceDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.service.DatabaseMemoryControl;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class TelnetProxyServer extends Thread {
	private int serverPort = Constants.PROXY_CONSOLE_PORT;
	private boolean stop = false;
	static HashMap<String, Socket> deviceSocket = new HashMap<String, Socket>();
	/**
	 * Keyed by the MAC exactly as PacketUtil.getMac returned it, not lower-cased as in the memory
	 * lookup.
	 */
	public static HashMap<String, ExchangePort> connectionMap = new HashMap<String, ExchangePort>();

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void proxy() {
		try {
			Socket oncellClient = null;

			String ip = PacketUtil.getIP(1);
			if(ip == null)	
				ip = "0.0.0.0";
			
			ip = ip.trim();
			
			InetAddress lh = InetAddress.getByName(ip);
			
			ServerSocket oncellServer = new ServerSocket(serverPort, 50, lh);
			
			// accept() then throws SocketTimeoutException each second, caught by the inner catch,
			// so the stop flag is rechecked about once a second.
			oncellServer.setSoTimeout(1000);

			while (stop == false) {
				try {
					oncellClient = oncellServer.accept();
					oncellClient.setKeepAlive(true);
					// A device gets 5 seconds to send its MAC; a timeout throws from read and
					// closes the socket below.
					oncellClient.setSoTimeout(5000);

					byte[] macAddress = new byte[6];

					LazyLog.config(this, "OnCell Connected to Telnet Proxy Server: " + oncellClient.getRemoteSocketAddress().toString());

					DataInputStream oncellInput = new DataInputStream(oncellClient.getInputStream());
					int lenOfMac = 0;
					try {
						lenOfMac = oncellInput.read(macAddress, 0, 6);
					} catch (Exception e){
						oncellClient.close();
						LazyLog.warning(this, "[Telnet] Time out for waiting mac address");
						continue;
					}
					// A short read, for example 4 of 6 bytes, skips this connection.
					if (lenOfMac != 6) {
						continue;
					}
					String mac = PacketUtil.getMac(macAddress);
			
					if(mac == null) continue;
					
					LazyLog.info(this, "Connected Telnet Channel Mac: " + mac);
					
					DeviceCtrl devCtrl = DeviceStore
							.getInstance().getDeviceCtrlFromMemory(
									mac.toLowerCase());
					if (devCtrl == null) {
						oncellClient.close();
						LazyLog.warning(this, "Get null devCtrl [" + mac + "]");						
						continue;
					}
					int port = 0;
					Device device = null;
					synchronized (devCtrl) {
						device = devCtrl.getDeviceData();
						if (device == null) {
							LazyLog.warning(this, "Get null device [" + mac + "]");
							oncellClient.close();
							continue;
						}

						port = device.getTelnetPort();
						// 0 means no telnet port yet, so one is taken from the pool; NO_AVAILABLE
						// (-1) rejects the connection.
						if (port == 0) {							
							port = ServerConfig.getInstance().requirePort(mac,ServerConfig.TELNET);
							if (port == ServerConfig.NO_AVAILABLE) {
								LazyLog.warning(this, "Require telnet port is not aviable mac=" + mac);
								oncellClient.close();
								continue;
							}
						}
					}

					if (port == 0) {
						LazyLog.warning(this,"Cant require telnet port[" + mac + "]");
						oncellClient.close();
						continue;
					}

					// A port requirePort just gave to this key is already mapped, so markPort
					// returns true unchanged; a failure is only logged and the connection goes on.
					boolean ret = ServerConfig.getInstance().markPort(mac,port, ServerConfig.TELNET);
					if(ret == false){
						LazyLog.warning(this,"Cannot mark port(" + port+")" + " + [" + mac + "]");	
					}

					ExchangePort oldConn = connectionMap.get(mac);
					int retryCount=0;
					// An older exchange for this MAC is told to stop, removed and joined for up to
					// 2 seconds; if it vanished between the two lookups, the loop sleeps 1 second
					// and exits.
					while (oldConn != null) {
						oldConn = connectionMap.get(mac);
						if (oldConn != null) {
							oldConn.setStop(true);
							connectionMap.remove(mac);
							oldConn.join(2000);
							break;
						}

						Thread.sleep(1000);
						retryCount++;
						if (retryCount <= 20) break;
					}

					DeviceDAO devDao = new DeviceDAO();
					DeviceServiceDAO devservDao = new DeviceServiceDAO();

					String portIdentify = DeviceService.generateIdentify(mac, ServerConfig.TELNET, -1);
					// Device port, database row and in-memory service record change together under
					// lockDb2Mem.
					synchronized (DatabaseMemoryControl.lockDb2Mem) {

						device.setTelnetPort(port);
						devDao.updatePort("TELNET_PORT", mac, port);

						DeviceService devServMem = DeviceStore.getInstance().getDeviceServiceFromMemory(portIdentify);
						if (devServMem == null) {
							devServMem = new DeviceService(mac,
								ServerConfig.TELNET, -1, port);
							devServMem.setStatus(ServerConfig.CONN_STATUS_REGISTERED);
							devServMem.setAdd2Db(false);
							DeviceStore.getInstance().setDeviceService2ServiceMap(devServMem);
							devservDao.addDeviceService(devServMem);
						} else {
							devServMem.setStatus(ServerConfig.CONN_STATUS_REGISTERED);
							devservDao.updateDeviceSerice(devServMem);
						}
					}

					ExchangePort ep = new ExchangePort(oncellClient, port, mac);
					ep.start();
					connectionMap.put(mac, ep);

				} catch (Exception e) {
					
				}
			}
			
			// On stop, every exchange gets its stop flag, but none is joined before the map is
			// cleared.
			if(connectionMap != null && connectionMap.size()>0){
				for(Map.Entry<String, ExchangePort> entry : connectionMap.entrySet()){
					entry.getValue().setStop(true);
				}
				connectionMap.clear();
			}
			
			oncellServer.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		proxy();
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

}
