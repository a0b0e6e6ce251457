/*
 * Keeps the server's shared in-memory registry behind one lazily built singleton. It holds two
 * FIFO hand-off queues, one of accepted devices and one of TLS channel objects, plus the per-MAC
 * UDP and TCP worker threads, the web-login times and three keyed maps of device controllers,
 * services and forwardings. Service and forwarding entries are stored twice, in the global maps
 * here and in the owning DeviceCtrl, and their ports are marked in or released from ServerConfig.
 * Deleting a device stops its UDP thread first, then unwinds its services and forwardings, and
 * only then drops the controller.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.model.BlockClient;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.StatisticData;
import com.peldara.iw.proxy.ServerConfig;
import com.peldara.iw.service.BlockAction;
import com.peldara.iw.service.UpgradeFwMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceStore {

	/**
	 * FIFO of accepted devices: addConnectedDevice appends and getConnectedDevice takes the head.
	 */
	private java.util.List<IWDevice> acceptDevices = new java.util.ArrayList<>();
	/**
	 * FIFO of TLS channel objects: addTlsChannelObject appends and getTlsChannelObject takes the
	 * head, which is what PickTCPThread polls.
	 */
	private java.util.List<TlsChannelObject> tlsChannelObjectList = new java.util.ArrayList<>();
	/**
	 * UDP worker threads keyed by lower-cased MAC; additions and removals go through synchronized
	 * methods.
	 */
	private HashMap<String, ProcessThreadUDP> threadMap = new HashMap<>();
	/**
	 * TCP worker threads keyed by lower-cased MAC; every change goes through accessorTcpThread.
	 */
	private HashMap<String, ProcessThreadTCP> threadMapTcp = new HashMap<>();

	/**
	 * Device controllers keyed by MAC; deviceMaplock is taken only when
	 * OcmConfig.ENABLE_SYNC_DEVICE_INFO is true.
	 */
	private ConcurrentHashMap<String, DeviceCtrl> deviceMap = new ConcurrentHashMap<>();
	private Lock deviceMaplock = new ReentrantLock();

	/**
	 * Services of all devices keyed by port identifier; each entry is also held in its
	 * DeviceCtrl's own service map.
	 */
	private ConcurrentHashMap<String, DeviceService> serviceMap = new ConcurrentHashMap<>();
	private Lock deviceServMaplock = new ReentrantLock();

	/**
	 * Forwardings keyed by port identifier, mirrored in the owning DeviceCtrl's forwarding map.
	 */
	private ConcurrentHashMap<String, ServiceForwarding> forwardingMap = new ConcurrentHashMap<>();
	private Lock forwardingMaplock = new ReentrantLock();

	/**
	 * Maps a web login key to the millisecond time of its last update.
	 */
	private HashMap<Long, Long> webLoginMap = new HashMap<>();
	/**
	 * Idle limit in seconds, compared with the whole seconds elapsed since an entry's last update.
	 */
	private long webIdleTimeLimit = 60;
	/**
	 * Volatile so the unsynchronized first check in getInstance sees a fully constructed instance.
	 */
	private static volatile DeviceStore instance = null;

	private static final int ADD = 0;
	private static final int GET = 1;
	private static final int REMOVE = 2;

	public static final boolean debugTCP = false;
	public static final boolean debugUDP = false;
	public static boolean debugResetConnection = true;

	public static StatisticData statisticData = new StatisticData();

	public static String[] cellularMode = { "N/A", "GSM", "GPRS", "EDGE", "UMTS", "UMTS/HSDPA", "UMTS/HSPA",
																						"UMTS/HSPA+", "LTE", "CDMA2000", "EV-DO", "LTE-CAT1"};

	public static UpgradeFwMonitor upgradeMonitor = new  UpgradeFwMonitor();
	public HashMap<String, ProcessThreadTCP> getThreadMapTcp(){
		return this.threadMapTcp;
	}
	private DeviceStore() {
	}

	public void addTcpThread(String mac, ProcessThreadTCP pt){
		accessorTcpThread(ADD, mac, pt);
	}
	public ProcessThreadTCP getTCPThread(String mac){
		return accessorTcpThread(GET, mac, null);
	}
	public ProcessThreadUDP getUDPThread(String mac){
		if(mac == null || mac.length() <=0) {
			return null;
		}
		mac = mac.toLowerCase();
		return this.threadMap.get(mac);
	}
	public int ConnectionCounter(){
		return threadMap.size();
	}
	public void removeTCPThread(String mac){
		accessorTcpThread(REMOVE, mac, null);
	}
	public int getTcpThreadSize(){
		return threadMapTcp.size();
	}

	public int getUDPThreadSize(){
		return threadMap.size();
	}
	/**
	 * Returns the thread that was mapped before the call for ADD and GET, and null for REMOVE or a
	 * null mac (nothing is changed then). Any other action code acts like GET.
	 */
	public synchronized ProcessThreadTCP accessorTcpThread(int action, String mac, ProcessThreadTCP pt){
		ProcessThreadTCP oldTcpThread = null;
		if(mac != null){
			mac = mac.toLowerCase();
			oldTcpThread = threadMapTcp.get(mac);
			switch(action){
			case ADD:
				// The recursive REMOVE re-enters the same monitor, which Java allows, stops and
				// unmaps the old thread. The outer local still refers to it, so ADD returns it.
				// Example: ADD "AA:01" while "aa:01" is mapped stops the old thread, maps the new
				// one and returns the old.
				if(oldTcpThread != null){
					accessorTcpThread(REMOVE, mac, null);
				}
				threadMapTcp.put(mac, pt);
				break;
			case GET:
				break;
			case REMOVE:
				if(threadMapTcp.containsKey(mac)){
					
					// Signals the thread through its stop field; the map entry is removed right
					// after.
					oldTcpThread.stop = true;
					oldTcpThread = null;
					threadMapTcp.remove(mac);
				}
				break;
				default:
					break;
			}
		}
		return oldTcpThread;
	}
	public synchronized void addUDPThread(String mac, ProcessThreadUDP pt){
		if(pt != null){
			// A null mac is stored under the null key, which HashMap permits.
			threadMap.put(mac == null ? null : mac.toLowerCase(), pt);
		}
	}
	public synchronized void removeUDPThread(String mac){
		if(mac != null){
			threadMap.remove(mac.toLowerCase());
		}
	}
	public HashMap<String, ProcessThreadUDP> getThreadMap(){
		return this.threadMap;
	}
	public void dummy(){
		DeviceStore.getInstance();
	}
	public void addTlsChannelObject(TlsChannelObject s){
		accessorTCPCommand(s);
	}
	/**
	 * Double-checked locking: the class monitor is taken only while the instance is still null,
	 * and the second check stops two racing callers from both constructing it.
	 */
	public static DeviceStore getInstance(){

		if(instance != null) {
			return instance;
		}
		synchronized(DeviceStore.class) {
			if(instance != null) {
				return instance;
			}else
				instance = new DeviceStore();
		}
		return instance;
	}
	public synchronized void addConnectedDevice(TlsChannelObject s){
		accessor(s);
	}
	/**
	 * Null s means dequeue. Example: after adding A then B, the first call returns A, the second
	 * B, and a third returns null. A non-null s is wrapped in a new IWDevice and appended, and the
	 * call returns null.
	 */
	private synchronized IWDevice accessor(TlsChannelObject s){
		if(s == null && acceptDevices.size() != 0){
			IWDevice device = acceptDevices.get(0);
			acceptDevices.remove(0);
			return device;
		}
		else if(s != null){
			acceptDevices.add(new IWDevice(s));
		}
		return null;
	}
	public TlsChannelObject getTlsChannelObject(){
		return accessorTCPCommand(null);
	}
	/**
	 * Same FIFO rule as accessor: null dequeues the head or returns null when empty, and non-null
	 * appends.
	 */
	private synchronized TlsChannelObject accessorTCPCommand(TlsChannelObject s){
		if(s == null && tlsChannelObjectList.size() > 0){
			TlsChannelObject tlsChannelObject = tlsChannelObjectList.get(0);
			tlsChannelObjectList.remove(0);
			return tlsChannelObject;
		}else if(s != null){
			tlsChannelObjectList.add(s);
		}
		return null;
	}
	public synchronized IWDevice getConnectedDevice(){
		return accessor(null);
	}


	public synchronized HashMap<Long, Long> getWebLoginMap() {
		return webLoginMap;
	}


	public synchronized void setWebLoginMap(HashMap<Long, Long> webLoginMap) {
		this.webLoginMap = webLoginMap;
	}

	public synchronized void updateLoginSN(long key) {
		opreationWebLogin(WEB_SECURITY.ADD, key, System.currentTimeMillis());
	}

	public synchronized boolean isWebLogin(long key) {
		return  opreationWebLogin(WEB_SECURITY.IS_LOGIN, key, 0 );
	}

	/**
	 * The key argument is ignored; the whole map is cleared.
	 */
	public synchronized boolean cleaerWebLoginMap(long key){
		return opreationWebLogin(WEB_SECURITY.CLEAN_MAP, 0, 0);
	}

	public synchronized boolean maintanceWebLoginMap() {
		return opreationWebLogin(WEB_SECURITY.CLEAN_TIMEOUT, 0, 0 );
	}

	/**
	 * Only IS_LOGIN with a present key returns true; every other path returns false.
	 */
	private synchronized boolean opreationWebLogin(WEB_SECURITY opera, long key, long lastUpdate) {

		switch(opera) {
			case ADD:
				webLoginMap.put(key, lastUpdate); break;
			case IS_LOGIN:
				if(webLoginMap.containsKey(key)){
					return true;
				}
			break;
			case CLEAN_MAP:	webLoginMap.clear(); break;
			case CLEAN_TIMEOUT:
				maintanceWebLoginMapTimeLimit();
				break;
				default:
		}

		return false;
	}

	public void stopAllConnection(String mac){
		try{
			// Returns silently when no UDP thread is registered. Any exception is logged and
			// swallowed.
			if(DeviceStore.getInstance().getUDPThread(mac) == null) return;
			ProcessThreadUDP pudp = DeviceStore.getInstance().getUDPThread(mac);
			pudp.stop = true;
		}catch(Exception e){
			LazyLog.warning(this, "stop udp thread exception mac="+mac);
			e.printStackTrace();
		}
	}
	/**
	 * Example: an entry stamped at t is checked at t+60999 ms, giving interval 60, which is not
	 * over 60, so it is kept. At t+61000 ms the interval is 61 and it is removed.
	 */
	private void maintanceWebLoginMapTimeLimit() {
		if(webLoginMap.size() <= 0) return;
		long key;
		long startTime;
		long currentTime = System.currentTimeMillis();
		for( Long l : webLoginMap.keySet() ) {
			key = l;
			startTime = webLoginMap.get(key);
			long interval = (currentTime - startTime)/1000;
			// if Over limited
			if(interval > webIdleTimeLimit) {
				// Breaking right after the remove keeps the for-each from advancing over a
				// modified HashMap, so each call drops at most one expired entry.
				webLoginMap.remove(key);
				break;
			}
		}

	}

	public static boolean isDebugResetConnection() {
		return debugResetConnection;
	}



	/**
	 * Logs msg with the device's TCP thread count, the current time and the milliseconds elapsed
	 * since the controller's startTime. It returns without logging when mac is null or no
	 * controller is in memory.
	 */
	public static void executeTime(String mac, String msg) {
		 if(mac == null) {
			LazyLog.trace("TCP", "null exception");
			return;
		}
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
		if(devCtrl == null) {
			return;
		}
		long nowTime = System.currentTimeMillis();
		long time = System.currentTimeMillis()-devCtrl.startTime;
		int devCount = DeviceStore.getInstance().getTcpThreadSize();
		StringBuffer outMsg = new StringBuffer();;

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


	/*****************   Buffer Mode Function		******************/
	public DeviceCtrl getDeviceCtrlFromMemory(String mac) {
		// Lower-cases mac before the lookup, so callers may pass any case. Exceptions during the
		// lookup are printed and yield null.
		if(mac == null) {
			LazyLog.warning(this, "[DeviceStore][getDeviceCtrlFromMemory] mac null");
			return null;
		}

		mac = mac.toLowerCase();
		DeviceCtrl devCtrl = null;

		try {
			lockDeviceMap();
			devCtrl = deviceMap.get(mac);

		}catch(Exception e){
			e.printStackTrace();
		}finally {
			unlockDeviceMap();
		}

		return devCtrl;
	}
	
	/**
	 * Returns true on every path, including a null or empty mac or no controller found.
	 */
	public boolean deleteDeviceCtrlFromMemory(String mac) {
		if(mac == null) {
			return true;
		}
		
		if(mac.length() <=0) {
			return true;
		}
		
		// The UDP thread is told to stop before its device's services are unwound.
		ProcessThreadUDP pudp = DeviceStore.getInstance().getUDPThread(mac);
		if(pudp != null) {
			pudp.stop = true;
		}
		try {
			if(pudp != null) {
				synchronized(pudp) {
					// Waits at most 5000 ms on the thread's monitor and returns earlier if that
					// monitor is notified. An interrupt is only printed, and teardown continues.
					pudp.wait(5000);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		DeviceCtrl devCtrl = this.getDeviceCtrlFromMemory(mac.toLowerCase());
		if(devCtrl == null) return true;
		synchronized(devCtrl) {
			ConcurrentHashMap<String, DeviceService> serMap = devCtrl.getServiceMap();
			String key;
			if(serMap.size() > 0) {
				synchronized(serMap) {
					DeviceService serv;
					for (Iterator<Map.Entry<String, DeviceService>> iter = serMap.entrySet()
							.iterator(); iter.hasNext();) {
						Map.Entry<String, DeviceService> entry = iter.next();
						serv = (DeviceService) entry.getValue();
						key = entry.getKey();				
						// Each service leaves the global service map, and its port is unmarked
						// with the service's own port type.
						deleteDeviceServiceFromServiceMap(key);
						ServerConfig.getInstance().unMarkPort(key, serv.getPortType());
					}
					serMap.clear();
				}
			}
			

			ConcurrentHashMap<String, ServiceForwarding> forwardMap = devCtrl.getServiceForwardingMap();
			if(forwardMap.size() > 0) {
				synchronized(forwardMap) {
					for (Iterator<Map.Entry<String, ServiceForwarding>> iter = forwardMap.entrySet()
							.iterator(); iter.hasNext();) {
						
						Map.Entry<String, ServiceForwarding> entry = iter.next();
		
						key = (String) entry.getKey();
						// Forwarding keys are removed from both global maps, and their ports are
						// unmarked with type 3, the type setServiceForwarding2FordingMap marks
						// them with.
						deleteDeviceServiceFromServiceMap(key);
						deleteServiceForwardingFromFordingMap(key);
						ServerConfig.getInstance().unMarkPort(key, 3);
					}
					
					forwardMap.clear();
				}
			}
			 
		}
		// The controller is removed only after its child maps are cleared.
		lockDeviceMap();
		deviceMap.remove(mac.toLowerCase());
		unlockDeviceMap();
		return true;
	}
	/**
	 * Returns the controller's device data for a case-insensitive mac, or null when either is
	 * absent.
	 */
	public Device getDeviceNodeFromMemory(String mac) {
		if(mac == null) {
			LazyLog.warning(this, "[DeviceStore][getDeviceNodeFromMemory] mac null");
			return null;
		}
		
		mac = mac.toLowerCase();
		
		Device dev = null;
		DeviceCtrl devCtrl;

		try {
			lockDeviceMap();
			devCtrl = deviceMap.get(mac);
			if(devCtrl != null) {
				dev = devCtrl.getDeviceData();
			}
			

		}
		catch(Exception e){
			e.printStackTrace();
		}finally {
			unlockDeviceMap();
		}
		

		return dev;
	}
		
	/**
	 * The key is used exactly as given, with no case change. The service lock is held only when
	 * ENABLE_SYNC_DEVICE_SERV_INFO is true.
	 */
	public DeviceService getDeviceServiceFromMemory(String keyId) {
		if(keyId == null) {
			LazyLog.warning(this, "[DeviceStore][getDevice] keyId null");
			return null;
		}
	
		DeviceService devServ = null;
		
		lockDevServMap();
		
		devServ = serviceMap.get(keyId);
	
		unlockDevServMap();		
		
		return devServ;
	}
	
	private boolean deleteDeviceServiceFromServiceMap(String keyId) {
		if(keyId == null) {
			LazyLog.warning(this, "[DeviceStore][deleteDevice] keyId null");
			return false;
		}
		lockDevServMap();
		serviceMap.remove(keyId);
		unlockDevServMap();
		return true;
	}
	
	/**
	 * The map key is the MAC exactly as getMacAddress returns it.
	 */
	public void setDeviceCtrl2DeviceMap(DeviceCtrl deviceCtrl) {

		if(deviceCtrl == null) {
			LazyLog.warning(this, "[DeviceStore] null deviceCtrl");
			return;
		}
		
		try {
			lockDeviceMap();
			String mac = deviceCtrl.getDeviceData().getMacAddress();
			// When the MAC is already present, the device is deleted through DeviceDAO, the
			// existing controller stays in the map and the new one is not stored.
			if(deviceMap.containsKey(mac)) {
				DeviceDAO devDao = new DeviceDAO();
				devDao.delDevice(mac);
			}else{
				deviceMap.put(deviceCtrl.getDeviceData().getMacAddress(), deviceCtrl);
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			unlockDeviceMap();
		}

	}
	
	public int getDeviceCtrlMapSize() {
		int ret = 0;
		try {
			lockDeviceMap();
			ret = deviceMap.size();
			
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			unlockDeviceMap();
		}
		return ret;
	}
	
	public boolean isPortMarkedByOtherDevices(int port) {
		// An empty map returns false without taking the lock.
		if(deviceMap.size() == 0) return false;		
		try {
			lockDeviceMap();
			DeviceCtrl devCtrl = null;
			Map.Entry<String, DeviceCtrl> entry = null;

			for (Iterator<Map.Entry<String, DeviceCtrl>> iter = deviceMap.entrySet()
					.iterator(); iter.hasNext();) {
				entry = iter.next();
				devCtrl = (DeviceCtrl) entry.getValue();
				// Returns on the first controller that reports the port marked. An exception is
				// logged and the result is false.
				if(devCtrl.isPortMarked(port)) {
					return true;
				}
			}
		}catch(Exception e) {
			LazyLog.warning(this, "[DeviceStore] [isPortMarkedByOtherDevices] port:" 
					+ port + ", e: " + e.toString() );	
		}finally {
			unlockDeviceMap();
		}
		return false;
	}
	
	public void set2BlockList2BlockMap(List<BlockClient>  list) {
		// The ini value is parsed before anything else; a missing or non-numeric value makes
		// parseInt throw, and the block list is then not applied.
		int mode = Integer.parseInt(OcmConfig.getIniData("SERVER", "block_action_mode"));
		BlockAction.getInstance().setBlockActionfromDB(list);
		BlockAction.getInstance().setFilterModeFromFile(mode);
	}
	
	
	public void setDeviceService2ServiceMap(DeviceService service) {
		try {
			lockDevServMap();
			// The service-map lock is held while getDeviceCtrlFromMemory takes the device-map
			// lock, so this path locks in that order.
			ServerConfig.getInstance().markPort(service.getPortIdentify(), service.getServerPort(), service.getPortType());
			DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(service.getMacAddress());
			if(devCtrl == null) {
				LazyLog.warning(this, "Not find device in memory[" + service.getMacAddress() + "]");
				return ;
			}
			devCtrl.setDeviceService2Map(service);			
			serviceMap.put(service.getPortIdentify(), service);

			DeviceService findService = serviceMap.get(service.getPortIdentify());
			if(findService == null){
				return ;	
			}
			
			// An op mode of zero leaves the stored entry's mode unchanged.
			if(service.getOpMode() != 0){
				findService.setOpMode(service.getOpMode());
			}
			
		}catch(Exception e) {
			LazyLog.warning(this, "[DeviceStore] [ " + service.getMacAddress() + "] setDeviceService2ServiceMap e:" 
					+ e.toString() );	
		}finally {
			unlockDevServMap();
		}
	}
	
	public Boolean setServiceForwarding2FordingMap(ServiceForwarding serForward) {
		String portIdentify = serForward.getPortIdentify();
		// Forwardings are marked as port type 3. A false result stops the method before either map
		// changes.
		Boolean status = ServerConfig.getInstance().markPort(portIdentify, serForward.getServerPort(), 3);
		if(status == false) {
			return false;
		}
		
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(serForward.getMacAddress().toLowerCase());
		if(devCtrl == null) {
			LazyLog.warning(this, "Not find device in memory[" + serForward.getMacAddress() + "]");
			return false;
		}
		devCtrl.setServiceForward2Map(serForward);

		lockForwardingMap();
		forwardingMap.put(serForward.getPortIdentify(), serForward);
		unlockForwardingMap();
		
		return true;
	}
	
	public ServiceForwarding getServiceForwardingFromFordingMap(String key) {  // key = portIdentify
		try {
			lockForwardingMap();
			 ServiceForwarding servForward = forwardingMap.get(key);
			return servForward;
					
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}finally {
			unlockForwardingMap();
		}
	}
	/**
	 * Unwinds in order: the controller's map, then the global map, then the port mark. A missing
	 * forwarding or controller counts as success, and a failed removal returns false before the
	 * port is unmarked.
	 */
	public boolean deleteServiceForwardingFromMemory(String keyId) {
		ServiceForwarding serFrd = getServiceForwardingFromFordingMap(keyId);
		if(serFrd == null) {
			LazyLog.debug(this, "not found serFrd" + keyId + "]");
			return true;
		}
		String mac = serFrd.getMacAddress().toLowerCase();
		DeviceCtrl devCtrl = getDeviceCtrlFromMemory(mac.toLowerCase());
		if(devCtrl == null) {
			LazyLog.warning(this, "Cannot find device ctrl["+mac+"]");
			return true;
		}
		
		if(devCtrl.delServiceForwardFromMap(serFrd) == false) {
			LazyLog.warning(this, "rm serFrd failed[" + keyId + "]");
			return false;
		}
		
		if(deleteServiceForwardingFromFordingMap(keyId) ==false) {
			return false;
		}
				
		ServerConfig.getInstance().unMarkPort(serFrd.getPortIdentify(), 3);
		return true;
	}
	
	private boolean deleteServiceForwardingFromFordingMap(String key) {
		// An empty map returns true without taking the lock.
		if(forwardingMap.size() <= 0) {
			LazyLog.debug(this, "forwardingMap is empty");
			return true;
		}
		boolean ret = true;
		try {
			lockForwardingMap();
			forwardingMap.remove(key);

		}catch(Exception e) {
			e.printStackTrace();
			ret = false;
		}finally {
			unlockForwardingMap();
		}
		return ret;
	}
	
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
	 * Each lock helper reads its config flag again on unlock, so a lock/unlock pair stays balanced
	 * only if the flag does not change between the two calls.
	 */
	public void lockDeviceMap() {
		if(OcmConfig.ENABLE_SYNC_DEVICE_INFO) {
			deviceMaplock.lock();
		}
	}
	public void unlockDeviceMap() {
		if(OcmConfig.ENABLE_SYNC_DEVICE_INFO) {
			deviceMaplock.unlock();
		}
	}
	
	public void lockDevServMap() {
		if(OcmConfig.ENABLE_SYNC_DEVICE_SERV_INFO) {
			deviceServMaplock.lock();
		}
	}
	public void unlockDevServMap() {
		if(OcmConfig.ENABLE_SYNC_DEVICE_SERV_INFO) {
			deviceServMaplock.unlock();
		}
	}
	
	public void lockForwardingMap() {
		if(OcmConfig.ENABLE_SYNC_FORWARD_INFO) {
			forwardingMaplock.lock();
		}
	}
	public void unlockForwardingMap() {
		if(OcmConfig.ENABLE_SYNC_FORWARD_INFO) {
			forwardingMaplock.unlock();
		}
	}

}
