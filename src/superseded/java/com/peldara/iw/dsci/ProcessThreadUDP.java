/*
 * Runs one negotiation thread per device connection over a non-blocking socket channel taken from
 * an IWDevice. It reads the device's 6-byte MAC first, then leads the device through a chain of
 * request/reply exchanges. The int field state picks the next request, which processSendPacket
 * writes whenever the channel is writable. processPacket and processSelfDefine parse each reply,
 * store its content in the shared Device and DeviceService records kept by DeviceStore, and set
 * state to the next request: search, kernel info, per-port opmode info, interface config, WAN
 * info, enable TCP, then enable opmode. Other threads can queue requests through cmdPoolAccess and
 * opmodeCmdPool, which run drains only while state is negative. When the loop ends, the thread
 * signals the device's TCP thread to stop, stops its serial, service-forwarding and telnet proxy
 * threads, leaves DeviceStore unless a newer thread took over, and marks the device offline.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.header.DSCI_UDP_Header;
import com.peldara.iw.dsci.header.DS_DATA;
import com.peldara.iw.dsci.header.DisableOneSerialConnLocal;
import com.peldara.iw.dsci.header.EnableOPmodeLocal;
import com.peldara.iw.dsci.header.EnableOPmodelLocalStop;
import com.peldara.iw.dsci.header.EnableOneSerialConnLocal;
import com.peldara.iw.dsci.header.EnableOpmode;
import com.peldara.iw.dsci.header.EnableServiceLocal;
import com.peldara.iw.dsci.header.EnableTCP;
import com.peldara.iw.dsci.header.EnableTelnet;
import com.peldara.iw.dsci.header.GetIfConfig;
import com.peldara.iw.dsci.header.GetWanInfo;
import com.peldara.iw.dsci.header.IWUdpHeader;
import com.peldara.iw.dsci.header.Locate;
import com.peldara.iw.dsci.packet.EnumSearchRet;
import com.peldara.iw.dsci.packet.GeneralPacket;
import com.peldara.iw.dsci.packet.GetIfConfigRet;
import com.peldara.iw.dsci.packet.GetKernelInfoRet;
import com.peldara.iw.dsci.packet.GetPortOpmodeInfoRet;
import com.peldara.iw.dsci.packet.GetSNMPRet;
import com.peldara.iw.dsci.packet.GetWanInfoRet;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.proxy.AcceptThread;
import com.peldara.iw.proxy.ClientAcceptWorkThread;
import com.peldara.iw.proxy.DataServer;
import com.peldara.iw.proxy.ExchangePort;
import com.peldara.iw.proxy.TelnetProxyServer;
import com.peldara.iw.service.SocketStart;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instances are registered in DeviceStore by MAC; getSearch replaces an earlier thread for the
 * same MAC, and the stop, removeSelf and dead flags are how the two threads hand over.
 */
public class ProcessThreadUDP extends Thread {

	// UDP Negotiation timeout
	private final static int NEGOTIATE_TIMEOUT = 60;
	/**
	 * Seconds run allows with no TCP thread registered for this MAC, counted from thread start or
	 * from the last pass that found one.
	 */
	private final static int WAIT_TCP_THREAD_TIMEOUT = 30;
	/**
	 * Seconds run waits, counted from thread start, for the first packet carrying the MAC before
	 * it closes the channel.
	 */
	private final static int FIRST_PACKET_WAIT_TIMEOUT = 30;
	
	/**
	 * One queued per-port request: cmdNumber is a state value for processSendPacket, and
	 * serialPortNumber becomes operationPortNumber when run takes the entry; the -1 default is
	 * negative, so taking it leaves the thread idle.
	 */
	private class OpmodeCmdPoolClass {
		public int cmdNumber = -1;
		public int serialPortNumber = 0;
	}

	// Device
	private Device deviceModel = null;
	// UDP State
	private static final int WAIT = -2;
	/**
	 * Non-negative, so write interest stays on, but no send case matches it; processSendPacket
	 * sets it after every send until initialFinish is true, and while it holds, the queued-command
	 * pools are not drained.
	 */
	private static final int WAIT_Initial = 99;
	/**
	 * The values from here to SendGetSNMP name the requests processSendPacket can write; each is
	 * non-negative, so setting state to one of them turns on write interest in the next loop pass.
	 */
	private static final int SendKernelInfo = 2;
	private static final int SendIfConfig = 4;
	private static final int SendLocateOn = 6;
	private static final int SendLocateOff = 8;
	private static final int SendGetWanInfo = 9;
	private static final int SendEnableTCP = 10;
	public static final int SendEnableTelnet = 11;
	public static final int SendEnableOpMode = 12;
	public static final int SendEnableCmdDataPortLocal = 13;
	public static final int SendEnableCmdDataPortLocal_Stop = 14;
	public static final int SendEnableServiceLocal = 15;
	public static final int SendCmdChannelAck = 16;
	public static final int SendDataChannelAck = 17;
	public static final int SendEnableOpmodeOthersPorts = 18;
	public static final int SentGetPortsOpmodeInfo = 19;
	public static final int SendEnableOneSerialConnectionPortLocal = 20;
	public static final int SendStopOneSerialConnectionPortLocal = 21;
	public static final int SendSysUpTime = 22;
	public static final int SendGetSNMP = 23;
	
	/**
	 * state starts at this value, and case 0 in processSendPacket answers it with a search
	 * request, so the first writable event asks the device to identify itself.
	 */
	private static final int Initial = 0;
	private IWDevice device = null;
	private SocketChannel sc = null;
	/**
	 * Next request to write, negative when idle; written by the reply handlers, by run when it
	 * takes pool entries, and by other threads through setThreadState or setState.
	 */
	private int state = 0;
	/**
	 * Data block from the latest parsed search, kernel info or SNMP reply; every later request
	 * copies it into its payload.
	 */
	private DS_DATA holdingData = null;
	/**
	 * Set by another thread, such as a newer instance in getSearch, to end the run loop at its
	 * next pass.
	 */
	public boolean stop = false;
	private boolean dead = false;
	/**
	 * Cleared by a newer thread that gave up waiting for this one, so this thread's exit does not
	 * remove the DeviceStore entry that by then belongs to the newer thread.
	 */
	public boolean removeSelf = true ; 
	/**
	 * Filled from the first packet, then again from the search reply.
	 */
	String mac = null;
	/**
	 * Progress marker written by the reply handlers; run's negotiation timeout treats 115 or more
	 * as negotiated.
	 */
	private int currentState = 0;
	/**
	 * Becomes true on the IW opcode 3 reply and decides whether processSendPacket parks state at
	 * WAIT or at WAIT_Initial.
	 */
	private boolean initialFinish = false;
	/**
	 * -1 means unset; getServiceLocalPayload sends nothing while it holds that value.
	 */
	private byte uid = -1;
	/**
	 * Stays true until a read of at least 6 bytes supplies the MAC.
	 */
	private boolean waitfirstPacketArrive = true; 

	
	/**
	 * Only stores the channel; registration and all I/O start in run.
	 */
	public ProcessThreadUDP(IWDevice iwDevice) {
		device = iwDevice;
		sc = device.getSocket();
	}

	/**
	 * When run exits while inEnableTelnetProc is set, it sets this flag and stops the telnet proxy
	 * again.
	 */
	private boolean cancelEnableTelnet = false;
	private boolean inEnableTelnetProc = false;
	
	
	/**
	 * FIFO queue of state values that other threads want sent after initialization.
	 */
	private ArrayList<Integer> cmdPool = new ArrayList<Integer>();
	/**
	 * status -1 removes and returns the oldest entry; any other value is appended and -1 is
	 * returned. Adding 11 then 12 makes two takes return 11 and then 12. A take on an empty list
	 * throws IndexOutOfBoundsException, so run checks the size first.
	 */
	public synchronized int cmdPoolAccess(int status) {
		if (status == -1) {
			int nRet = cmdPool.get(0);
			cmdPool.remove(0);
			return nRet;
		} else {
			cmdPool.add(new Integer(status));
			return -1;
		}
	}
	
	/**
	 * A stack, so the most recently pushed port request is taken first.
	 */
	private Stack<OpmodeCmdPoolClass> OpModeCmdPool = new Stack<OpmodeCmdPoolClass>();
	/**
	 * Port for the next one-serial-connection request; -1 means none, and the payload builder
	 * resets it to -1 after use.
	 */
	private int operationPortNumber = -1;
	
	
	/**
	 * With getCmd true and a non-empty stack, it pops the newest entry. In every other case it
	 * pushes a new entry built from serialPort and cmd and returns it, so getCmd true on an empty
	 * stack also pushes. After pushes of (3, 20) and then (5, 21), the first take returns port 5
	 * with command 21.
	 */
	public synchronized OpmodeCmdPoolClass opmodeCmdPool (int serialPort,int cmd,boolean getCmd)
	{
		OpmodeCmdPoolClass opCmd = null;
		if ((true == getCmd) && (!OpModeCmdPool.isEmpty())) {
			opCmd = OpModeCmdPool.pop();
			return opCmd;
		} else {
			opCmd = new OpmodeCmdPoolClass();
			opCmd.cmdNumber = cmd;
			opCmd.serialPortNumber = serialPort;
			OpModeCmdPool.push(opCmd);
		}
		return opCmd;
	}
	
	/**
	 * Filled by addErrorMsg for the port-unavailable replies and exposed through getErrorMsg.
	 */
	private ArrayList<String> errorMsg = new ArrayList<String>();
	/**
	 * getportsOpmodeInfo replaces the whole array, so its length then follows the reply instead of
	 * staying 64.
	 */
	public int[] opmodeInfoArr = new int[64] ;  // one entry per serial port
	/**
	 * Set from the outcome of the IW opcode 11 reply; on the IW opcode 3 reply it decides whether
	 * the other ports are enabled too.
	 */
	public boolean isMultiserialPort = false ;
	
	private HashMap<String , DeviceService> portMappingMap = new HashMap<String , DeviceService>();
	/**
	 * Time of the last packet longer than 8 bytes; processPacket renews it.
	 */
	private long cmdStamp = System.currentTimeMillis() ;


	/**
	 * Parses a search reply, finds or creates the DeviceCtrl for its LAN MAC, copies ids and
	 * addresses into the Device under the DeviceCtrl lock, and takes the MAC's slot in DeviceStore
	 * from any earlier thread. It returns false on a length mismatch, a failed parse or any
	 * exception.
	 */
	public boolean getSearch(final byte[] data) {
		try {
			// The reply must have exactly EnumSearchRet.Length bytes.
			if (data.length != EnumSearchRet.Length) {
				return false;
			}
			EnumSearchRet ret = new EnumSearchRet();
			boolean result = ret.write(data);
			if (result) {
				holdingData = ret.getData();
				mac = ret.getLan1MacAsString();
				// The lookup uses the lowercase MAC; when nothing is found, a new record is built
				// and flagged so that it gets added below.
				DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
				if ( devCtrl == null ){
					devCtrl = new DeviceCtrl();
					deviceModel = new Device();
					deviceModel.setNewDeviceCheck(true);
					deviceModel.setMacAddress(mac);
					devCtrl.setDeviceData(deviceModel);
					devCtrl.setAdd2Db(true); 
				}
				
				// The Device is shared with other threads holding the same DeviceCtrl, so every
				// field update happens under its lock.
				synchronized(devCtrl){
					deviceModel = devCtrl.getDeviceData();
					deviceModel.setApId(ret.getData().getApidHex());
					deviceModel.setHwId(ret.getData().getHwidHex());
					deviceModel.setMacAddress(ret.getLan1MacAsString());
					deviceModel.setLanIP(ret.getLan1IPAsString());
					deviceModel.setWanIP(ret.getLan2IPAsString());
					deviceModel.setLastConnected(new Timestamp(System.currentTimeMillis()));
					devCtrl.startTime = System.currentTimeMillis();
				}
				
				// A new record enters DeviceStore only after it has been filled.
				if ( devCtrl.isAdd2Db() ){
					DeviceStore.getInstance().setDeviceCtrl2DeviceMap(devCtrl);
				}
				
				DeviceStore.executeTime(mac, "[TIME_STAMP][UDP][START]");
				
				// stop the previous UDP thread of this device and wait for it to end
				ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(mac);
				if ( ptu != null ){
					ptu.stop = true ;
					// Polls isDead every 200 ms for up to 20 tries, about 4 s in total.
					int tryTime = 0; 
					outWhile:while ( tryTime++ < 20){
						try{
							Thread.sleep(200);
							if ( ptu.isDead() ){
								break outWhile ;
							}else{
								continue ;
							}
						}catch(Exception e){
						}
					}
					// If the old thread was not seen dead, its removeSelf is cleared so that its
					// own exit leaves the new entry alone, and its entry is removed here before
					// this thread registers.
					if ( tryTime >= 20){
						ptu.removeSelf = false ;
						DeviceStore.getInstance().removeUDPThread(mac);
					}
				}

				DeviceStore.getInstance().addUDPThread(mac, this);

			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Parses a kernel-info reply of exactly 36 bytes into firmware version, serial number and the
	 * login flag. A flag of 1 sets needLogin and any other value clears it. It returns true even
	 * when no DeviceCtrl exists, so the state chain still advances.
	 */
	private boolean getKernelInfo(final byte[] data) {
		
		try {
			if (data.length != 36) {
				return false;
			}
			GetKernelInfoRet ret = new GetKernelInfoRet();
			boolean result = ret.write(data);
			if (result) {
				holdingData = ret.getData();
				// mac is non-null here, because processPacket takes the first read of six or more
				// bytes as the MAC before it parses any header.
				DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
				if ( devCtrl != null ){
					synchronized(devCtrl){
						deviceModel = devCtrl.getDeviceData();
						if (deviceModel != null) {
							deviceModel.setFirmwareVersion(ret.getFirmwareVersionStr());
							deviceModel.setSerialNo(String.valueOf(ret.getSerialNumber()));
						
							if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_UDP)) {
								LazyLog.warning(this, "[UDP][FW_VER][" + mac + "] ver" + deviceModel.getFirmwareVersion());
							}
							
							if (ret.getFlag() == 1) {
								deviceModel.setNeedLogin(true);
							}else{
								deviceModel.setNeedLogin(false);
							}
						}
					}
				}
			}


			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Parses an SNMP reply of exactly 184 bytes, logs its fields and stores the raw enable code
	 * together with a Yes/No flag on the Device.
	 */
	private boolean getSNMP(final byte[] data) {
		
		try {
			// Only this code is stored as "No"; every other enable value becomes "Yes".
			final int disableSNMPCode = 60 ;
			if (data.length != 184) {
				return false;
			}
			GetSNMPRet ret = new GetSNMPRet();
			boolean result = ret.write(data);
			if (result) {
				holdingData = ret.getData();
				DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
				if ( devCtrl != null ){
					synchronized(devCtrl){
						deviceModel = devCtrl.getDeviceData();
						
						LazyLog.debug(this,"[UDP][" + mac + "]SNMP Enalbe = " + ret.isEnable());
						LazyLog.debug(this,"[UDP][" + mac + "]SNMP Community = " + ret.getCommunityStr());
						LazyLog.debug(this,"[UDP][" + mac + "]SNMP Contact = " + ret.getContactStr());
						LazyLog.debug(this,"[UDP][" + mac + "]SNMP Location = " + ret.getLocationStr());
						LazyLog.debug(this,"[UDP][" + mac + "]SNMP Trap = " + ret.getTrapStr());
						
						if (deviceModel != null) {
							deviceModel.setCodeOfSNMPFlag(ret.isEnable());
							if ( ret.isEnable() == disableSNMPCode ){
								deviceModel.setIsSNMPEnable("No");
							}
							else{
								deviceModel.setIsSNMPEnable("Yes");
							}
						}
					}
				}
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Takes a per-port opmode reply of at least 28 bytes and replaces opmodeInfoArr with its
	 * array. For each index it updates or creates two DeviceService records, type 1 and type 2,
	 * both with that port's opmode and status 0; a 4-entry array therefore touches 8 records. It
	 * returns false without touching the store if the parse fails.
	 */
	private boolean getportsOpmodeInfo(final byte[] data) {
		
		if ( data.length < 28 ){
			return false;
		}
		GetPortOpmodeInfoRet ret = new GetPortOpmodeInfoRet();
		if ( !ret.write(data) ){
			return false;
		}
		opmodeInfoArr = ret.getOpmodeArr();
		for (int i = 0; i < opmodeInfoArr.length; i++) {

			// Generate command device service.
			String cmdIdentify = DeviceService.generateIdentify(mac, 1, i);
			// Generate data device service.
			String dataIdentify = DeviceService.generateIdentify(mac, 2, i);

			DeviceService devServCmd = DeviceStore.getInstance().getDeviceServiceFromMemory(cmdIdentify);
			DeviceService devServData = DeviceStore.getInstance().getDeviceServiceFromMemory(dataIdentify);
			//Update DeviceService when DSCI reply.
			if ( devServCmd != null ){
				devServCmd.setOpMode(opmodeInfoArr[i]);
				devServCmd.setStatus(0);
			}else{
				devServCmd = new DeviceService(this.mac , 1 , i , 0);
				devServCmd.setOpMode(opmodeInfoArr[i]);
				devServCmd.setStatus(0);
				DeviceStore.getInstance().setDeviceService2ServiceMap(devServCmd);
			}
			if ( devServData != null ){
				devServData.setOpMode(opmodeInfoArr[i]);
				devServData.setStatus(0);
			}else{
				devServData = new DeviceService(this.mac , 2 , i , 0);
				devServData.setOpMode(opmodeInfoArr[i]);
				devServData.setStatus(0);
				DeviceStore.getInstance().setDeviceService2ServiceMap(devServData);
			}
			
		}		
		return true;
	}

	/**
	 * Needs at least 28 bytes and an existing DeviceCtrl and Device. The reply's type becomes both
	 * the device opmode and entry 0 of opmodeInfoArr, and the server name is stored even when it
	 * is empty.
	 */
	private boolean getWanInfo(final byte[] data) {
		if ( data.length < 28 ){
			LazyLog.warning(this, "[UDP][g_wan][" + mac + "]wan info failed." );
			return false;
		}
		GetWanInfoRet ret = new GetWanInfoRet();
		if ( !ret.write(data) ){
			LazyLog.warning(this, "[UDP][g_wan][" + mac + "]read wan info failed." );
			return false;
		}
		
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
		if ( devCtrl == null ){
			LazyLog.warning(this, "[UDP][g_wan][" + mac + "]null devCtrl." );
			return false ;
		}
		
		synchronized (devCtrl) {
			deviceModel = devCtrl.getDeviceData();
			LazyLog.trace( this , "[UDP]" + mac + "DEBUG getWanInfo: RSSI: " +ret.getRssi()  +  "Signal Level: " + ret.getSignalLevel()+ "OpMode: " + ret.getType() );
			if ( deviceModel == null ){
				LazyLog.warning(this, "[UDP][g_wan][" + mac + "]null deviceModel." );
				return false ;
			}
			deviceModel.setOpmode(ret.getType());
			setOpmodeValue(0 , ret.getType() ) ; 
			String serName = ret.getServeNameStr();
			if ( serName.length() <= 0){
				LazyLog.warning(this, "[UDP][g_wan][" + mac + "]Null server name");
			}
			deviceModel.setServerName( ret.getServeNameStr());
		
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_UDP)) {
				LazyLog.warning(this, "[UDP][WAN_INFO][" + mac + "] SerName:" + deviceModel.getServerName());
			}
			
			
		}
		return true;
	}
	
	/**
	 * Only checks that the reply has exactly 40 bytes and parses; nothing from it is stored, and
	 * the result only decides whether the WAN-info request follows.
	 */
	private boolean getIfConfig(final byte[] data) {
		try {
			if (data.length != 40) {
				return false;
			}
			GetIfConfigRet ret = new GetIfConfigRet();
			boolean result = ret.write(data);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Event loop of the thread: each pass checks the timeouts, takes at most one queued request
	 * while idle, sets the interest ops from state, selects for up to 200 ms and dispatches reads
	 * and writes. Cleanup after the loop runs whether the loop ended normally or on an
	 * IOException.
	 */
	public void run() {
		// Base for the one-time negotiation check; it is set to 0 once that check has run.
		long startTime = System.currentTimeMillis();
		// Never renewed, so the first-packet timeout counts from thread start.
		long aliveCheck = System.currentTimeMillis();
		long check_TCPThread = System.currentTimeMillis();
		Selector selector = null;
		SelectionKey mainKey = null;
		
		try {
			
			sc.configureBlocking(false);
			sc.socket().setKeepAlive(true);

			selector = Selector.open();
			// Registering the same channel with the same selector again returns the existing key
			// with its interest set replaced; the loop resets the interest set on every pass
			// anyway.
			mainKey = sc.register(selector, SelectionKey.OP_READ);
			sc.register(selector, SelectionKey.OP_WRITE);
			LazyLog.trace(this , "[UDP]" + mac + "DSCI UDP: new client is connected" );
			
			// The loop ends when stop is set, when closeSocketProc has set sc to null, or when the
			// channel is closed.
			while (stop == false && sc != null && sc.isOpen() ) {
				
				int sec = (int) ((System.currentTimeMillis() - aliveCheck) / 1000);
				if ( waitfirstPacketArrive ){ 
					if ( sec >= FIRST_PACKET_WAIT_TIMEOUT ) {
						this.closeSocketProc(selector, mainKey);
						LazyLog.config(this, "[UDP]" + mac + "firstPacketArrive,sec >= 30 ");
						break;
					}
				}else{
					// Once the MAC is known, a TCP thread for it must appear, or stay present,
					// within WAIT_TCP_THREAD_TIMEOUT seconds.
					ProcessThreadTCP tcp = DeviceStore.getInstance().getTCPThread(mac);
					if ( tcp == null ) {
						if ((System.currentTimeMillis() - check_TCPThread) / 1000 > WAIT_TCP_THREAD_TIMEOUT){//not arrive yet
							LazyLog.warning(this, "UDP thread " + mac + " wait tcp time out(tcp thread is not exist)");
							break;
						}
					}else
						check_TCPThread = System.currentTimeMillis(); //tcp thread found 
				}
				
				// after the negotiate timeout, give up unless no state was reached at all
				if (startTime != 0 && ((System.currentTimeMillis() - startTime) / 1000 > ProcessThreadUDP.NEGOTIATE_TIMEOUT ) ) {
					// Trace at 60 s: with currentState 38, the value is below 115 and non-zero, so
					// the loop breaks; with 0 it is lifted to 115 and the thread goes on; 115, 122
					// and 123 pass.
					startTime = 0;
					if (currentState < 115) {
						if (currentState == 0) {
							currentState = 115;
						} else {
							LazyLog.warning(this , "UDP Channel Negotiating fail, Client: "
									+ sc.socket().getInetAddress().toString());
							break;
						}
					}
				}
				
				// Only an idle thread takes queued commands, and after a send state only turns
				// negative once initialization has finished; the 500 ms pause comes before the
				// request is written.
				if (state < 0 && cmdPool.size() > 0) {
					int nextState = cmdPoolAccess(-1);
					state = nextState;
					threadSleep(500);
				}
				
				// The first block leaves state non-negative, so each pass takes at most one entry,
				// and the command queue goes ahead of the opmode stack.
				if(state < 0 && OpModeCmdPool.size() > 0)
				{
					OpmodeCmdPoolClass nextOpmodeState=opmodeCmdPool(0 , 0 , true);	 
					state = nextOpmodeState.cmdNumber ;
					operationPortNumber = nextOpmodeState.serialPortNumber ;
					threadSleep(500);
				}
				 
				// Write interest only while a request is pending; otherwise the writable channel
				// would wake the selector on every select.
				if (state >= 0) {
					mainKey.interestOps(SelectionKey.OP_WRITE|SelectionKey.OP_READ);
				} else {
					mainKey.interestOps(SelectionKey.OP_READ);
				}

				// The 200 ms bound keeps the timeout checks running even when no event arrives.
				selector.select(200);
				Set selectedKey = selector.selectedKeys();
				Iterator it = selectedKey.iterator();
				while (it.hasNext()) {
					SelectionKey key1 = (SelectionKey) it.next();
					// Removing the key from the selected set lets the next select report it again.
					it.remove();
					// The read branch goes first, so a key that is both readable and writable is
					// only read on that pass, and the pending write waits for the next pass.
					if (key1.isValid() && key1.isReadable()) {

						SocketChannel sc = (SocketChannel) key1.channel();
						if (processPacket(sc) == false) {
							LazyLog.debug(this , "[UDP]" + mac + "processPacket(sc)-UDP ERROR");
							this.closeSocketProc(selector, mainKey);
							// This break only leaves the key loop; the outer loop then ends
							// because closeSocketProc has set sc to null.
							break;
						}
					} else if (key1.isValid() && key1.isWritable()) {
						SocketChannel sc = (SocketChannel) key1.channel();
						if (processSendPacket(sc) == false) {
							LazyLog.debug(this , "[UDP]" + mac + "processSendPacket(sc)-UDP ERROR... ");
							this.closeSocketProc(selector, mainKey);
							break;
						}
					}
				}
			}
		} catch (IOException e) {
			LazyLog.warning(this, "IOException=" + e.toString());
			e.printStackTrace();
		}
		
		try {
			// A second call after an earlier close does nothing more: cancel and close have no
			// further effect, and sc is already null.
			this.closeSocketProc(selector, mainKey);
		} catch (Exception e1) {
			LazyLog.warning(this , "[UDP]" + mac + "quit..ProcessThread UDP thread..socket close Exception,e=" + e1.toString());
		}

		try {
			// Signals the TCP thread of the same MAC, unless it has already finished.
			if (DeviceStore.getInstance().getTCPThread(mac) != null && DeviceStore.getInstance().getTCPThread(mac).isDead() != true) {
				DeviceStore.getInstance().getTCPThread(mac).stop = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// These stops can wait up to about 3 s, 3 s and 2.5 s before dead is set, which can exceed
		// the 4 s a newer thread polls for in getSearch.
		this.stopAllSerialReadWriteThread();
		this.stopAllServiceForwardingThread();
		this.stopTelnetServerThread();
		
		// If telnet enabling was still in progress, it is flagged as cancelled and the proxy entry
		// for this MAC is dropped, even if the proxy has not yet finished.
		if ( this.isInEnableTelnetProc() ){
			LazyLog.debug(this, "[UDP]"+ mac + "close old telnet port");
			this.setCancelEnableTelnet(true);
			this.stopTelnetServerThread() ;
			if ( TelnetProxyServer.connectionMap.containsKey(mac)){
				TelnetProxyServer.connectionMap.remove(mac);
			}
		}
		// Skipped when a newer thread has already taken this MAC's entry.
		if ( this.removeSelf ){
			DeviceStore.getInstance().removeUDPThread(mac);
		}
		// Set only after all stops, because a newer thread's getSearch polls this flag.
		this.setDead( true );
		Device devNode = DeviceStore.getInstance().getDeviceNodeFromMemory(this.mac);
		if ( devNode != null ){
			devNode.setOnLine(false);
		}
		
		if ( mac != null )
			LazyLog.trace(this , "[UDP]" + mac + "quit..ProcessThread UDP thread...");
	}

	/**
	 * Setting the parameters to null has no effect outside this method, but setting the sc field
	 * to null ends run's loop and keeps later calls from closing the channel twice.
	 */
	private void closeSocketProc(Selector selector, SelectionKey mainKey) {
		if (mainKey != null) {
			mainKey.cancel();
			mainKey = null;
		}
		if (selector != null) {
			try {
				selector.close();
				selector = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (sc != null && sc.isOpen()) {
			try {
				// SO_LINGER is turned off, so close does not wait for unsent data.
				sc.socket().setSoLinger(false, 0);
				sc.close();
				sc = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * An interrupt is printed and swallowed, so the caller goes on after a shorter pause.
	 */
	private void threadSleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Builds the payload for the current state and writes it with a single write call; a null
	 * payload writes nothing. A failed write is printed and ignored, and state moves back to WAIT
	 * or WAIT_Initial in either case. It returns false only when building the payload throws,
	 * which makes run close the channel.
	 */
	private boolean processSendPacket(SocketChannel sc) {
		boolean exception = false;
		
		byte[] data = null ;
		try {
			switch (state) {
				case WAIT:
					break;
				case 0:
					data = getSearchPayLoad();
					break;
				case SendKernelInfo:
					data = getKernelInfoPayLoad();
					break;
				case SendIfConfig:
					data = getGetIfConfigPayLoad();
					break;
				case SendLocateOn:
					data = getLocateOnPayLoad();
					break;
				case SendLocateOff:
					data = getLocateOffPayLoad();
					break;
				case SendGetWanInfo:
					data = getGetWanInfoPayLoad();
					break;
				case SendEnableTCP:
					data = getCmdPayload(113);
					break;
				case SendEnableTelnet:
					data = getCmdPayload(114);
					break;
				case SendEnableOpMode:
					data = getCmdPayload(115);
					break;
				case SendEnableCmdDataPortLocal:
					data = getOPModeLocalPayload();
					break;
				case SendEnableCmdDataPortLocal_Stop:
					data = getOPModeLocalStopPayload();
					break;
				case SendEnableServiceLocal:
					data = getServiceLocalPayload();
					break;
				case SendCmdChannelAck:
					// The first IWUdpHeader argument matches the IW opcode of the reply handled
					// later, for example 11 here at SentGetPortsOpmodeInfo and case 11 in
					// processSelfDefine.
					IWUdpHeader sendCmdAck = new IWUdpHeader(7,0x1c,0);
					sendCmdAck.setData(holdingData);
					data = sendCmdAck.getBytes();
					break;
				case SendDataChannelAck:
					IWUdpHeader sendDataAck = new IWUdpHeader(8,0x1c,0);
					sendDataAck.setData(holdingData);
					data = sendDataAck.getBytes();
					break;
				case SendEnableOpmodeOthersPorts :
					IWUdpHeader sendEnableOtherSerial = new  IWUdpHeader( 10, 0x1c, 0 );
					sendEnableOtherSerial .setData( holdingData )  ;
					data = sendEnableOtherSerial .getBytes();
					break ;
				case SentGetPortsOpmodeInfo :
					IWUdpHeader sendGetOtherOpMode = new IWUdpHeader( 11 , 0x1c, 0 );
					sendGetOtherOpMode.setData( holdingData ) ;
					data = sendGetOtherOpMode.getBytes();
					break ;
				case SendEnableOneSerialConnectionPortLocal : 
					// Without a port taken from the opmode pool, nothing is sent for this state.
					if ( this.operationPortNumber < 0 ){
						data = null;
					}else{
						data = getOnesetialConnectionLocalPayload(124);
					}
					break ;
				case SendStopOneSerialConnectionPortLocal : 
					if ( this.operationPortNumber < 0 ){
						data = null ;
					}else{
						data = getOnesetialConnectionLocalPayload(125);
					}
					break ;
				case SendGetSNMP:
					data = getSNMPPayLoad();
					break ;
			}
			try {
				if (data != null) {
					ByteBuffer bb = ByteBuffer.wrap(data);
					sc.write(bb);
					bb.clear();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Every send parks state, so each request goes out once unless a handler or another
			// thread sets state again.
			if (isFinishInitial() == true)
				state = WAIT;
			else
				state = WAIT_Initial;

		} catch (Exception e) {
			exception = true;
		}

		return (exception) ? false : true;
	}

	private boolean isFinishInitial() {
		return initialFinish;
	}

	private void setFinishInitial(boolean init) {
		initialFinish = init;
	}

	/**
	 * 124 builds the enable request and 125 the disable request for operationPortNumber, which is
	 * reset to -1 so that each pool entry sends only once; any other value returns null.
	 */
	private byte[] getOnesetialConnectionLocalPayload(int cmd) {
		if (124 == cmd) {
			EnableOneSerialConnLocal paload =  new EnableOneSerialConnLocal(operationPortNumber) ;
			paload.setData(holdingData);			
			operationPortNumber = -1 ;
			return paload.getBytes();
		} else if (125 == cmd) {
			DisableOneSerialConnLocal paload =  new DisableOneSerialConnLocal(operationPortNumber) ;
			paload.setData(holdingData);			
			operationPortNumber = -1 ;
			return paload.getBytes();
		}
		return null;
	}
	
	/**
	 * Reads once into a 1024-byte buffer and dispatches on the DSCI opcode. It returns false at
	 * end of stream, on a read error or on a parse exception, and run then closes the channel.
	 */
	private boolean  processPacket(SocketChannel sock) {

		boolean exception = false;
		int opcodeTmp = -99 ;
		try {
			// A single read takes at most 1024 bytes, so a longer arrival is split across reads.
			ByteBuffer bb = ByteBuffer.allocate(1024);
			int len = 0;
			try {
				if (sock == null || !sock.isOpen()) {
					LazyLog.warning(this, "udp socket is closed  or empty");
					return false;
				}
				len = sock.read(bb);
			} catch (Exception e) {
				LazyLog.warning(this, "udp len = sock.read(bb) exception e=" + e.getMessage() + ", local="
						+ e.getLocalizedMessage());
				return false;
			}
			if (len == -1) {
				return false;
			}
			
			try {
				// the first packet only carries the device MAC
				if ( waitfirstPacketArrive == true && len >= 6 ){
					// Bytes after the first six of this read are discarded. A first read shorter
					// than six bytes leaves the flag set, so the next read is tried as the MAC.
					byte[] recvMac = new byte [6];
					System.arraycopy(bb.array(), 0, recvMac, 0, 6);
					mac = PacketUtil.getMac(recvMac);
					LazyLog.debug(this, "[UDP][" + mac +"] first packet");
					waitfirstPacketArrive = false ;
					return true;
				}
			}catch(Exception e){
				LazyLog.warning( this , "[UDP]firstPacketArrive exception= " + e.getMessage());
				e.printStackTrace();
			}
			
			// After the MAC, reads of 8 bytes or fewer are ignored and do not renew cmdStamp.
			if (len > 8) {
				byte[] data = new byte[len];
				System.arraycopy(bb.array(), 0, data, 0, len);

				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);

				DSCI_UDP_Header header = new DSCI_UDP_Header();

				if (header.readBytes(dis)) {

					// Clearing bit 0x80 maps a reply opcode to its request, for example 0x81 to 1
					// and 0x96 to 22.
					int opcode = header.opcode & ~0x80;
					opcodeTmp = opcode ;
					switch (opcode) {

					case 1:
						if(getSearch(data)) {
							state = SendKernelInfo;
						}
						currentState = 1;
						break;
						
					// After the kernel reply, the per-port opmode request is sent through the IW
					// header.
					case 22:
						if(getKernelInfo(data)) {
								state = SentGetPortsOpmodeInfo;
						}
						currentState = 22;
						break;

					// getSNMP needs 184 bytes and getIfConfig needs 40, so the same data can pass
					// at most one of them. A valid SNMP reply sets SentGetPortsOpmodeInfo, the
					// if-config check then fails, and currentState ends at 38.
					case 40: 
						if (getSNMP(data)) {
							state = SentGetPortsOpmodeInfo;
						}
						currentState = 86;
						// falls through to the if-config handling
						
					case 38:

						if (getIfConfig(data)) {
							state = SendGetWanInfo;
						}
					
						currentState = 38;
						break;

					// Opcode 112 carries a second IW header with its own opcode, which
					// processSelfDefine handles.
					case 112:
						
						processSelfDefine(data);
						break;
				
					default: 
					
						;// not understand op code
					}
				}
				
				cmdStamp = System.currentTimeMillis() ;		//renew
			}
			
		} catch (Exception e) {
			exception = true;
			LazyLog.trace(this , "[UDP]" + mac + "read exception,currentState=" + currentState+",opcode ="+opcodeTmp);
			return false;
		}
		
		
		return (exception) ? false : true;
	}


	/**
	 * Handles replies with an IW sub-header and moves the negotiation on by their opcode;
	 * processPacket ignores the result. When such a reply is 20 bytes or shorter, or has no
	 * readable IW header, right after the ports request, checkIsSpecialCase moves on without
	 * per-port data and false is returned.
	 */
	private boolean processSelfDefine(final byte[] data){
		
		//no iw command after search
		if ( data.length <= 20 && this.checkIsSpecialCase()){
			return false ;
		}
		
		IWUdpHeader header = new IWUdpHeader();
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
		boolean isIwHeader = true;
		// dis is left positioned after the IW header, and case 121 reads on from there.
		isIwHeader = header.readBytes(dis);
		
		if ( isIwHeader == false ){
			if ( this.checkIsSpecialCase()){
				return false ;
			}
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_UDP)) {
				LazyLog.warning(this, "[UDP][" + mac + "] not iw header");
			}
		}
		
		try{
			if ( isIwHeader ){
				LazyLog.trace(this , "Rceive DSCI UDP IW Code: " + Integer.toHexString(header.getIwHeader().opcode) + " co=" + header.getIwHeader().opcode);
				
				switch ( header.getIwHeader().opcode ){
				// Both branches go on to enable TCP, so a WAN-info parse failure does not stop the
				// negotiation.
				case 0:
					if ( this.getWanInfo(data)){
						this.state = SendEnableTCP; 
						this.currentState = 112 ;
					}else{
						LazyLog.warning(this, "[UDP][" + this.mac + "]Get wan info failed");
						
						this.state = SendEnableTCP;
						this.currentState = 112 ;
					}
	
					this.currentState = 112 ;
					break;
					
				// Reply to the enable-TCP request; next comes the enable-opmode request.
				case 1:
			
					this.state = SendEnableOpMode ;
					currentState = 113;
					
					DeviceStore.executeTime(mac, "[TIME_STAMP][UDP][END]"); 
					break;
					
				// Reply to enable opmode: initialization finishes here, and only a multi-port
				// device gets the request for the other ports.
				case 3:
					
					if(isMultiserialPort){
						this.state = SendEnableOpmodeOthersPorts ;
					}
					this.currentState = 115;
					this.setFinishInitial(true); //finish init
					break;
					
				case 10:
					
					this.currentState = 122;
					break;
					
				// Per-port opmode reply: on a parse failure the device is treated as single-port;
				// either way the if-config request follows.
				case 11:
					
					this.currentState = 123;
					this.state = SendIfConfig;
					if ( this.getportsOpmodeInfo(data) ){
						this.isMultiserialPort = true;
					}else{
						this.isMultiserialPort = false;
					}
					break;
					
				case 121:
				{
					// A 32-byte minimum guards the 4 address bytes read after the IW header.
					if ( data.length < 32 )
						break ;
					int [] WanIPaddress = PacketUtil.readByte(4, dis);
					if ( WanIPaddress.length != 4)
						break ;
					String wanIP = PacketUtil.joinIP( WanIPaddress);
					if ( mac == null )
						break ;
					DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
					
					if ( devCtrl != null ){
						synchronized(devCtrl){
							this.deviceModel = devCtrl.getDeviceData();
							deviceModel.setWanIP(wanIP);
						}
					}

					LazyLog.trace(this, "[UDP][" + mac + "]" + "++++++++" + "OPCodeUDP.dsc_ChangWanIPAutoReport:" + wanIP);
					break ;
				}
				
				// The data-port and command-port failures stop the matching accept worker for this
				// MAC and record a message; a missing worker throws inside the try and is ignored.
				case 160 :
					try{
						ClientAcceptWorkThread rwt = (ClientAcceptWorkThread) SocketStart.getDataServer().getAcceptData().getThreadsMap().get(mac);
						rwt.setStop(true);
						this.addErrorMsg("OnCell Data Port is not available");
					}catch(Exception e){}
						break ;
						
				case 161:
						try{
							ClientAcceptWorkThread rwt = (ClientAcceptWorkThread) SocketStart.getDataServer().getAcceptCmd().getThreadsMap().get(mac);
							rwt.setStop(true);
							this.addErrorMsg("OnCell Command Port is not available");
						}catch(Exception e){}
						break ;
				
				default:
						break ;
				}
			}
		}catch( Exception e){
			LazyLog.warning( this , "[UDP][" +mac + "]UDP processSelfDefine error" );
		}
		return true ;
	}
	
	/**
	 * Detects a device that gave no usable reply to the ports request. After that send, state is
	 * already WAIT_Initial, so the currentState == 22 test is the one that matches. The
	 * negotiation then continues with if-config as a single-port device.
	 */
	private boolean checkIsSpecialCase(){
		if ( this.state == SentGetPortsOpmodeInfo || this.currentState == 22){
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_UDP)) {
				LazyLog.config(this, "[UDP][" + mac + "]" + "No such iw command: status=" + SentGetPortsOpmodeInfo);
			}
			this.state = SendIfConfig;   
			this.currentState = 123;
			this.isMultiserialPort = false;
			return true ;
		}
		return false ;
	}
	
	/**
	 * Clears the list once it holds more than 10 entries, so it never holds more than 11; the
	 * twelfth add leaves a single entry.
	 */
	private void addErrorMsg(String msg){
		if ( errorMsg.size() > 10){
			errorMsg.clear();
		}
		this.errorMsg.add(msg + " : " + new Date().toString() +"\n");
	}

	private byte[] getOPModeLocalStopPayload() {
		EnableOPmodelLocalStop packet = new EnableOPmodelLocalStop();
		packet.setData(this.holdingData);
		return packet.getBytes();
	}
	
	private byte[] getOPModeLocalPayload() {
		EnableOPmodeLocal packet = new EnableOPmodeLocal();
		packet.setData(this.holdingData);
		return packet.getBytes();
	}
	/**
	 * No service-local request can be built until setUid has supplied a uid.
	 */
	private byte[] getServiceLocalPayload() {
		if ( this.uid == (byte)-1){
			return null;
		}else{
			EnableServiceLocal esl = new EnableServiceLocal(uid);
			esl.setData(this.holdingData);
			return esl.getBytes();
		}
	}
	/**
	 * 113, 114 and 115 are internal selectors for the three enable requests; any other value
	 * returns null, so nothing is sent.
	 */
	private byte[] getCmdPayload(int cmd) {
		switch (cmd) {
			case 113:
				EnableTCP tcp = new EnableTCP();
				tcp.setData(this.holdingData);
				return tcp.getBytes();
			case 114:
				EnableTelnet telnet = new EnableTelnet();
				telnet.setData(this.holdingData);
				return telnet.getBytes();
			case 115:
				EnableOpmode opmode = new EnableOpmode();
				opmode.setData(this.holdingData);
				return opmode.getBytes();
			default:
				;
		}
		return null;
	}

	private byte[] getGetWanInfoPayLoad() {
		GetWanInfo info = new GetWanInfo();
		info.setData(this.holdingData);
		return info.getBytes();
	}

	private byte[] getSearchPayLoad() {
		// The opcodes of these DSCI headers (1, 22, 38, 40) are the ones processPacket's switch
		// expects in the replies; the search request carries no holdingData because none exists
		// before its reply.
		DSCI_UDP_Header header = new DSCI_UDP_Header(1, 0, 8, 0);
		GeneralPacket sp = new GeneralPacket();
		sp.setHeader(header);
		return sp.getBytes();
	}
	
	private byte[] getGetIfConfigPayLoad() {
		GetIfConfig ifc = new GetIfConfig();
		DSCI_UDP_Header header = new DSCI_UDP_Header(38, 0, 22, 0);
		ifc.setHeader(header);
		ifc.setData(this.holdingData);
		return ifc.getBytes();
	}
	
	private byte[] getKernelInfoPayLoad() {
		DSCI_UDP_Header header = new DSCI_UDP_Header(22, 0, 20, 0);
		GeneralPacket packet = new GeneralPacket();
		packet.setHeader(header);
		packet.setData(this.holdingData);
		return packet.getBytes();
	}
	
	private byte[] getSNMPPayLoad() {
		DSCI_UDP_Header header = new DSCI_UDP_Header(40, 0, 20, 0);
		GeneralPacket packet = new GeneralPacket();
		packet.setHeader(header);
		packet.setData(this.holdingData);
		return packet.getBytes();
	}

	
	private byte[] getLocateOnPayLoad() {
		DSCI_UDP_Header header = new DSCI_UDP_Header(2, 0, 22, 0);
		Locate loc = new Locate();
		loc.setHeader(header);
		loc.setData(this.holdingData);
		loc.setOn(true);
		return loc.getBytes();
	}
	/**
	 * Same header as the locate-on request; only the on flag differs.
	 */
	private byte[] getLocateOffPayLoad() {
		DSCI_UDP_Header header = new DSCI_UDP_Header(2, 0, 22, 0);
		Locate loc = new Locate();
		loc.setHeader(header);
		loc.setData(this.holdingData);
		loc.setOn(false);
		return loc.getBytes();
	}
	
	// stop all service forwarding threads of this device
	public void stopAllServiceForwardingThread(){
		
		// check serviceForwarding exist
		if ( SocketStart.getBehindProxy() == null ){
			// Without the behind-proxy server there are no forwarding threads to stop.
			return ;
		}
		AcceptThread  acceptThread = SocketStart.getBehindProxy().getAcceptThread();
		if ( acceptThread == null ){
			return ;
		}
		
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(this.mac.toLowerCase());
		if ( devCtrl == null ){
			return ;
		}
		List<ClientAcceptWorkThread> waitStopList = null ;
		// Threads are signalled and collected under the DeviceCtrl lock, but the wait runs after
		// the block, so the lock is not held while polling.
		synchronized( devCtrl ){
			ConcurrentHashMap<String , ServiceForwarding> serviceMap = devCtrl.getServiceForwardingMap();
			if ( serviceMap.size() <= 0 ){
				return ;
			}
			Iterator<Map.Entry<String, ServiceForwarding>> iter = serviceMap.entrySet().iterator();
			waitStopList = new ArrayList<ClientAcceptWorkThread>();
			while ( iter.hasNext() ){
				String forwardingKey = (String)iter.next().getKey();
				ServiceForwarding serviceForwardItem = serviceMap.get(forwardingKey);
				ClientAcceptWorkThread rwt = (ClientAcceptWorkThread) acceptThread.getThreadsMap().get(forwardingKey);
				// Each forwarding entry is marked with status 0 even when no thread matches its
				// key.
				serviceForwardItem.setStatus(0);
				if ( rwt == null ){
					System.out.println("[Debug][msg] Empty thread:" +forwardingKey);
					continue ;
				}
				rwt.setStop(true);
				waitStopList.add(rwt);
			}
			
		}
		if ( waitStopList.size() <= 0 )
			return ;
		// Waits up to 30 polls of 100 ms, about 3 s, then returns whether or not every thread has
		// stopped.
		int tryTime = 0 ;
		while( tryTime ++ < 30 ){
			if ( lookThreadAllStop(waitStopList) ){
				break ;
			}else{
				try{
					Thread.sleep(100);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Stops this MAC's telnet proxy exchange and waits up to 5 polls of 500 ms; the connection map
	 * entry is removed only if the exchange reports dead, and any exception is printed and
	 * ignored.
	 */
	public void stopTelnetServerThread(){
		try{
			ExchangePort ep = stopTelnetProxyThread(this.mac);
			if ( ep == null ){
				return ;
			}
			int retryTime = 0 ;
			while( ep.dead == false && retryTime++ < 5){
				Thread.sleep(500);
			}
			if ( ep.dead){
				TelnetProxyServer.connectionMap.remove(this.mac);
			}
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Marks every DeviceService of this device with status 0, signals the command or data worker
	 * matching each one, then waits up to 3 s for all of them.
	 */
	public void stopAllSerialReadWriteThread(){
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
		if (devCtrl == null){
			return ;
		}
		ConcurrentHashMap<String , DeviceService> servMap = devCtrl.getServiceMap();
		if ( servMap == null )
			return ;
		
		if ( servMap.size() <= 0 ){
			return ;
		}
		Iterator<Map.Entry<String, DeviceService>> iter = servMap.entrySet().iterator();
		List<ClientAcceptWorkThread> stopList = new ArrayList<ClientAcceptWorkThread>();
		ClientAcceptWorkThread rwThread = null ; 
		while( iter.hasNext()){
			DeviceService devServ = (DeviceService)iter.next().getValue();
			if ( devServ == null ){
				continue ;
			}
			devServ.setStatus(0);
			// The port type chooses between the command and data accept servers; records of other
			// types find no thread.
			rwThread = setStopReadWriteThread( devServ.getPortIdentify() , devServ.getPortType() );
			if ( rwThread == null){
				System.out.println("[Debug][msg] empty rwThread=" + devServ.getPortIdentify());
				continue ;
			}
			rwThread.setStop(true);
			stopList.add( rwThread );
		}
		int tryTime = 0 ; 
		while(tryTime++ < 30){
			if ( lookThreadAllStop(stopList) ){
				break ;
			}else{
				try{
					Thread.sleep(100);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Null entries count as stopped, and each live thread is signalled again; an empty list counts
	 * as all stopped.
	 */
	public static boolean lookThreadAllStop(List<ClientAcceptWorkThread> stopList){
		int stopCount = 0 ; 
		if ( stopList.size() == 0 ){
			return true ;
		}
		ClientAcceptWorkThread rwThreadtmp = null ;
		for( int i = 0 ; i < stopList.size() ; i++ ){
			rwThreadtmp = stopList.get(i) ;
			if ( rwThreadtmp == null ){
				stopCount++ ;
			}else{
				if ( rwThreadtmp.dead ){
					stopCount++;
				}else{
					rwThreadtmp.setStop(true);
				}
			}
		}
		if ( stopCount == stopList.size()){
			return true ;
		}else{
			return false ; 
		}
	}
	
	/**
	 * Signals the exchange registered for the MAC and sets the status of the service record
	 * generated for type 0 and port -1 to 0; returns null when no exchange exists or when an
	 * exception occurs.
	 */
	public static ExchangePort stopTelnetProxyThread(String mac){
		ExchangePort ep = (ExchangePort)TelnetProxyServer.connectionMap.get(mac);
		try{
			if ( ep == null ){
				return null ;
			}
			ep.setStop(true);
			// The status change is made while DeviceStore's service-map lock is held.
			DeviceStore.getInstance().lockDevServMap();
			
			String portIdentify = DeviceService.generateIdentify(mac , 0 , -1 );
			DeviceService devServMem = DeviceStore.getInstance().getDeviceServiceFromMemory(portIdentify);
			if ( devServMem != null ){
				devServMem.setStatus(0);
			}
			DeviceStore.getInstance().unlockDevServMap();
			return ep ;
		}catch(Exception e){
		}
		return null ;
	}
	
	/**
	 * Type 1 looks in the command accept server and type 2 in the data accept server; any other
	 * type, or no DataServer, returns null.
	 */
	public static ClientAcceptWorkThread setStopReadWriteThread( String key , int type ){
		DataServer ds = SocketStart.getDataServer();
		ClientAcceptWorkThread rwThread = null ;
		if ( ds == null ){
			return rwThread ;
		}
		if ( type == 1 ){ // cmd
			rwThread = (ClientAcceptWorkThread)ds.getAcceptCmd().getThreadsMap().get(key);
		}
		if ( type == 2 ){ // data
			rwThread = (ClientAcceptWorkThread)ds.getAcceptData().getThreadsMap().get(key);
		}
		if ( rwThread != null ){
			rwThread.setStop(true);
		}
		return rwThread ;
	}
	
	/**
	 * Polls dead every 100 ms for at most waitTime tries; a null thread returns at once.
	 */
	public static void waittingThreadStop(ClientAcceptWorkThread rwThread,int waitTime){
		int tryTime = 0 ; 
		if ( rwThread != null ){
			while( tryTime++ < waitTime ){
				if ( rwThread.dead )
					break ;
				else
				{
					try{
						Thread.sleep(100);
					}catch(Exception e){}
				}
			}
		}
	}
	
	public int getThreadState() {
		return state;
	}

	/**
	 * Any non-negative value makes run send that request on its next pass; setState writes the
	 * same field.
	 */
	public void setThreadState(int state) {
		this.state = state;
	}

	public Device getDeviceModel() {
		return deviceModel;
	}
	
	public void setState(int state){
		this.state = state;
	}

	public byte getUid() {
		return uid;
	}

	/**
	 * A uid other than -1 lets the service-local request be built.
	 */
	public void setUid(byte uid) {
		this.uid = uid;
	}

	public ArrayList<String> getErrorMsg() {
		return errorMsg;
	}

	public boolean isCancelEnableTelnet() {
		return cancelEnableTelnet;
	}

	public void setCancelEnableTelnet(boolean cancelEnableTelnet) {
		this.cancelEnableTelnet = cancelEnableTelnet;
	}

	public boolean isInEnableTelnetProc() {
		return inEnableTelnetProc;
	}

	public void setInEnableTelnetProc(boolean inEnableTelnetProc) {
		this.inEnableTelnetProc = inEnableTelnetProc;
	}

	public int[] getOpmodeInfoArr() {
		return opmodeInfoArr;
	}

	public void setOpmodeInfoArr(int[] opmodeInfoArr) {
		this.opmodeInfoArr = opmodeInfoArr;
	}
	
	/**
	 * Returns false without writing when the array is null or the index is at or past its end; a
	 * negative index goes straight to the array.
	 */
	public boolean setOpmodeValue ( int index , int value ){
		if ( this.opmodeInfoArr == null ) return false ;
		if ( index >= this.opmodeInfoArr.length ) return false;
		this.opmodeInfoArr[index] = value ;
		return true ;
	}
	
	/**
	 * Returns 0 when the array is null or the index is at or past its end.
	 */
	public int getOpmodeValue( int index ){
		if ( this.opmodeInfoArr == null ) return 0 ;
		if ( index >= this.opmodeInfoArr.length ) return 0 ;
		return this.opmodeInfoArr[index];
	}

	public boolean isDead() {
		return dead;
	}

	public void setDead(boolean dead) {
		this.dead = dead;
	}
}
