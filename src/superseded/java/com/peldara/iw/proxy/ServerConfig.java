/*
 * Keeps port pools for four service kinds (telnet, command, data, service forwarding), built once
 * in the static initializer from property rows. Each kind has a list of candidate OnePort entries
 * and a map from key to its allocated port, while one 65536-byte table marks claimed port numbers
 * across every kind, so a number is never held by two kinds at once. requirePort takes the first
 * free port, markPort claims a given one and unMarkPort releases; all three lock the instance, and
 * table access also locks the table. It also turns status and operation-mode codes into display
 * strings.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.dao.PropertyDAO;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ServerConfig {
	//Device Communication Status
	public final static int CONN_STATUS_CLOSED = 0;
	public final static int CONN_STATUS_REGISTERED = 1;
	public final static int CONN_STATUS_CONNECTED = 2;

	public final static int NO_AVAILABLE = -1;

	//Device Opertaion Mode
	public final static int OPMODE_NON_OPMODE = 0x7;
	public final static int OPMODE_REAL_COM = 0x2;
	public final static int OPMODE_TCP_SERVER = 0xa;
	public final static int OPMODE_ETHERNET_MODEM = 0xc;
	public final static int OPMODE_TCP_CLIENT = 0xd;
	public final static int OPMODE_UDP = 0xe;	
	public final static int OPMODE_RFC2217 = 20;
	public final static int OPMODE_SMS_TUNNEL = 21;
	public final static int OPMODE_REVERSE_REALCOM = 22;
	
	public final static int NON_SERIAL_PORT = -1;
	
	/**
	 * Kind code to label, filled in the static block and read by getKindStr.
	 */
	private static HashMap<Integer, String> portKindStrMap = new HashMap<Integer,String>();
	
	//Port Range for Different Services for Device
	public final static int TELNET = 0;
	public final static int CMD = 1;
	public final static int DATA = 2;
	public final static int SERVICE_FORWARD = 3;
	
	private static ServerConfig instance = null;
	
	/**
	 * For each kind, a key-to-port map of allocations plus the candidate ports in configured
	 * order.
	 */
	private static HashMap<String, Integer> telnetPortUsedMap;
	private static List<OnePort> telnetPortsRange;

	private static HashMap<String, Integer> dataUsedMap;
	private static List<OnePort> dataPortsRange;
	
	private static HashMap<String, Integer> cmdUsedMap;
	private static List<OnePort> cmdPortsRange;
	
	private static HashMap<String, Integer> serviceForwardUsedMap;
	private static List<OnePort> serviceForwardPortsRange;
	
	/**
	 * One byte per port number 0..65535; bit 0 set means the port is claimed.
	 */
	private static byte[] scoketPortArr;
	
	public static String getKindStr(int kind){
		if(portKindStrMap == null) return "";
		String kindStr = portKindStrMap.get(kind);
		return kindStr;
	}
	
	/**
	 * Returns false for the proxy's own listening ports so they never enter a pool.
	 */
	public static boolean checkValid(int j){
		if(j == Constants.PROXY_DSCI_UDP_PORT
			|| j == Constants.PROXY_DSCI_TCP_PORT
			|| j == Constants.PROXY_DATA_PORT
			|| j == Constants.PROXY_CMD_PORT
			|| j == Constants.PROXY_CONSOLE_PORT
			|| j == Constants.PROXY_DEVICEBEHIND_PORT){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Returns the first matching property parsed as an int, or 0 when the key is absent; a
	 * non-numeric value throws NumberFormatException, which inside the static block surfaces as
	 * ExceptionInInitializerError.
	 */
	public static int lookUpProperty(List<Property> list, String key){
		for( Property prop : list){
			if(prop.getKey().equals(key)){
				return Integer.parseInt(prop.getValue());
			}
		}
		return 0;
	}
	
	/**
	 * Flat list alternating key and port, such as [k1, "4001", k2, "4002"], in HashMap iteration
	 * order.
	 */
	public List getTelnetMapArray(){
		Set<String> set = telnetPortUsedMap.keySet();
		List<String> list = new ArrayList<String>();
		Iterator<String> iter = set.iterator();
		while(iter.hasNext()){
			String key = iter.next();
			list.add(key);
			list.add(telnetPortUsedMap.get(key).toString());
		}
		return list;
	}
	
	public static List<OnePort> getTelnetPorts() {
		return telnetPortsRange;
	}

	public static List<OnePort> getDataPorts() {
		return dataPortsRange;
	}

	private ServerConfig(){
	}
	
	public static ServerConfig getInstance(){
		return instance;
	}

	static {
		portKindStrMap.put(0,"Telnet");
		portKindStrMap.put(1,"Command");
		portKindStrMap.put(2,"Data");
		portKindStrMap.put(3,"ServiceForwarding");
		
		instance = new ServerConfig();
		
		PropertyDAO pDAO = new PropertyDAO();
		List<Property> list = pDAO.getAll();
		
		telnetPortUsedMap = new HashMap<String, Integer>();
		telnetPortsRange = new ArrayList<OnePort>();

		dataUsedMap = new HashMap<String, Integer>();
		dataPortsRange = new ArrayList<OnePort>();
		
		cmdUsedMap = new HashMap<String, Integer>();
		cmdPortsRange = new ArrayList<OnePort>();
		
		serviceForwardUsedMap = new HashMap<String, Integer>();
		serviceForwardPortsRange = new ArrayList<OnePort>();
			
		scoketPortArr = new byte[65536];
		
		//Config for Telnet
		int telnetPortStart = lookUpProperty(list,"TELNET_PORT_START");
		int telnetPortEnd = lookUpProperty(list,"TELNET_PORT_END");
		LazyLog.info("ServerConfig", "Telnet port range:"+telnetPortStart+ "~" + telnetPortEnd);

		// Telnet and data pools are built only when both bounds are positive; bounds 4001~4003
		// give three entries, minus any that checkValid rejects.
		if(telnetPortStart > 0 && telnetPortEnd > 0){
			for (int i = telnetPortStart;i<=telnetPortEnd;i++){
				if(false != checkValid(i)){
					telnetPortsRange.add(new OnePort(i));
				}
			}
		}
		//Config for Data Forwarding
		int dataPortStart = lookUpProperty(list,"DATA_PORT_START");
		int dataPortEnd = lookUpProperty(list,"DATA_PORT_END");
		LazyLog.info("ServerConfig", "Data port range:"+dataPortStart+ "~" + dataPortEnd);
		if(dataPortStart > 0 && dataPortEnd > 0){
			for (int i = dataPortStart;i<=dataPortEnd;i++){
				if(false != checkValid(i)){
					dataPortsRange.add(new OnePort(i));				
				}
			}
		}
		
		//Config for Cmd Forwarding
		int cmdPortStart = lookUpProperty(list,"CMD_PORT_START");
		int cmdPortEnd = lookUpProperty(list,"CMD_PORT_END");
		LazyLog.info("ServerConfig", "Cmd port range:"+cmdPortStart+ "~" + cmdPortEnd);
		// These loops run on the bounds as read, and an end below the start leaves the pool empty.
		for (int i = cmdPortStart;i<=cmdPortEnd;i++){
			if(false != checkValid(i)){
				cmdPortsRange.add(new OnePort(i));				
			}
		}
		
		//Config for Service Forwarding
		int behindStart = lookUpProperty(list,"SERVICE_PORT_START");
		int behindEnd = lookUpProperty(list,"SERVICE_PORT_END");
		LazyLog.info("ServerConfig", "Forward port range:"+behindStart+ "~" + behindEnd);
		for (int i = behindStart;i<=behindEnd;i++){
			if(false != checkValid(i)){
				serviceForwardPortsRange.add(new OnePort(i));				
			}
		}
	}
	
	/**
	 * Returns -1 for a kind other than data, command or telnet, or for an unmapped key; the key is
	 * used as given, without the conversion requirePort and markPort apply.
	 */
	public int queryPort(String mac, int kind) {
		HashMap<String, Integer> macPortMap = null;
		if(kind == DATA){
			macPortMap = dataUsedMap;
		}else if(kind == CMD){
			macPortMap = cmdUsedMap;
		}else if(kind == TELNET){
			macPortMap = telnetPortUsedMap;
		}
		
		if(macPortMap == null) return -1;
		
		Integer port = macPortMap.get(mac);
		if(port == null) return -1;
		
		return port;
	}
	
	/**
	 * A port above 65535 lies outside the table and raises ArrayIndexOutOfBoundsException.
	 */
	public static boolean isSocketPortInUsed(int port){
		if(port <= 0){
			LazyLog.warning("isSocketPortInUsed", "port should not be 0");
			return false;
		}
		
		byte mark=0;
		synchronized (scoketPortArr){
			mark = scoketPortArr[port];
		}
		
		if ((mark&0x01) == 1) return true;
		
		return false;
	}
	
	
	/**
	 * Claiming fails when any kind already holds the port, while releasing always succeeds;
	 * OnePort.enable is set to match, so true means in use.
	 */
	private static boolean tagSocketPortInUsed(OnePort onePort, boolean markPortInused){
		if(onePort.port <= 0) return false;
		
			synchronized (scoketPortArr){
				if(markPortInused){
					if(isSocketPortInUsed(onePort.port)) return false;
					
					scoketPortArr[onePort.port] = (byte) 1;
				}else{
					scoketPortArr[onePort.port] = 0;
				}
				onePort.enable = markPortInused;
				return true;
			}
	}
	
	/**
	 * True only when the key contains both '@' and '#'.
	 */
	public static boolean isAviableKeyId(String key){
		if(key.contains("@") == false) return false;
		if(key.contains("#") == false)  return false;
		return true;
	}
	
	public synchronized int requirePort(String keyId, int kind) {
		HashMap<String, Integer> macPortMap = null;
		List<OnePort> portList =  null;
		
		macPortMap = getConnPortMap( kind);
		portList = this.getPortRangeList(kind);

		// A 17-character telnet key lacking '@' or '#' is converted with generateIdentify; one
		// holding both is rejected with -1.
		if( (kind == TELNET) && (keyId.length() == 17) ){
			
			if(false != isAviableKeyId(keyId)){
				LazyLog.warning(this, "(req)Not aviable key: " + keyId);
				return -1;
			}
			
			keyId = DeviceService.generateIdentify(keyId,TELNET,-1);			
		}
				
		// Any earlier port of this key and kind is released first, so that port can be picked
		// again by the scan below.
		if(macPortMap.containsKey(keyId)){
			unMarkPort(keyId, kind);
		}
		
		//!! Find one free port
		int requirePort = 0;
		for( int i = 0; i < portList.size(); i++){
			OnePort port = portList.get(i);
			if(port.enable == false){
				if(tagSocketPortInUsed(port,true)){
					requirePort = port.port;
					break;
				}
			}
		}
		
		// 0 means no port was found; -1 equals NO_AVAILABLE.
		if( requirePort == 0){
			LazyLog.warning(this, "[Socket][port] unenough port: key="+keyId);
			return -1;
		}
		
		macPortMap.put(keyId, new Integer(requirePort));

		LazyLog.debug(this, "[Socket][port] require new port: key="+keyId + "port:" + requirePort );		

		return requirePort;
	}

	/**
	 * Returns null for any other kind.
	 */
	private HashMap<String, Integer> getConnPortMap(int kind){
		switch(kind){
		case ServerConfig.TELNET:{
			return telnetPortUsedMap;
		}
		case ServerConfig.CMD:{
			return cmdUsedMap;
		}
		case ServerConfig.DATA:{
			return dataUsedMap;
		}
		case ServerConfig.SERVICE_FORWARD:{
			return serviceForwardUsedMap;
		}
		}
		return null;
	}
	
	public List<OnePort> getPortRangeList(int kind){
		switch(kind){
		case ServerConfig.TELNET:{
			return telnetPortsRange;
		}
		case ServerConfig.CMD:{
			return cmdPortsRange;
		}
		case ServerConfig.DATA:{
			return dataPortsRange;
		}
		case ServerConfig.SERVICE_FORWARD:{
			return serviceForwardPortsRange;
		}
		}
		return null;
	}
	
	/**
	 * An unmapped key counts as success; false comes from a rejected key or from a mapped port
	 * missing in the pool.
	 */
	public synchronized boolean unMarkPort(String keyId,int kind) {
		HashMap<String, Integer> macPortMap = null;
		List<OnePort> portList =  null;

		if( (kind == TELNET) && (keyId.length() == 17) ){
			
			if(false != isAviableKeyId(keyId)){
				LazyLog.warning(this, "(umark)Not aviable key: " + keyId);
				return false;
			}
			
			keyId = DeviceService.generateIdentify(keyId,TELNET,-1);			
		}

		macPortMap = getConnPortMap(kind);
		portList = getPortRangeList(kind);
		
		if(macPortMap.containsKey(keyId) == false){
			LazyLog.debug(this, "[Socket][port]not found port mapping: key="+keyId );
			return true;
		}else{

			int oldPort = macPortMap.get(keyId);
			
			// The mapping is removed before the pool search, so it is gone even when the port is
			// not found.
			macPortMap.remove(keyId);

			//!! Find the old port and release it
			boolean findPort = false;
			for( int i = 0; i < portList.size(); i++){
				OnePort port = portList.get(i);
				if(oldPort == port.port){
					tagSocketPortInUsed(port,false);
					findPort = true;
					break;
				}
			}
			
			if( findPort == true){
				LazyLog.config(this, "[Socket][port]Rm port mapping: key="+keyId + "old:" + oldPort);
				return true;
			}
			
			LazyLog.debug(this, "[Socket][port]not found port mapping: key="+keyId + "old:" + oldPort );
			return false;
		}
	}
	
	/**
	 * Accepts ports 1..65534. A key already on this port returns true unchanged; a key on another
	 * port first has that port released, so a failed claim afterwards leaves the key with no port,
	 * e.g. key on 4001, markPort(key, 4002) frees 4001, then claims 4002 if free.
	 */
	public synchronized boolean markPort(String keyId,int portNumber, int kind) {
		if (portNumber <= 0) return false;
		if (portNumber >= 65535) return false;
		
		if( (kind == TELNET) && (keyId.length() == 17) ){
			
			if(false != isAviableKeyId(keyId)){
				LazyLog.warning(this, "(req)Not aviable key: " + keyId);
				return false;
			}
			
			keyId = DeviceService.generateIdentify(keyId,TELNET,-1);			
		}

		HashMap<String, Integer> macPortMap = null;
		List<OnePort> portList =  null;
		
		macPortMap = getConnPortMap( kind);
		portList = getPortRangeList(kind);
		
		if(macPortMap.containsKey(keyId)){
			int oldPortNumber = macPortMap.get(keyId);
			if(oldPortNumber == portNumber){
				return true;
			}
			
			unMarkPort(keyId, kind);
		}

		boolean ret = markOnePort(portNumber,portList);
		if(ret == false) return false;
		
		macPortMap.put(keyId, new Integer(portNumber));
		LazyLog.debug(this, "[Socket][port] Add port mapping: key="+keyId + "port:" + portNumber );		

		return true;
	}

	/**
	 * The number must be in the pool and free both in its OnePort flag and in the table; a number
	 * outside the pool logs the pool's first and last entries, and an empty pool throws
	 * IndexOutOfBoundsException at get(0).
	 */
	private boolean markOnePort(int portNum, List<OnePort> portList) {		
		//Find Port
		for(OnePort port : portList){
			if(port.port != portNum) continue;
			
			if(port.enable == false && isSocketPortInUsed(port.port) == false){
				tagSocketPortInUsed(port, true);
				return true;
			}else{
				LazyLog.warning(this, "port already in used.");
				return false;
			}
		}
		//Find Failed
		OnePort startPort = portList.get(0);
		OnePort endPort = portList.get(portList.size()-1);
		LazyLog.warning(this, "Unenough port number(" + portNum+ "). Range("+startPort.port + "~" + endPort.port + ")");
		return false;
	}

	/**
	 * Values at or below 0 give "Close", e.g. -1; values above 2 give "Unknown".
	 */
	public static String getStatusStr(int status){
		if(status == CONN_STATUS_REGISTERED){
			return "Registered";
		}else if(status == CONN_STATUS_CONNECTED){
			return "Connected";
		}else if(status <= CONN_STATUS_CLOSED){
			return "Close";
		}else{
			return "Unknown";
		}
	}

	/**
	 * Unlisted codes and OPMODE_NON_OPMODE both yield "N/A".
	 */
	public static String getOpmodeStr(int opmode){
	    String returnStr = "N/A";
	    switch (opmode) {
	    	case ServerConfig.OPMODE_REAL_COM:
	    		returnStr = "Real COM";
	    		break;
	        case ServerConfig.OPMODE_NON_OPMODE:
	        	returnStr = "N/A";
	        	break;	
	        case ServerConfig.OPMODE_TCP_SERVER:
	        	returnStr = "TCP Server";
	        	break;
	        case ServerConfig.OPMODE_ETHERNET_MODEM:
	        	returnStr = "Ethernet Modem";
	        	break;		
	        case ServerConfig.OPMODE_TCP_CLIENT:
	        	returnStr = "TCP Client";
	        	break;
	        case ServerConfig.OPMODE_UDP:
	        	returnStr = "UDP";
	        	break;
	        case ServerConfig.OPMODE_RFC2217:
	        	returnStr = "RFC2217";
	        	break;		
	        case ServerConfig.OPMODE_SMS_TUNNEL:
	        	returnStr = "SMS Tunnel";
	        	break;	
	        case ServerConfig.OPMODE_REVERSE_REALCOM:
	        	returnStr = "Reverse Real COM";
	        	break;	
	    }
	    return returnStr;
	}

}
