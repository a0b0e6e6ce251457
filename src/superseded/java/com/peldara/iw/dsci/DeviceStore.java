/*
 * Keeps the shared state for device connections in one lazily created instance: two first-in,
 * first-out queues of accepted socket channels, maps of TCP and UDP worker threads keyed by MAC,
 * maps of device controls, device services and service forwardings, and a table of web login keys
 * with their last-update times. ServerUDPcmd feeds the device queue through addConnectedDevice.
 * PickTCPThread drains the separate channel queue that addTCPChannelSocket fills. Services and
 * forwardings sit both in this store's maps and in the owning DeviceCtrl, and deleting a device
 * empties both. The three ReentrantLocks are taken only when the matching OcmConfig switch is
 * true.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.model.BlockClient;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.StatisticData;
import com.peldara.iw.proxy.ServerConfig;
import com.peldara.iw.service.BlockAction;
import com.peldara.iw.service.UpgradeFwMonitor;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceStore {
	/**
	 * Wrappers built from accepted channels, oldest first; only accessor adds or removes entries.
	 */
	private List<IWDevice> acceptDevices = null;
	/**
	 * Raw channels waiting for a TCP worker, oldest first; only accessorTCPCommand adds or removes
	 * entries.
	 */
	private List<SocketChannel> tcpChannelSocket = null;
	/**
	 * UDP workers keyed by MAC. getUDPThread lowercases the key before lookup, but addUDPThread
	 * stores it as given, so callers must register lowercase keys for lookups to find them.
	 */
	private HashMap < String, ProcessThreadUDP > threadMap = null;
	private HashMap < String, ProcessThreadTCP > threadMapTcp = null;
	/**
	 * Returns the live map; code iterating it does not hold the monitor that accessorTcpThread
	 * synchronizes on.
	 */
	public HashMap<String, ProcessThreadTCP> getThreadMapTcp() {
		return threadMapTcp;
	}
	/**
	 * Keyed by the MAC string exactly as getMacAddress returns it; guarded by deviceMaplock only
	 * while ENABLE_SYNC_DEVICE_INFO is true.
	 */
	private ConcurrentHashMap<String, DeviceCtrl> deviceMap = null;
	private Lock deviceMaplock = null;
	/**
	 * Keyed by port identifier; guarded by deviceServMaplock only while
	 * ENABLE_SYNC_DEVICE_SERV_INFO is true.
	 */
	private ConcurrentHashMap<String, DeviceService> serviceMap = null;
	private Lock deviceServMaplock = null;
	/**
	 * Keyed by port identifier; guarded by forwardingMaplock only while ENABLE_SYNC_FORWARD_INFO
	 * is true.
	 */
	private ConcurrentHashMap<String, ServiceForwarding> forwardingMap = null;
	private Lock forwardingMaplock = null;
	/**
	 * Maps a login key to the time of its last update, in milliseconds since the epoch.
	 */
	private HashMap<Long, Long> webLoginMap = null;
	/**
	 * Compared with elapsed milliseconds divided by 1000, so an entry expires once more than 60
	 * whole seconds have passed.
	 */
	private long webIdleTimeLimit = 60;  // 60s
	/**
	 * Volatile, so a thread taking the unsynchronized fast path in getInstance sees a fully built
	 * store.
	 */
	private static volatile DeviceStore instance = null;
	/**
	 * Action codes understood by accessorTcpThread.
	 */
	private static final int ADD = 0;
	private static final int GET = 1;
	private static final int REMOVE = 2;
	public static final boolean debugTCP = false;
	public static final boolean debugUDP = false;
	public static boolean debugResetConnection = true;
	public static StatisticData statisticData = new StatisticData();
	/**
	 * Labels indexed by a cellular mode number; index 0 means no mode.
	 */
	public static String[] cellularMode = {"N/A","GSM","GPRS","EDGE","UMTS","UMTS/HSDPA","UMTS/HSPA","UMTS/HSPA+","LTE","CDMA2000","EV-DO","LTE-CAT1"};
	
	public static UpgradeFwMonitor upgradeMonitor = new UpgradeFwMonitor();
	
	private DeviceStore() {
		this.acceptDevices = new ArrayList<>();
		this.tcpChannelSocket = new ArrayList<>();
		this.threadMap = new HashMap<>();
		this.threadMapTcp = new HashMap<>();
		this.deviceMap = new ConcurrentHashMap<String, DeviceCtrl>();
		this.deviceMaplock = new ReentrantLock();
		this.serviceMap = new ConcurrentHashMap<>();
		this.deviceServMaplock = new ReentrantLock();
		this.forwardingMap = new ConcurrentHashMap<>();
		this.forwardingMaplock = new ReentrantLock();
		this.webLoginMap = new HashMap<>();
		
	}
	/**
	 * Keeps at most one worker per MAC. A worker already registered is told to stop through its
	 * stop flag and then dropped, without waiting for it to end, before the new one is stored.
	 */
	public void addTcpThread(String mac, ProcessThreadTCP tcp) {
		
		ProcessThreadTCP ptTCP = DeviceStore.getInstance().getTCPThread(mac);
		
		if (ptTCP != null) { // there is already a ProcessThreadTCP for this mac
			ptTCP.stop = true; // stop it before replacing it
			DeviceStore.getInstance().removeTCPThread(mac); 
		} 		
		accessorTcpThread(ADD, mac, tcp);
	}
	public ProcessThreadTCP getTCPThread(String mac) {
		return accessorTcpThread(GET, mac, null);
	}
	public ProcessThreadUDP getUDPThread(String mac) {
		if (mac == null) return null;
		if (mac.length() <= 0) return null;
		String macLower = mac.toLowerCase();
		return threadMap.get(macLower);
	}
	
	public int ConnectionCounter() {
		return threadMap.size();
	}
	
	public void removeTCPThread(String mac) {
		accessorTcpThread(REMOVE, mac, null);
	}
	
	public int getTcpThreadSize() {return threadMapTcp.size();}
	public int getUDPThreadSize() {return threadMap.size();}
	
	/**
	 * The one synchronized path to the TCP worker map. For each known action it returns what the
	 * map holds for mac after the action: GET gives the current worker, ADD gives tcp, and REMOVE
	 * gives null. An unknown action returns null and leaves the map unchanged.
	 */
	public synchronized ProcessThreadTCP accessorTcpThread(int action, String mac, ProcessThreadTCP tcp) {
		switch(action) {
		case GET: 
			break;
		case ADD: 
			threadMapTcp.put(mac, tcp);
			break;		
		case REMOVE:
			if (threadMapTcp.containsKey(mac)) threadMapTcp.remove(mac); break;
		default: return null;
		}
		
		return threadMapTcp.get(mac);
	}
	
	/**
	 * A null worker is ignored, so it can never overwrite an existing entry.
	 */
	public synchronized void addUDPThread(String mac, ProcessThreadUDP pt) {
		if (pt != null) threadMap.put(mac, pt);
	}
	
	public synchronized void removeUDPThread(String mac) {
		threadMap.remove(mac);
	}
	
	public HashMap<String, ProcessThreadUDP> getThreadMap() {
		return threadMap;
	}
	
	public void dummy() {
		DeviceStore.getInstance();		
	}
	
	public void addTCPChannelSocket(SocketChannel s) {
		accessorTCPCommand(s);
	}

	/**
	 * Double-checked creation: the second check inside the class lock stops two threads that both
	 * saw null from building two stores.
	 */
	public static DeviceStore getInstance () {
		if (instance != null) return instance;
		
		synchronized (DeviceStore.class) {
			if (instance != null) return instance;	
			
			instance = new DeviceStore();
		}
		
		return instance;
	}

	public synchronized void addConnectedDevice(SocketChannel sock) {    			
		accessor(sock);	
	}

	/**
	 * Plays two roles. With a null sock it takes and returns the oldest queued device, or null if
	 * the queue is empty. With a non-null sock it wraps and enqueues it and returns null. For
	 * example, adding channels A then B and calling twice with null returns A's device, then B's.
	 */
	private synchronized IWDevice accessor(SocketChannel sock) {
		if (sock == null && acceptDevices.size() != 0) {
			IWDevice device = acceptDevices.get(0);
			acceptDevices.remove(0);
			return device;
		}
		if (sock != null) acceptDevices.add(new IWDevice(sock));

		return null;
	}
	
	public SocketChannel getTcpSocket() {
		return accessorTCPCommand(null);
	}
	
	/**
	 * Same two-role queue as accessor, but it holds raw channels and is not wrapped.
	 */
	private synchronized SocketChannel accessorTCPCommand(SocketChannel sock) {
		if (sock == null && tcpChannelSocket.size() > 0) {
			SocketChannel sck = tcpChannelSocket.get(0);
			tcpChannelSocket.remove(0);
			return sck;
		}
		if (sock != null) tcpChannelSocket.add(sock);
		
		return null;
	}

	public synchronized IWDevice getConnectedDevice() {
		return accessor(null);
	}


	public synchronized HashMap<Long, Long> getWebLoginMap() {
		return webLoginMap;
	}
	public static boolean isDebugResetConnection() {
		return debugResetConnection;
	}

	public synchronized void setWebLoginMap(HashMap<Long, Long> webLoginMap) {
		this.webLoginMap = webLoginMap;
	}
	
	/**
	 * Stores the current time for the key, so it both logs a key in and refreshes an existing one.
	 */
	public synchronized void updateLoginSN(long key) {
		opreationWebLogin(WEB_SECURITY.ADD, key, System.currentTimeMillis());
	}
	
	public synchronized boolean isWebLogin(long key) {
		return opreationWebLogin(WEB_SECURITY.IS_LOGIN, key, 0);
	}
	
	/**
	 * Ignores its key argument and empties the whole table; always returns false.
	 */
	public synchronized boolean cleaerWebLoginMap (long key) {
		return opreationWebLogin(WEB_SECURITY.CLEAN_MAP, 0, 0);
	}
	
	/**
	 * Always returns false; the work is done in maintanceWebLoginMapTimeLimit.
	 */
	public synchronized boolean maintanceWebLoginMap() {
		return opreationWebLogin(WEB_SECURITY.CLEAN_TIMEOUT, 0, 0);
	}
	
	/**
	 * Returns true only for IS_LOGIN when the key is present, and false in every other case. The
	 * result of ADD or a clean-up is therefore not a success flag.
	 */
	private synchronized boolean opreationWebLogin(WEB_SECURITY opera, long key, long lastUpdate) {
		switch(opera) {
		case ADD:
			webLoginMap.put(key, lastUpdate);
			break;
		case IS_LOGIN:
			if (webLoginMap.containsKey(key)) return true;
			break;
		case CLEAN_MAP:
			webLoginMap.clear();
			break;
		case CLEAN_TIMEOUT:
			maintanceWebLoginMapTimeLimit();
			break;
		default:
			break;
		}
		
		return false;
	}
	
	
	/**
	 * Only sets the stop flag of the UDP worker found under the lowercased MAC; it neither waits
	 * for that worker nor touches the TCP worker.
	 */
	public void stopAllConnection(String mac) {
		try {
			if (DeviceStore.getInstance().getUDPThread(mac) == null) return;
			ProcessThreadUDP udpThread = DeviceStore.getInstance().getUDPThread(mac);
			udpThread.stop = true;
		} catch(Exception e) {
			LazyLog.warning(this, "stop udp thread exception mac="+mac);
			e.printStackTrace();
		}
	}
	
	/**
	 * Example with the 60 s limit: an entry updated at 1,000,000 ms and checked at 1,061,500 ms
	 * gives 61 s, which is above the limit, so it is removed. Checked at 1,060,999 ms it gives 60
	 * s and stays. The break right after the removal keeps the HashMap key iterator from advancing
	 * after the map has changed.
	 */
	private void maintanceWebLoginMapTimeLimit() {
		if (webLoginMap.size() <= 0) return;
		long currentTime = System.currentTimeMillis();
		long timeout = 0;
		Long value = 0L;
		// removes at most one expired entry per call
		for (long key : webLoginMap.keySet()) {
			value = webLoginMap.get(key);	
			timeout = (currentTime - value) / 1000;
			if (timeout > webIdleTimeLimit) {
				webLoginMap.remove(key);
				break;
			}
		}
	}
	
	/**
	 * Logs msg together with the milliseconds since devCtrl.startTime and the current number of
	 * TCP workers. It returns without logging when no DeviceCtrl exists for the lowercased MAC.
	 */
	public static void executeTime(String mac, String msg) {
		if (mac == null) {
			LazyLog.trace("TCP", "null exception");
			return;
		}
		DeviceCtrl devCtrl = DeviceStore.getInstance().
								getDeviceCtrlFromMemory(mac.toLowerCase());
		if (devCtrl == null) return;
		long nowTime = System.currentTimeMillis();
		long time = System.currentTimeMillis() - devCtrl.startTime;
		int devCount = DeviceStore.getInstance().getTcpThreadSize();
		StringBuffer outMsg = new StringBuffer();
		outMsg.append(msg);
		outMsg.append(", [");
		outMsg.append(mac);
		outMsg.append("] ,devCount, ");
		outMsg.append(devCount);
		outMsg.append(" ,now, ");
		outMsg.append(nowTime);
		outMsg.append(" ,spend time, ");
		outMsg.append(time);
		
		LazyLog.trace("TCP", outMsg.toString());
	}
	
	
	//----------------------------------------------------------------------------------
	// Device Map
	//----------------------------------------------------------------------------------
	public DeviceCtrl getDeviceCtrlFromMemory(String mac) {
		// The lookup uses the key exactly as given; callers lowercase it themselves where needed.
		DeviceCtrl devCtrl = null;
		if (mac == null) {
			LazyLog.warning(this, 
					"[DeviceStore][getDeviceCtrlFromMemory] mac null");
			return null;
		}
		lockDeviceMap();
		devCtrl = deviceMap.get(mac);	
		unlockDeviceMap();
		return devCtrl;
	}
	
	public int getDeviceCtrlListSize() {
		int size = 0;
		lockDeviceMap();
		size = deviceMap.size();
		unlockDeviceMap();
		return size;
	}
	
	/**
	 * Order: drop each of the device's services from serviceMap and clear the device's own map, do
	 * the same for forwardings, stop the UDP worker and wait for it, then remove the DeviceCtrl.
	 * Returns true on every path, including a null, empty or unknown MAC.
	 */
	public boolean deleteDeviceCtrlFromMemory(String mac) { 
		if (mac == null) return true;
		if (mac.length() <= 0) return true;
		DeviceCtrl devCtrl = getDeviceCtrlFromMemory(mac.toLowerCase());
		if (devCtrl == null) return true;
				
		// delete service map
		ConcurrentHashMap<String, DeviceService> serMap = devCtrl.getServiceMap();
		if (serMap.size() > 0) {
			// Excludes only other code that also synchronizes on this same map object.
			synchronized (serMap) {
				for (Iterator<Map.Entry<String, DeviceService>> iter = serMap.entrySet().iterator(); iter.hasNext();) {
					deleteDeviceServiceFromServiceMap(iter.next().getKey());
				}
				serMap.clear();
			}
		}
		
		
		// delete service forwarding map
		ConcurrentHashMap<String, ServiceForwarding> forwardMap = devCtrl.getServiceForwardingMap();
		if (forwardMap.size() > 0) {
			synchronized (forwardMap) {
				for (Iterator<Map.Entry<String, ServiceForwarding>> iter = forwardMap.entrySet().iterator(); iter.hasNext();) {
					deleteServiceForwardingFromFordingMap(iter.next().getKey());
				}
				forwardMap.clear();
			}
		}
		
		ProcessThreadUDP pudp = DeviceStore.getInstance().getUDPThread(mac);
		if (pudp != null) pudp.stop = true;
		
		try {
			if (pudp != null) {
					synchronized(pudp) {
						// wait needs pudp's monitor, hence the synchronized block. The wait ends
						// after 5000 ms unless the worker notifies first; an interrupt also ends
						// it, and the deletion then goes on.
						pudp.wait(5000);
				} 
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		
		lockDeviceMap();
		deviceMap.remove(mac.toLowerCase());
		unlockDeviceMap();
		
		return true;
	}
		
	
	/**
	 * Releases the lock on both the not-found path and the found path before returning.
	 */
	public Device getDeviceNodeFromMemory(String mac) {
		if (mac == null) {
			LazyLog.warning(this, 
					"[DeviceStore][getDeviceNodeFromMemory] mac null");
			return null;
		}
		DeviceCtrl devCtrl = null;
		Device dev = null;
		lockDeviceMap();
		devCtrl = deviceMap.get(mac);
		if (devCtrl == null) {
			unlockDeviceMap();
			return null;
		}
		dev = devCtrl.getDeviceData();
		unlockDeviceMap();
		return dev;
	}
	
	public DeviceService getDeviceServiceFromMemory(String keyId) {
		if (keyId == null) {
			LazyLog.warning(this, 
					"[DeviceStore][getDevice] keyId null");
			return null;
		}	
		DeviceService devServ = null;
		lockDevServMap();
		devServ = serviceMap.get(keyId);
		unlockDevServMap();
		return devServ;
	}
	
	/**
	 * Returns true for any non-null key, whether or not it was present.
	 */
	private boolean deleteDeviceServiceFromServiceMap(String keyId) {
		if (keyId == null) {
			LazyLog.warning(this, 
					"[DeviceStore][deleteDevice] keyId null");
			return false;
		}
		
		lockDevServMap();
		serviceMap.remove(keyId);
		unlockDevServMap();
		
		return true;
	}
	
	
	/**
	 * An entry with the same MAC key is replaced.
	 */
	public void setDeviceCtrl2DeviceMap(DeviceCtrl deviceCtrl) {
		if (deviceCtrl == null) {
			LazyLog.warning(this, "[DeviceStore] null deviceCtrl");
			return;
		}
		lockDeviceMap();
		deviceMap.put(deviceCtrl.getDeviceData().getMacAddress(), deviceCtrl);
		unlockDeviceMap();
	}
	
	public int getDeviceCtrlMapSize() {
		int ret = 0;
		lockDeviceMap();
		ret = deviceMap.size();
		unlockDeviceMap();
		return ret;
	}
	
	/**
	 * The empty check reads the map without the lock. Every return inside the loop unlocks before
	 * it leaves.
	 */
	public boolean isPortMarkedByOtherDevices(int port) {
		if (deviceMap.size() == 0) return false;
		
		lockDeviceMap();
		for (Iterator<Map.Entry<String, DeviceCtrl>> iter = deviceMap.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, DeviceCtrl> entry = iter.next();
			DeviceCtrl devCtrl = entry.getValue();
			if (devCtrl.isPortMarked(port)) { 
				unlockDeviceMap();
				return true;
			}
		}
		unlockDeviceMap();
		return false;
	}
	
	
	
	
	//----------------------------------------------------------------------------------
	// Block List Map
	//----------------------------------------------------------------------------------
	public void set2BlockList2BlockMap(List<BlockClient> list) {
		// If the configured value is not a decimal integer, parseInt throws before either
		// BlockAction call runs.
		int mode = Integer.parseInt(OcmConfig.getIniData("SERVER", "block_action_mode"));
		BlockAction.getInstance().setBlockActionfromDB(list);
		BlockAction.getInstance().setFilterModeFromFile(mode);
	}
	
	
	//----------------------------------------------------------------------------------
	// Device Service Map
	//----------------------------------------------------------------------------------
	public void setDeviceService2ServiceMap(DeviceService service) {
		// The port is marked before the duplicate check, so it is marked even on an update. For a
		// known port identifier, only a non-zero opMode is copied onto the stored service, and the
		// new object is discarded. deviceServMaplock is held while getDeviceCtrlFromMemory takes
		// deviceMaplock, so these locks are taken in that order.
		ServerConfig.getInstance().markPort(service.getPortIdentify(), 
				service.getServerPort(), service.getPortType());
		lockDevServMap();
		DeviceService findService = serviceMap.get(service.getPortIdentify());
		if (findService != null) {
			// assign opMode for "update" case
			if (service.getOpMode() != 0) {
				findService.setOpMode(service.getOpMode());
			}
			unlockDevServMap();
			return;
		}
		serviceMap.put(service.getPortIdentify(), service);			
		DeviceCtrl devCtrl = DeviceStore.getInstance().
				getDeviceCtrlFromMemory(service.getMacAddress().toLowerCase());
		if (devCtrl == null) {
			LazyLog.warning(this, "Not find device in memory[" + service.getMacAddress() + "]");
			unlockDevServMap();
			return;
		}
		devCtrl.setDeviceService2Map(service);
		unlockDevServMap();

	}
	public Boolean setServiceForwarding2FordingMap(ServiceForwarding serForward) {
		// mark server forwarding port, if this port already exist
		// and then neglect this services of this device
        String portIdentify = serForward.getPortIdentify();
        Boolean status = ServerConfig.getInstance().markPort(portIdentify, 
				serForward.getServerPort(), 3); // 3: service forwarding port type
        // A port that markPort refuses leaves both maps unchanged.
        if (!status) return false;
	
		lockForwardingMap();
		forwardingMap.put(serForward.getPortIdentify(), serForward);
		unlockForwardingMap();
		
		DeviceCtrl devCtrl = DeviceStore.getInstance().
				getDeviceCtrlFromMemory(serForward.getMacAddress().toLowerCase());
		// At this point the forwarding stays stored and its port stays marked even though false is
		// returned.
		if (devCtrl == null) {
			LazyLog.warning(this, "Not find device in memory[" + serForward.getMacAddress() + "]");
			return false;
		}
		devCtrl.setServiceForward2Map(serForward);	
		return true;
		
	}
	
	public ServiceForwarding getServiceForwardingFromFordingMap(String key) {
		lockForwardingMap();
		ServiceForwarding servForward = forwardingMap.get(key);
		unlockForwardingMap();
		return servForward;
	}
	
	/**
	 * Removes from the DeviceCtrl first, then from forwardingMap, then unmarks the port with type
	 * 3. Returns true when the forwarding or its device is missing, with nothing unmarked. Returns
	 * false when the DeviceCtrl refuses the removal, leaving everything in place.
	 */
	public boolean deleteServiceForwardingFromMemory(String keyId) {
		ServiceForwarding serFrd = getServiceForwardingFromFordingMap(keyId);
		if (serFrd == null) {
			LazyLog.debug(this, 
			   "not found serFrd" + keyId + "]");
			return true;
		}
		String mac = serFrd.getMacAddress().toLowerCase();
		DeviceCtrl devCtrl = getDeviceCtrlFromMemory(mac.toLowerCase());
			
		if (devCtrl == null) {
			LazyLog.warning(this, 
					"Cannot find device ctrl[" + mac + "]");
			return true;
		}
		
		if (!devCtrl.delServiceForwardFromMap(serFrd)) {
			LazyLog.warning(this, 
					"rm serFrd failed[" + keyId + "]");
			return false;
		}
		
		if (!deleteServiceForwardingFromFordingMap(keyId)) return false;
		ServerConfig.getInstance().unMarkPort(serFrd.getPortIdentify(), 
					3);
		return true;
	}
	
	/**
	 * Returns true in every case, so the false branch at its caller is never taken.
	 */
	private boolean deleteServiceForwardingFromFordingMap(String key) {
		if (forwardingMap.size() <= 0) {
			LazyLog.debug(this, 
					"forwardingMap is empty");
			return true;
		}
		
		lockForwardingMap();
		forwardingMap.remove(key);
		unlockForwardingMap();
		return true;
		
	}
	
	/**
	 * These getters return the live maps; access through them bypasses the configurable locks.
	 */
	public ConcurrentHashMap<String, DeviceCtrl> getDeviceMap() {
		return this.deviceMap;
	}

	public ConcurrentHashMap<String, DeviceService> getServiceMap() {
		return this.serviceMap;
	}

	public ConcurrentHashMap<String, ServiceForwarding> getForwardingMap() {
		return this.forwardingMap;
	}
	
	public static StatisticData getStatisticData() {
		return statisticData;
	}
	public static void setStatisticData(StatisticData statisticData) {
		DeviceStore.statisticData = statisticData;
	}
	
	
	
	/**
	 * Each lock must be matched by an unlock in the same thread, because ReentrantLock.unlock
	 * throws IllegalMonitorStateException if the caller does not hold the lock.
	 */
	public void lockDeviceMap() {
		if (OcmConfig.ENABLE_SYNC_DEVICE_INFO) {
			deviceMaplock.lock();
		}
	}
	
	public void unlockDeviceMap() {
		if (OcmConfig.ENABLE_SYNC_DEVICE_INFO) {
			deviceMaplock.unlock();
		}
	}
	
	public void lockDevServMap() {
		if (OcmConfig.ENABLE_SYNC_DEVICE_SERV_INFO) {
			deviceServMaplock.lock();
		}
	}
	
	public void unlockDevServMap() {
		if (OcmConfig.ENABLE_SYNC_DEVICE_SERV_INFO) {
			deviceServMaplock.unlock();
		}
	}
	
	public void lockForwardingMap() {
		if (OcmConfig.ENABLE_SYNC_FORWARD_INFO) {
			forwardingMaplock.lock();
		}
	}
	public void unlockForwardingMap() {
		if (OcmConfig.ENABLE_SYNC_FORWARD_INFO) {
			forwardingMaplock.unlock();
		}
	}

	
}
