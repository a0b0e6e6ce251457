/*
 * Keeps the proxy's port pools and key-to-port assignments in static state, loaded once from
 * stored properties when the class initialises. Each kind (telnet, command, data, service
 * forwarding) has a range list of OnePort entries and a map from key to assigned port. requirePort
 * hands out the first free port, markPort claims a named one, and unMarkPort releases one. A
 * shared 65536-byte table records which port numbers are taken across all kinds, so through these
 * methods one number is held once even if ranges overlap. It also maps status and opmode codes to
 * display strings.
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
	public static final int TELNET=0;
	public static final int CMD=1;
	public static final int DATA=2;
	public static final int SERVICE_FORWARD = 3;
	
	/**
	 * Display names by port kind; getKindStr returns null for a kind not in this table, e.g. 5.
	 */
	private static HashMap<Integer, String> portKindStrMap = new HashMap<Integer, String>();
	static {
		portKindStrMap.put(TELNET, "Telnet");
		portKindStrMap.put(CMD, "Command");
		portKindStrMap.put(DATA, "Data");
		portKindStrMap.put(SERVICE_FORWARD, "ServiceForwarding");
	}
	
	public static String getKindStr(int kind){
		if( portKindStrMap==null){
			return "";
		}
		String kindStr = portKindStrMap.get(kind);
		return kindStr;
	}
	
	
	public static final int CONN_STATUS_CLOSED = 0;
	public static final int CONN_STATUS_REGISTERED = 1;
	public static final int CONN_STATUS_CONNECTED = 2;
	public static final int NO_AVAILABLE = -1;

	
	public static final int OPMODE_NON_OPMODE = 7;

	public static final int OPMODE_REAL_COM = 2;

	public static final int OPMODE_TCP_SERVER = 10;

	public static final int OPMODE_ETHERNET_MODEM = 12;
	
	public static final int OPMODE_TCP_CLIENT = 13;
	
	public static final int OPMODE_UDP = 14;

	public static final int OPMODE_RFC2217 = 20;

	public static final int OPMODE_SMS_TUNNEL = 21;
	
	public static final int OPMODE_REVERSE_REALCOM = 22;
	
	public static final int NON_SERIAL_PORT = -1;

	//  DSCI related socket port, those port should not let listen&socket used. 	
	public static  boolean checkValid(int j) {
		// Rejects the proxy's own fixed listening ports so range loading never puts them in a
		// pool; any other number passes.
		if( j ==Constants.PROXY_DSCI_UDP_PORT  || j ==Constants.PROXY_DSCI_TCP_PORT 
						||j==Constants.PROXY_DATA_PORT 
						||j==Constants.PROXY_CMD_PORT
						||j==Constants.PROXY_CONSOLE_PORT
						||j==Constants.PROXY_DEVICEBEHIND_PORT
						)
		{
			return false;
		}
		return true;
	}

	
	/**
	 * Linear search where the first property with a matching key wins, and its value is parsed as
	 * a decimal int, so a non-numeric value throws NumberFormatException. A missing key yields 0,
	 * which the telnet and data range loading treats as unset.
	 */
	public static int lookUpProperty(List<Property> list, String key) {
		for (Iterator<Property> iterator = list.iterator(); iterator.hasNext();) {
			Property p = iterator.next();			
			if (p.getKey().equals(key) ){				
				return Integer.parseInt(p.getValue());
			}
		}
		return 0;
	}
	

	/**
	 * Flattens the telnet assignments into alternating key and port-string entries, e.g. [keyA,
	 * "4001", keyB, "4002"]; pair order follows HashMap iteration and is unspecified.
	 */
	public List getTelnetMapArray() {
		Set<String> set = telnetPortUsedMap.keySet();
		List<String> list = new ArrayList<String>();
		int idx=0;
		for(Iterator iter = set.iterator();iter.hasNext();) { 
			String key = (String) iter.next();
			list.add(key);
			list.add(telnetPortUsedMap.get(key).toString());
		}
		return list;
	}
	
	/**
	 * Returns the static list itself, so callers see the live pool rather than a snapshot.
	 */
	public static List<OnePort> getTelnetPorts() {		
		return telnetPortsRange;
	}
	
	
	public static List<OnePort> getDataPorts(){
		return dataPortsRange;
	}
		
	
	/**
	 * Created in the static block below, so getInstance is non-null once the class has loaded.
	 */
	private static ServerConfig instance = null;
	
	public static ServerConfig getInstance() {
		return instance;
	}

	/**
	 * For each kind, a map from key to assigned port plus the pool of candidate ports; a key maps
	 * to at most one port per kind because requirePort and markPort release any old entry before
	 * adding a new one.
	 */
	private static HashMap<String, Integer> telnetPortUsedMap = new HashMap<String, Integer>();
	private static List<OnePort> telnetPortsRange = new ArrayList<OnePort>();
	private static HashMap<String, Integer> dataUsedMap = new HashMap<String, Integer>();
	private static List<OnePort> dataPortsRange = new ArrayList<OnePort>();
	private static HashMap<String, Integer> cmdUsedMap = new HashMap<String, Integer>();
	private static List<OnePort> cmdPortsRange = new ArrayList<OnePort>();
	private static HashMap<String, Integer> serviceForwardUsedMap = new HashMap<String, Integer>();
	private static List<OnePort> serviceForwardPortsRange = new ArrayList<OnePort>();
	private ServerConfig(){
		
	}
	
	/**
	 * Only telnet, command and data are looked up here; SERVICE_FORWARD and any other kind give
	 * NO_AVAILABLE, as does a key with no assignment.
	 */
	public int queryPort(String mac, int kind){
		HashMap<String, Integer> macPortMap = null;
		switch(kind){
		case TELNET:
			macPortMap = telnetPortUsedMap;
			break;
		case CMD:
			macPortMap = cmdUsedMap;
			break;
		case DATA:
			macPortMap = dataUsedMap;
			break;
		default:
			break;
		}
		if( macPortMap==null) return NO_AVAILABLE;
		Integer port = macPortMap.get(mac);
		if( port==null) return NO_AVAILABLE;
		return port;
	}

	/**
	 * One byte per possible port number, with bit 0x01 set meaning taken. Guarded by its own
	 * monitor, separate from the instance lock held by the mark and require methods.
	 */
	private static byte [] scoketPortArr;
    static {    	
		scoketPortArr = new byte[65536];
    	instance = new ServerConfig();
		PropertyDAO pDAO = new PropertyDAO();
		List<Property> list = pDAO.getAll();
		int telnetPortStart = lookUpProperty(list, "TELNET_PORT_START");
		int telnetPortEnd = lookUpProperty(list, "TELNET_PORT_END");
		LazyLog.info("ServerConfig", "Telnet port range:"+telnetPortStart+"~"+telnetPortEnd);
		// Telnet and data ranges load only when both bounds are positive; an end below the start
		// leaves the list empty.
		if(telnetPortStart>0 && telnetPortEnd>0){
			for(int j=telnetPortStart; j<=telnetPortEnd; j++){
				if (checkValid(j))
					telnetPortsRange.add(new OnePort(j));				
			}
		}
		
		int dataPortStart = lookUpProperty(list, "DATA_PORT_START");
		int dataPortEnd = lookUpProperty(list, "DATA_PORT_END");
		LazyLog.info("ServerConfig", "Data port range:"+dataPortStart+"~"+dataPortEnd);
		if(dataPortStart>0 && dataPortEnd>0){
			for(int j=dataPortStart; j<=dataPortEnd; j++){
				if (checkValid(j))
					dataPortsRange.add(new OnePort(j));				
			}
		}
		
		int cmdPortStart = lookUpProperty(list, "CMD_PORT_START");
		int cmdPortEnd = lookUpProperty(list, "CMD_PORT_END");
		LazyLog.info("ServerConfig", "Cmd port range:"+cmdPortStart+"~"+cmdPortEnd);
		// No positive-bound check here: the loop runs whenever start is at most end.
		for(int j=cmdPortStart; j<=cmdPortEnd; j++){
			if (checkValid(j))
				cmdPortsRange.add(new OnePort(j));				
		}
		
		int behindStart = lookUpProperty(list, "SERVICE_PORT_START");
		int behindEnd = lookUpProperty(list, "SERVICE_PORT_END");
		LazyLog.info("ServerConfig", "Forward port range:"+behindStart+"~"+behindEnd);
		for(int j=behindStart; j<=behindEnd; j++){
			if (checkValid(j))
				serviceForwardPortsRange.add(new OnePort(j));				
		}		
	}

    public static boolean isSocketPortInUsed(int port){
    	// Non-positive ports are logged and reported as not in use.
    	if(port<=0){
    		LazyLog.warning("isSocketPortInUsed", "port should not be 0");
    		return false;
    	}
    	
    	byte mark = 0;
    	
    	synchronized(scoketPortArr){
			mark=scoketPortArr[port];
    	}
    	if( (mark & 0x01) ==0x01) return true;
    	return false;
    }
    /**
     * Claims or releases a port in the shared table and keeps OnePort.enable in step with it.
     * Claiming fails if the number is already taken, possibly by another kind's pool; releasing a
     * positive port always succeeds. The lock isSocketPortInUsed takes is the same reentrant
     * monitor, so the check and the set happen atomically.
     */
    private static boolean tagSocketPortInUsed(OnePort onePort, boolean markPortInused) {
    	if(onePort.port<=0) return false;    	
    	synchronized(scoketPortArr){
        	if( markPortInused){
        		if( isSocketPortInUsed(onePort.port) ){
        			return false;
        		}
        		scoketPortArr[onePort.port] =0x01;
        	}else{
        		scoketPortArr[onePort.port] =0;
        	}
        	onePort.enable = markPortInused;
        	return true;
    	}
	}
    
    public static boolean isAviableKeyId(String key){
    	// Accepts a key only if it contains both '@' and '#'.
    	if( !key.contains("@") ) return false;
    	if( !key.contains("#") ) return false;
    	return true;
    }
	/**
	 * Allocates the first free port of the kind's pool for a key, replacing any port it already
	 * held, and returns the port or -1 when no entry can be claimed. E.g. pool 4001..4003 with
	 * 4001 enabled: 4001 is skipped and 4002 is claimed and mapped.
	 */
	public synchronized int requirePort(String keyId, int kind) {
	
		HashMap<String, Integer> macPortMap = null;
		List<OnePort> portList =null;
		String field = "";
		macPortMap = getConnPortMap(kind);
		portList = getPortRangeList(kind);

		// A 17-character telnet key is rewritten through DeviceService.generateIdentify before
		// lookup, so the map holds the generated identity; unMarkPort and markPort apply the same
		// rewrite.
		if( kind==TELNET && keyId.length()==17 ){
			if( false != isAviableKeyId(keyId) ) {
                LazyLog.warning(this, "(req)Not aviable key: "+keyId);
                return -1;
        	}
			keyId = DeviceService.generateIdentify(keyId, 0, -1);
		}
		
		// Releasing first means a repeat request from the same key frees its old port before the
		// scan, so it may get the same number back.
		if(macPortMap.containsKey(keyId)){
			unMarkPort( keyId, kind);
		}
		
		int requirePort = 0;
		for( int i=0, size = portList.size(); i< size ;i++){
			OnePort port = portList.get(i);
			// enable false means free in this pool, but tagSocketPortInUsed can still refuse if
			// the number is taken in the shared table, in which case the scan moves on.
			if ( port.enable==false ){
				if (tagSocketPortInUsed( port, true)){
					requirePort = port.port;
					break;
				}
			}
		}
		if( requirePort == 0){
			LazyLog.warning(this, "[Socket][port] unenough port: key="+keyId );
			return -1;
		}

		macPortMap.put(keyId, new Integer(requirePort) );		
		LazyLog.debug(this, "[Socket][port] require new port: key="+ keyId+"port:"+requirePort);
		return requirePort;
	}

	/**
	 * Null for a kind outside the four constants; getPortRangeList behaves the same way.
	 */
	private HashMap<String, Integer> getConnPortMap(int kind ) {
		switch( kind){
		case TELNET:
			return telnetPortUsedMap;
		case CMD:
			return cmdUsedMap;
		case DATA:
			return dataUsedMap;
		case SERVICE_FORWARD:
			return serviceForwardUsedMap;
		}
		return null;
	}

	public List<OnePort> getPortRangeList(int kind ) {
		switch( kind){
		case TELNET:
			return telnetPortsRange;
		case CMD:
			return cmdPortsRange;
		case DATA:
			return dataPortsRange;
		case SERVICE_FORWARD:
			return serviceForwardPortsRange;
		}
		return null;
	}

	/**
	 * Removes a key's mapping and frees its port. Returns true when nothing was mapped or when the
	 * port was found and freed, and false when the mapped number is not in the pool; in both of
	 * the latter cases the mapping is removed.
	 */
	public synchronized boolean unMarkPort(String keyId, int kind) {
		HashMap<String, Integer> macPortMap = null;
		List<OnePort> portList = null;
		if( kind==TELNET && keyId.length()==17 ){
			if( false != isAviableKeyId(keyId) ) {
                LazyLog.warning(this, "(umark)Not aviable key: "+keyId);
                return false;
        	}
			keyId = DeviceService.generateIdentify(keyId, 0, -1);
		}

		macPortMap = getConnPortMap(kind);
		portList = getPortRangeList(kind);
		
		if(!macPortMap.containsKey(keyId) ){
			LazyLog.debug(this, "[Socket][port]not found port mapping: key="+keyId);
			return true;
		}
		
		int oldPort = macPortMap.get(keyId).intValue();
		macPortMap.remove(keyId);

		boolean findPort = false;
		for( int i=0, size = portList.size(); i< size ;i++){
			OnePort port = portList.get(i);			
			if( oldPort == port.port){
				tagSocketPortInUsed(port, false);
				findPort = true;
				break;
			}
		}
		
		if( findPort){
			LazyLog.config(this, "[Socket][port]Rm port mapping: key="+keyId+"old:"+oldPort);
			return true;
		}
		LazyLog.debug(this, "[Socket][port]not found port mapping: key="+keyId+"old:"+oldPort);
		return false;
	}

	/*
	 * return false if not meet setting.
	 */
	public synchronized boolean markPort(
			String keyId, int portNumber, 
			int kind) {
		// Port numbers outside 1..65534 are refused.
		if( portNumber<=0 ) return false;
		if( portNumber>=65535 ) return false;
		
		if( kind==TELNET && keyId.length()==17 ){
			if( false != isAviableKeyId(keyId) ) {
                LazyLog.warning(this, "(req)Not aviable key: "+keyId);
                return false;
        	}
			keyId = DeviceService.generateIdentify(keyId, 0, -1);
		}
		

		
		HashMap<String, Integer> macPortMap=null;
		List<OnePort> portList =null;

		macPortMap = getConnPortMap(kind);
		portList = getPortRangeList(kind);
		
		// The same key with the same port is a no-op success. A different port releases the old
		// one first, so if markOnePort then fails the key is left with no mapping.
		if(macPortMap.containsKey(keyId)){
			int oldPortNumber = macPortMap.get(keyId);
			if( oldPortNumber==portNumber) return true;
			
			unMarkPort( keyId, kind);
		}
		boolean ret = markOnePort( portNumber, portList);
		
		if( !ret ) return false;
		
		macPortMap.put( keyId, new Integer(portNumber) );
		LazyLog.debug(this, "[Socket][port] Add port mapping: key="+ keyId+"port:"+portNumber);
		return true;
	}


	/**
	 * Succeeds only for a number that is in this pool, not enabled and not taken in the shared
	 * table; anything else logs a warning and returns false. The range in the message comes from
	 * the first and last entries, which are the lowest and highest because the pool was filled in
	 * ascending order.
	 */
	private boolean markOnePort(int portNum, List<OnePort> portList) {
		for( OnePort port : portList){
			if ( port.port == portNum) { 
				if (port.enable==false && !isSocketPortInUsed(port.port)){
					tagSocketPortInUsed( port, true);
					return true;
				}else{
					LazyLog.warning(this, "port already in used.");
					return false;
				}					
			}
		}
		if( portList.isEmpty() ){
			LazyLog.warning(this, "Unenough port number("+portNum+"). No port range configured.");
			return false;
		}
		OnePort startPort = (OnePort) portList.get(0);
		OnePort endPort = (OnePort) portList.get(portList.size()-1);
		LazyLog.warning(this, "Unenough port number("+portNum+"). Range("+
				startPort.port+"~"+endPort.port+")" );
		return false;
	}


	public static String getStatusStr(int status) {
		// Any value at or below CONN_STATUS_CLOSED, e.g. -1, reads as Close, and 3 or more reads
		// as Unknown.
		if (status == CONN_STATUS_REGISTERED)
			return "Registered";
		if (status == CONN_STATUS_CONNECTED)
			return "Connected";
		if (status <= CONN_STATUS_CLOSED)
			return "Close";
		return "Unknown";
	}
	
	public static String getOpmodeStr(int opmode) {
		String returnStr = "N/A";
		// Unlisted codes, e.g. 5, fall through to the default N/A.
		switch(opmode){
			case OPMODE_NON_OPMODE:
				returnStr = "N/A";
				break;
			case OPMODE_REAL_COM:
				returnStr = "RealCOM";
				break;
			case OPMODE_TCP_SERVER:
				returnStr = "TCP Server";
				break;
			case OPMODE_ETHERNET_MODEM:
				returnStr = "Ethernet Modem";
				break;
			case OPMODE_TCP_CLIENT:
				returnStr = "TCP Client";
				break;
			case OPMODE_UDP:
				returnStr = "UDP";
				break;
			case OPMODE_RFC2217:
				returnStr = "RFC2217";
				break;
			case OPMODE_SMS_TUNNEL:
				returnStr = "SMS Tunnel";
				break;
			case OPMODE_REVERSE_REALCOM:
				returnStr = "Reverse RealCOM";
				break;
		}
		return returnStr;
	}
	
}
