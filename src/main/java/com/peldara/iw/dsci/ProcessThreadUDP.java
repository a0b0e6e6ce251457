/*
 * Runs one thread per device connection. The thread drives a request and reply exchange with the
 * device over a TLS channel on a non-blocking socket, using a selector polled every 200 ms. The
 * field state holds the next request: processSendPacket builds and writes its payload, then parks
 * state, and processPacket reads the reply, dispatches on its opcode and sets the next state. The
 * initial sequence is search, kernel info, ports opmode info, ifconfig, WAN info, enable TCP and
 * enable opmode, after which commands queued by other threads through cmdPoolAccess and
 * opmodeCmdPool are drained. The thread registers itself in DeviceStore under the device MAC and
 * stops any earlier thread for that MAC. On exit it stops the matching TCP thread, the serial
 * read/write, forwarding and telnet threads, and marks the device offline.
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
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import tlschannel.NeedsReadException;
import tlschannel.NeedsWriteException;
import tlschannel.TlsChannel;

/**
 * This process thread is for UDP
 * 
 */
public class ProcessThreadUDP extends Thread {
	// after this time we remove the UDP thread.
    private final static int NEGOTIATE_TIMEOUT = 60;
    // If the Thread has this time, the TCP socket isn't connect, then the UDP thread dead.   
    private final static int WAIT_TCP_THREAD_TIMEOUT = 30;
    //If 30s still not receive the First UDP packet, then the UDP thread dead.
    private final static int FIRST_PACKET_WAIT_TIMEOUT = 30;

    /**
     * Queued per-port request: cmdNumber is a state value for processSendPacket, and
     * serialPortNumber becomes operationPortNumber when run takes the entry; opmodeCmdPool fills
     * both fields on every entry it pushes.
     */
    private class OpmodeCmdPoolClass {
    	
        public int cmdNumber = -1;
        public int serialPortNumber = 0;
	}

	private Device deviceModel = null;

	/**
	 * Variables use for determine the status of this UDP channels.
	 */
	private static final int WAIT = -2;
	/**
	 * Parks state after a send during the initial exchange. Because it is non-negative, run keeps
	 * write interest and consumes writable events without sending, and it never drains the command
	 * queues, which need a negative state.
	 */
	private static final int WAIT_Initial = 99;
	/**
	 * Request states: each value selects the payload processSendPacket builds. processPacket and
	 * processSelfDefine set them from replies, and the public ones may also be queued through
	 * cmdPoolAccess, opmodeCmdPool or setThreadState.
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
	 * Starting state, under which processSendPacket sends the search request.
	 */
	private static final int Initial = 0;
	
	/**
	 * the remote device reference
	 */
	private IWDevice device = null;
	/**
	 * The channel to send/recv packet to the remote device
	 */
	private SocketChannel sc = null;
	/**
	 * All packet reads and writes go through the TLS channel; the plain SocketChannel is used for
	 * non-blocking setup, selector registration, keep-alive and closing.
	 */
	private TlsChannel tlsChannel = null;
	/**
	 * The Thread's current communication state
	 */
	private int state = Initial;
	/**
	 * the data hold by the UDP packet  
	 */
	private DS_DATA holdingData = null;

	/**
	 * the flag to signal this thread to stop
	 */
	public boolean stop = false;
	
	/**
	 * Set at the end of run once cleanup is done; a newer thread for the same MAC polls it through
	 * isDead in getSearch.
	 */
	private boolean dead = false;
	/**
	 * When false, run leaves the DeviceStore entry for this MAC alone on exit, because getSearch
	 * in a replacing thread has already removed it and registered itself.
	 */
	public boolean removeSelf = true;
	
	/**
	 * Set from the first six bytes of the first packet and overwritten by the LAN1 MAC of the
	 * search reply; the reply handlers look up DeviceStore by it and need it set.
	 */
	String mac = null;
	

	/**
	 * Marker of the last reply handled. run compares it with 115 for the negotiation timeout and
	 * checkIsSpecialCase looks for 22, so the values matter beyond logging.
	 */
	private int currentState=Initial;
	/**
	 * A flag to indicate if the device initialization phase is over
	 */
	private boolean initialFinish = false; 
	/**
	 * the uid hold by the device
	 */
	private byte uid = -1;
	/**
	 * flag to indicate if the search packet arrive
	 */
	private boolean waitfirstPacketArrive = true;
	/**
	 * Set by run during cleanup when a telnet enable is in progress; read here only through
	 * isCancelEnableTelnet.
	 */
	private boolean cancelEnableTelnet=false;
	
	/**
	 * Set from outside through setInEnableTelnetProc; run checks it on exit to do a second telnet
	 * stop and drop the proxy connection entry.
	 */
	private boolean inEnableTelnetProc=false;
	
	/**
	 * FIFO of state values queued through cmdPoolAccess; run takes the oldest only while state is
	 * negative.
	 */
	private ArrayList<Integer> cmdPool = new ArrayList<Integer>();
	/**
	 * Stack of per-port requests, so run takes the most recently queued one first.
	 */
	private Stack<OpmodeCmdPoolClass> OpModeCmdPool = new Stack<OpmodeCmdPoolClass>();
	/**
	 * Serial port for the next one-port enable or disable request; -1 means none, and the payload
	 * builder resets it to -1 after use.
	 */
	private int operationPortNumber = -1;
	//record some message that should display on web UI.
	private ArrayList<String> errorMsg = new ArrayList<String>();
	
	/**
	 * the information for operation mode
	 */
	public int[] opmodeInfoArr = new int[64];
	
	/**
	 * Decides whether the reply that ends the initial exchange is followed by a request for the
	 * other ports; set from getportsOpmodeInfo and cleared by checkIsSpecialCase.
	 */
	public boolean isMultiserialPort=false;
	

	/**
	 * Takes the socket and TLS channel from the device but does not start the thread; run calls
	 * methods on the socket, so it must be non-null by then.
	 */
	public ProcessThreadUDP(IWDevice iwDevice) {
		this.device = iwDevice;
		this.sc = this.device.getSocket();
		this.tlsChannel = this.device.getTlsChannel();
	}

	/**
	 * Status -1 takes, removes and returns the oldest queued state; any other status is appended
	 * and -1 is returned, so -1 itself cannot be queued. The take path needs a non-empty pool,
	 * which run checks before calling. Example: after set(11) and set(12), two gets return 11 then
	 * 12.
	 */
	public synchronized int cmdPoolAccess(int status){
		if(status == -1){ //get
			Integer ret = cmdPool.get(0);
			int nRet = ret.intValue();
			cmdPool.remove(0);
			return nRet;
		} else{ //set 
			cmdPool.add(new Integer(status));
		}
		return -1;
	}

	/**
	 * With getCmd true and a non-empty stack, pops and returns the newest entry, ignoring
	 * serialPort and cmd. Otherwise, including getCmd true on an empty stack, it pushes a new
	 * entry built from serialPort and cmd and returns it. Synchronized so queuing from other
	 * threads and popping from run do not interleave.
	 */
	public synchronized OpmodeCmdPoolClass opmodeCmdPool(int serialPort, int cmd, boolean getCmd) {
		OpmodeCmdPoolClass opCmd = null;
		if (true == getCmd) {
			if (!OpModeCmdPool.isEmpty()) {
				opCmd = OpModeCmdPool.pop();
				return opCmd;
			}
		}

		opCmd = new OpmodeCmdPoolClass();
		opCmd.cmdNumber = cmd;
		opCmd.serialPortNumber = serialPort;
		OpModeCmdPool.push(opCmd);

		return opCmd;
	}
	/**
	 * Handle enum search
	 * @param data
	 * @return
	 */
	public boolean getSearch(byte[] data) {
		try {
			/**
			 * check the search packet paylaod length
			 */
			if (data.length != 40) {
				return false;
			}

			// A search reply must be exactly 40 bytes. EnumSearchRet parses it, and its data block
			// is kept in holdingData, which later request payloads carry through setData.
			EnumSearchRet ret = new EnumSearchRet();
			boolean result = ret.write(data);

			// check if the payload parsing succeed.
			if (!result) {
				return result;
			}
			holdingData = ret.getData();

			// get the mac address
			this.mac = ret.getLan1MacAsString();
			// A reply without a readable LAN1 MAC is rejected, leaving state parked so no further
			// request follows.
			if (this.mac == null) {
				return false;
			}
			/*
			 * we are looking for the DeviceCtrl object from the memory if this
			 * is the first time to access this object, the DeviceCtrl object is
			 * not in the memory, we need to recreate again
			 */
			DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(this.mac);
			// A DeviceCtrl not yet in memory is created here and is stored below only if isAdd2Db
			// gets set.
			if (devCtrl == null) {
				devCtrl = new DeviceCtrl();
			}
			// Locking the DeviceCtrl serializes these model updates with other threads that lock
			// the same device record.
			synchronized (devCtrl) {
				this.deviceModel = devCtrl.getDeviceData();
				if (this.deviceModel == null) {
					this.deviceModel = new Device();
					// A device model missing from memory is flagged as new, and its controller is
					// marked for adding to the store.
					this.deviceModel.setNewDeviceCheck(true);
					this.deviceModel.setMacAddress(this.mac);
					devCtrl.setAdd2Db(true);
					try {
						LazyLog.info(this, "[ProcessThreadUDP][" + this.mac + "] New device need add to db." + currentThread().getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] getSearch device");
				this.deviceModel.setApId(ret.getData().getApidHex());
				this.deviceModel.setHwId(ret.getData().getHwidHex());
				this.deviceModel.setMacAddress(ret.getLan1MacAsString());
				this.deviceModel.setLanIP(ret.getLan1IPAsString());
				this.deviceModel.setWanIP(ret.getLan2IPAsString());
				this.deviceModel.setLastConnected(new Timestamp(System.currentTimeMillis()));

				devCtrl.setDeviceData(this.deviceModel);
				devCtrl.startTime = System.currentTimeMillis();
				if (devCtrl.isAdd2Db()) {
					DeviceStore.getInstance().setDeviceCtrl2DeviceMap(devCtrl);
				}
			}
			// Paired with the END stamp logged in processSelfDefine when the reply with IW opcode
			// 1 arrives.
			DeviceStore.executeTime(this.mac, "[TIME_STAMP][ProcessThreadUDP] [START]");

			// Another thread may still be registered for this MAC. It is told to stop and polled
			// up to 20 times at 200 ms, about 4 s.
			ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(this.mac);
			if (ptu != null) {
				ptu.stop = true;

				int tryTime = 0;
				while (tryTime++ < 20) {
					try {
						Thread.sleep(200);
						if (ptu.isDead()) {
							break;
						}
					} catch (Exception e) {
					}
				}

				/*
				 * the old thread did not stop in time, so it must not remove
				 * itself from the device store; we remove it here instead
				 */
				if (tryTime >= 20) {
					// tryTime is 21 when all 20 polls pass without the old thread dying, and 20
					// when it was found dead only on the last poll, so both cases take this
					// branch.
					ptu.removeSelf = false;
					DeviceStore.getInstance().removeUDPThread(this.mac);
				}
			}
			// Registering under the MAC is what lets a later thread for the same device, and run's
			// own cleanup, find this thread.
			DeviceStore.getInstance().addUDPThread(this.mac, this);
			return result;
		} catch (Exception e) {
			// Any exception, for example from the parser, counts as a failed search and leaves
			// state unchanged.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * handle get kernel info request
	 * 
	 * @param data
	 * @return
	 */
	private boolean getKernelInfo(byte[] data) {

		DeviceCtrl devCtrl = null;
		try {
			if (data.length != 36) {
				return false;
			}
			// A kernel info reply must be exactly 36 bytes; its data block replaces holdingData
			// for the following requests.
			GetKernelInfoRet ret = new GetKernelInfoRet();
			boolean result = ret.write(data);
			// check if the payload parse succeed.
			if (!result) {
				return result;
			}
			holdingData = ret.getData();

			// mac must already be set by the first packet or the search reply; if it is null,
			// toLowerCase throws and the catch returns false.
			devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(this.mac.toLowerCase());
			// Without a DeviceCtrl in memory the reply still counts as parsed, so state advances
			// without updating the model.
			if (devCtrl != null) {
				synchronized (devCtrl) {
					this.deviceModel = devCtrl.getDeviceData();
					if (this.deviceModel != null) {

						this.deviceModel.setFirmwareVersion(ret.getFirmwareVersionStr());
						this.deviceModel.setSerialNo(String.valueOf(ret.getSerialNumber()));
						if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_UDP)) {
							LazyLog.warning(this, "[ProcessThreadUDP] [" + this.mac + "] ver" + this.deviceModel.getFirmwareVersion());
						}
						// Flag 1 marks that the device needs a login; any other value clears it.
						if (ret.getFlag() == 1) {
							this.deviceModel.setNeedLogin(true);
						} else {
							this.deviceModel.setNeedLogin(false);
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
	
	private boolean getSNMP(byte[] data) {

		DeviceCtrl devCtrl = null;
		// Compared with the code returned by isEnable; equality means SNMP is shown as disabled.
		int disableSNMPCode = 60;
		
		try {
			// Only a 184-byte reply is parsed.
			if (data.length != 184) {
				return false;
			}
			GetSNMPRet ret = new GetSNMPRet();
			boolean result = ret.write(data);
			// check if the payload parse succeed.
			if (!result) {
				return result;
			}
			holdingData = ret.getData();

			devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(this.mac.toLowerCase());
			if (devCtrl != null) {
				synchronized (devCtrl) {
					this.deviceModel = devCtrl.getDeviceData();
					LazyLog.debug(this, "[ProcessThreadUDP] [" + this.mac + "]SNMP Enalbe = " + ret.isEnable());
					LazyLog.debug(this, "[ProcessThreadUDP] [" + this.mac + "]SNMP Community = ******");
					LazyLog.debug(this, "[ProcessThreadUDP] [" + this.mac + "]SNMP Contact = " + ret.getContactStr());
					LazyLog.debug(this, "[ProcessThreadUDP] [" + this.mac + "]SNMP Location = " + ret.getLocationStr());
					LazyLog.debug(this, "[ProcessThreadUDP] [" + this.mac + "]SNMP Trap = " + ret.getTrapStr());
					if (this.deviceModel != null) {
						// The raw code is kept and also mapped to text: code 60 gives "No", any
						// other code, such as 1, gives "Yes".
						this.deviceModel.setCodeOfSNMPFlag(ret.isEnable());
						if (ret.isEnable() == disableSNMPCode) {
							this.deviceModel.setIsSNMPEnable("No");
						} else {
							this.deviceModel.setIsSNMPEnable("Yes");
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

	/*
	 * Get ports operation model information
	 */
	private boolean getportsOpmodeInfo(byte[] data) {
		// Replies shorter than 28 bytes are rejected. The caller stores the result as
		// isMultiserialPort, so any parsed reply marks the device as multi-port.
		if (data.length < 28) {
			return false;
		}

		GetPortOpmodeInfoRet ret = new GetPortOpmodeInfoRet();
		if (ret.write(data) == false) {
			return false;
		}

		// The parsed array replaces the 64-slot default, and the loop walks its length, which may
		// differ from 64.
		this.opmodeInfoArr = ret.getOpmodeArr();
		// For each port index i, a command entry (type 1) and a data entry (type 2), keyed by MAC,
		// type and index, are updated or created with the port's opmode and status 0.
		for (int i = 0; i < opmodeInfoArr.length; i++) {
			String cmdIdentify = DeviceService.generateIdentify(this.mac, 1, i);
			String dataIdentify = DeviceService.generateIdentify(this.mac, 2, i);

			DeviceService devServCmd = DeviceStore.getInstance().getDeviceServiceFromMemory(cmdIdentify);
			DeviceService devServData = DeviceStore.getInstance().getDeviceServiceFromMemory(dataIdentify);
			if (devServCmd != null) {
				// set every ports OpMode
				devServCmd.setOpMode(opmodeInfoArr[i]);
				devServCmd.setStatus(0);
			} else {
				devServCmd = new DeviceService(this.mac, 1, i, 0);
				devServCmd.setOpMode(opmodeInfoArr[i]);
				devServCmd.setStatus(0);
				DeviceStore.getInstance().setDeviceService2ServiceMap(devServCmd);
			}

			if (devServData != null) {
				// set every ports OpMode
				devServData.setOpMode(opmodeInfoArr[i]);
				devServData.setStatus(0);
			} else {
				devServData = new DeviceService(this.mac, 2, i, 0);
				devServData.setOpMode(opmodeInfoArr[i]);
				devServData.setStatus(0);
				DeviceStore.getInstance().setDeviceService2ServiceMap(devServData);
			}
		}

		return true;
	}

	private boolean getWanInfo(byte[] data) {
		DeviceCtrl devCtrl = null;

		// At least 28 bytes are needed; on any failure here the caller still moves on to
		// SendEnableTCP.
		if (data.length < 28) {
			LazyLog.warning(this, "[ProcessThreadUDP][getWanInfo][" + this.mac + "]wan info failed.");
			return false;
		}

		GetWanInfoRet ret = new GetWanInfoRet();
		if (ret.write(data) == false) {
			LazyLog.warning(this, "[ProcessThreadUDP][getWanInfo][" + this.mac + "]read wan info failed.");
			return false;
		}

		devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(this.mac.toLowerCase());

		if (devCtrl == null) {
			LazyLog.warning(this, "[ProcessThreadUDP][getWanInfo][" + this.mac + "]null devCtrl.");
			return false;
		}

		synchronized (devCtrl) {
			this.deviceModel = devCtrl.getDeviceData();
			LazyLog.trace(this, "[ProcessThreadUDP]][getWanInfo][" + this.mac + "] : RSSI: " + ret.getRssi() + "Signal Level: " + ret.getSignalLevel() + "OpMode: " + ret.getType());
			if (this.deviceModel == null) {
				LazyLog.warning(this, "[ProcessThreadUDP][getWanInfo][" + this.mac + "] Null deviceModel.");
				return false;
			}

			this.deviceModel.setOpmode(ret.getType()); // the ret.getType is the opMode
			// Slot 0 of opmodeInfoArr mirrors the WAN opmode; setOpmodeValue refuses when the
			// array is null.
			setOpmodeValue(0, ret.getType());

			String serName = ret.getServeNameStr();
			// An empty server name keeps the previous one in the model.
			if (serName.length() <= 0) {
				LazyLog.warning(this, "[ProcessThreadUDP][getWanInfo][" + this.mac + "] Null server name");
			} else {
				this.deviceModel.setServerName(ret.getServeNameStr());
			}

			return true;
		}
	}

	private boolean getIfConfig(byte[] data) {
		boolean ret = false;
		try {
			// Only a 40-byte reply is parsed. The parsed values are not kept; success only moves
			// state on to SendGetWanInfo.
			if (data.length == 40) {
				GetIfConfigRet confidRet = new GetIfConfigRet();
				ret = confidRet.write(data);
			}
		} catch (Exception e) {
			LazyLog.warning(this, "[ProcessThreadUDP][getIfConfig][" + this.mac + "] Exception e:" + e.toString());
			e.printStackTrace();
		}
		if (ret == false) {
			LazyLog.trace(this, "[ProcessThreadUDP][getIfConfig][" + this.mac + "] data.length = " + data.length + "data = " + Arrays.toString(data));
		}
		return ret;
	}

	@Override
	public void run() {
		// startTime drives the one-time negotiation timeout and is zeroed once it fires;
		// aliveCheck measures the wait for the first packet.
		long startTime = System.currentTimeMillis();
		long aliveCheck = System.currentTimeMillis();

		// use to control UDP thread destroy time
		long check_TCPThread = System.currentTimeMillis();

		Selector selector = null;
		SelectionKey mainKey = null;

		try {
			// Non-blocking mode is needed for selector registration; TLS reads and writes can then
			// throw NeedsReadException or NeedsWriteException, which the handlers treat as try
			// again.
			this.sc.configureBlocking(false);
			this.sc.socket().setKeepAlive(true);
			selector = Selector.open();
			// register the socket on the selector
			mainKey = this.sc.register(selector, SelectionKey.OP_READ);
			// Registering the same channel on the same selector again returns the same key with
			// its interest set replaced, so this only changes mainKey's interest until the loop
			// sets it.
			this.sc.register(selector, SelectionKey.OP_WRITE);

			LazyLog.trace(this, "[ProcessThreadUDP] DSCI UDP: new client is connected");
			// The loop ends on stop set by another thread, on a closed or cleared socket, on a
			// timeout break, or on a failed read or write.
			while (!this.stop && this.sc != null && this.sc.isOpen()) {
				int sec = (int) ((System.currentTimeMillis() - aliveCheck) / 1000);
				// sec here is number of seconds since this thread started.

				if (this.waitfirstPacketArrive) {
					/**
					 * here we need to know if the search packet arrive to
					 * control the Thread if Thread not receive the First UDP
					 * packet in this time , then the Thread will be destroyed
					 */
					if (sec >= FIRST_PACKET_WAIT_TIMEOUT) {
						LazyLog.config(this, "[ProcessThreadUDP] " + this.mac + "firstPacketArrive,sec >= " + FIRST_PACKET_WAIT_TIMEOUT + " ");
						break;
					}
				} else { // check tcp alive
					// get the TCP thread
					ProcessThreadTCP tcp = DeviceStore.getInstance().getTCPThread(this.mac);

					if (tcp == null) {
						/*
						 * If the thread is not exist, we can't treat as it is
						 * dead, for this thread may not exist because of not
						 * established. And we use check_TCPThread time to
						 * differ. It can control the UDP thread not
						 * immediately stop, for wait TCP override Thread
						 * Object in DeviceStore.
						 */
						if ((System.currentTimeMillis() - check_TCPThread) / 1000 > WAIT_TCP_THREAD_TIMEOUT) {
							LazyLog.warning(this, "[ProcessThreadUDP] UDP thread " + this.mac + " wait tcp time out(tcp thread is not exist)");
							break;
						}
					} else {
						// Each sighting of the TCP thread restarts the 30-second grace period, so
						// only 30 s in a row without one ends this thread.
						check_TCPThread = System.currentTimeMillis();
					}
				}

				// if the negotiation takes more than 60 seconds then we
				// stop it.
				if (startTime != 0) {
					// Fires once, after 60 s. With currentState 112 or 113 the negotiation is
					// judged failed and the thread ends. With 0 no reply was handled; it is set to
					// 115 and the thread keeps running. Values 115, 122 and 123 pass.
					if ((System.currentTimeMillis() - startTime) / 1000 > NEGOTIATE_TIMEOUT) {
						startTime = 0;
						if (this.currentState < 115) {
							if (this.currentState != 0) {
								LazyLog.warning(this, "UDP Channel Negotiating fail, Client: " + this.sc.socket().getInetAddress().toString());
								break;
							} else {
								currentState = 115; 
							}
						}
					}
				}

				// Queued requests are taken only while state is negative, which among the
				// constants means WAIT after initialFinish, so they never interrupt the initial
				// exchange or a pending send. The 500 ms pause delays the next send.
				if (this.state < 0 && cmdPool.size() > 0) {
					int nextState = cmdPoolAccess(-1);
					this.state = nextState;
					// Wait for 500 ms to send cmdPool command
					threadSleep(500);
				}

				// Checked after the FIFO pool in the same pass, and only if that did not already
				// set a request, so pool commands go before per-port ones.
				if (this.state < 0 && OpModeCmdPool.size() > 0) {
					OpmodeCmdPoolClass nextOpmodeState = opmodeCmdPool(0, 0, true);
					this.state = nextOpmodeState.cmdNumber;
					this.operationPortNumber = nextOpmodeState.serialPortNumber;
					// Wait for 500 ms to send OpModeCmdPool command
					threadSleep(500);
				}

				if (this.state >= 0) {
					// a request is pending: wait for write and read
					mainKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
				} else {
					// nothing to send: wait for read only
					mainKey.interestOps(SelectionKey.OP_READ);
				}

				// waiting for the response in timeout
				selector.select(200);

				Set<SelectionKey> selectedKey = selector.selectedKeys();
				Iterator<SelectionKey> it = selectedKey.iterator();
				while (it.hasNext()) {
					SelectionKey key1 = it.next();
					if (key1.isValid() == false) { // skip none valid key
						it.remove();
						continue;
					}

					boolean processRet = false;
					if (key1.isReadable()) {
						// processPacket needs to handle null UDP client
						processRet = this.processPacket(tlsChannel);
					} else if (key1.isWritable()) {
						// During the initial exchange, a writable event with WAIT_Initial is
						// consumed as success without sending anything.
						if(this.state == WAIT_Initial){
							processRet = true;
						}else{		
							processRet = this.processSendPacket(tlsChannel);
						}
					}

					// Removing a handled key keeps it from being seen again. A false result from
					// either handler closes the connection and ends key processing.
					if (processRet) {
						it.remove();
					} else {
						this.sc.close();
						LazyLog.debug(this, "[ProcessThreadUDP] processPacket or processSendPacket(sc)-UDP read error... mac: " + this.mac);
						this.closeSocketProc(selector, mainKey);
						break;
					}
				}

				selectedKey.clear();
			}
		} catch (IOException e) {
			// An IOException from setup or select ends the thread the same way as a loop exit,
			// through finally and the cleanup below.
			LazyLog.warning(this, "IOException=" + e.toString());
			e.printStackTrace();
		} finally {
			try {
				// closeSocketProc may already have run for a failed handler. A second run repeats
				// cancel and selector close as no-ops and skips the already nulled socket.
				this.closeSocketProc(selector, mainKey);
			} catch (Exception e) {
				LazyLog.warning(this, "[ProcessThreadUDP] " + this.mac + "quit..ProcessThread UDP thread..socket close Exception,e=" + e.toString());
			}
		}

		try {
			// The TCP thread registered for the same MAC is asked to stop unless it has already
			// died.
			if (DeviceStore.getInstance().getTCPThread(this.mac) != null && !DeviceStore.getInstance().getTCPThread(this.mac).isDead()) {
				DeviceStore.getInstance().getTCPThread(this.mac).stop = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// stop telnet and Realtime character status read write thread.
		try {
			// Serial read/write threads stop first, then forwarding threads, then the telnet
			// proxy; each stop call waits a bounded time for its threads to die.
			this.stopAllSerialReadWriteThread();
			this.stopAllServiceForwardingThread();
			this.stopTelnetServerThread();
			// A telnet enable still in progress is told to cancel, the proxy is stopped again, and
			// its connection entry is dropped even if the proxy has not died.
			if (this.isInEnableTelnetProc()) {
				LazyLog.debug(this, "[ProcessThreadUDP] " + this.mac + "close old telnet port");
				this.setCancelEnableTelnet(true);
				this.stopTelnetServerThread();
				if (TelnetProxyServer.connectionMap.containsKey(this.mac)) {
					TelnetProxyServer.connectionMap.remove(this.mac);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// removeSelf is false when a replacing thread has already taken over this MAC's entry.
		if (this.removeSelf) {
			DeviceStore.getInstance().removeUDPThread(this.mac);
		}

		// dead is set only after cleanup, so a replacing thread polling isDead in getSearch waits
		// for it.
		this.setDead(true);
		Device devNode = DeviceStore.getInstance().getDeviceNodeFromMemory(this.mac);
		if (devNode != null) {
			// The device node in memory is marked offline once its control thread is gone.
			devNode.setOnLine(false);
		}
		if (this.mac != null) {
			LazyLog.trace(this, "[ProcessThreadUDP] " + this.mac + " quit..ProcessThread UDP thread...");
		}
	}

	/**
	 * Cancels the key, closes the selector, then closes the socket and the TLS channel, each
	 * guarded so one failure does not skip the rest. Assigning null to the parameters has no
	 * effect on the caller's variables.
	 */
	private void closeSocketProc(Selector selector, SelectionKey mainKey) {
		if (mainKey != null) {
			mainKey.cancel();
			mainKey = null;
		}

		if (selector != null) {
			try {
				selector.close();
			} catch (Exception e) {
				e.printStackTrace();
				LazyLog.warning(this, "[ProcessThreadUDP] " + this.mac + " close selector fail.");
			} finally {
				selector = null;
			}
		}

		if (this.sc != null) {
			try {
				if (this.sc.isOpen()) {
					// With linger off, close returns without waiting for unsent data.
					this.sc.socket().setSoLinger(false, 0);
					this.sc.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				LazyLog.warning(this, "[ProcessThreadUDP] " + this.mac + " close socket channel fail.");
			} finally {
				// Clearing sc ends run's loop condition and makes later calls skip the socket.
				this.sc = null;
			}
		}

		if (this.tlsChannel != null) {
			if (this.tlsChannel.isOpen()) {
				try {
					this.tlsChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sleeps for time ms; an interrupt is printed and swallowed, and Thread.sleep has already
	 * cleared the interrupt status.
	 */
	private void threadSleep(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Builds the payload for the current state, writes it through the TLS channel, and parks state
	 * at WAIT after initialFinish or at WAIT_Initial before it. Returns false only when building
	 * or writing throws, which makes run close the connection.
	 */
	private boolean processSendPacket(TlsChannel sc) {
		boolean ret = false;
		byte[] data = null;
		try {
			LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) Start - state = " + this.state + " currentState = "
					+ Integer.toHexString(this.currentState));
			switch (this.state) {
			case Initial:
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) Send Initial");
				data = getSearchPayLoad();
				break;
			case SendKernelInfo:
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) Send SendKernelInfo");
				data = getKernelInfoPayLoad();
				break;
			case SendIfConfig:
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) Send SendIfConfig");
				data = getGetIfConfigPayLoad();
				break;
			case SendLocateOn:
				data = getLocateOnPayLoad();
				break;
			case SendLocateOff:
				data = getLocateOffPayLoad();
				break;
			case SendGetWanInfo:
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) Send SendGetWanInfo");
				data = getGetWanInfoPayLoad();
				break;
			case SendEnableTCP:
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) Send SendEnableTCP");
				// Codes 113, 114 and 115 select the EnableTCP, EnableTelnet and EnableOpmode
				// packets in getCmdPayload.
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
			case SendCmdChannelAck: {
				// The ack and port requests use IWUdpHeader with codes 7, 8, 10 and 11; the reply
				// to 11 comes back through processSelfDefine case 11.
				IWUdpHeader sendCmdAck = new IWUdpHeader(7, 28, 0);
				sendCmdAck.setData(holdingData);
				data = sendCmdAck.getBytes();
				break;
			}
			case SendDataChannelAck: {
				IWUdpHeader sendDataAck = new IWUdpHeader(8, 28, 0);
				sendDataAck.setData(holdingData);
				data = sendDataAck.getBytes();
				break;
			}
			case SendEnableOpmodeOthersPorts: {
				IWUdpHeader sendEnableOtherSerial = new IWUdpHeader(10, 28, 0);
				sendEnableOtherSerial.setData(holdingData);
				data = sendEnableOtherSerial.getBytes();
				break;
			}
			case SentGetPortsOpmodeInfo: {
				IWUdpHeader sendGetOtherOpMode = new IWUdpHeader(11, 28, 0);
				sendGetOtherOpMode.setData(holdingData);
				data = sendGetOtherOpMode.getBytes();
				break;
			}
			case SendEnableOneSerialConnectionPortLocal: {
				// Without a port queued through opmodeCmdPool, nothing is sent, but state still
				// parks below.
				if (this.operationPortNumber < 0) {
					data = null;
				} else {
					data = getOnesetialConnectionLocalPayload(124);
				}
				break;
			}
			case SendStopOneSerialConnectionPortLocal: {
				if (this.operationPortNumber < 0) {
					data = null;
				} else {
					data = getOnesetialConnectionLocalPayload(125);
				}
				break;
			}
			case SendGetSNMP:
				data = getSNMPPayLoad();
				break;
			// Waiting states send nothing; data stays null and only the state reset below runs.
			case WAIT_Initial:
			case WAIT:
				break;
			}

			try {
				// A null payload, from a waiting state or a missing uid or port, sends nothing but
				// still counts as success.
				if (data != null) {
					ByteBuffer bb = ByteBuffer.wrap(data);
					sc.write(bb);
					bb.clear();
				} else {
					LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) data is null");
				}

				// change the state to wait
				if (this.initialFinish == true) {
					// Parking the state stops the request from being resent on the next writable
					// event; WAIT lets run take queued commands, WAIT_Initial does not.
					this.state = WAIT;
				} else {
					this.state = WAIT_Initial;
				}
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) End state = " + this.state + " currentState = "
						+ Integer.toHexString(this.currentState));
				ret = true;
			} catch (NeedsReadException | NeedsWriteException e) {
				ret = true; // TLS handshake not finished yet: the same request goes out on the next round
			} catch (Exception e) {
				LazyLog.warning(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) - UDP write ERROR...,e=" + e.getMessage());
				e.printStackTrace();
			}
		} catch (Exception e) {
			LazyLog.warning(this, "[ProcessThreadUDP][" + this.mac + "] processSendPacket(sc) - not expect, e=" + e.getMessage());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Code 124 builds the one-port enable packet and 125 the disable packet for
	 * operationPortNumber, then resets it to -1 so the port is used once; other codes return null
	 * and leave it set.
	 */
	private byte[] getOnesetialConnectionLocalPayload(int cmd) {
		if (cmd == 124) {
			EnableOneSerialConnLocal paload = new EnableOneSerialConnLocal(operationPortNumber);
			paload.setData(holdingData);
			this.operationPortNumber = -1;
			return paload.getBytes();
		} else if (cmd == 125) {
			DisableOneSerialConnLocal paload = new DisableOneSerialConnLocal(operationPortNumber);
			paload.setData(holdingData);
			this.operationPortNumber = -1;
			return paload.getBytes();
		}
		return null;
	}

	/**
	 * Reads once into a 1024-byte buffer and handles one reply per read. Returns false, closing
	 * the connection, on a closed channel, end of stream, fewer than 4 bytes or a read error;
	 * returns true for TLS need-read and need-write and for each parsed or ignored packet.
	 */
	private boolean processPacket(TlsChannel sock) {
		int opcode = -99;
		try {

			ByteBuffer bb = ByteBuffer.allocate(1024);
			int len = 0;

			try {
				if (sock == null || sock.isOpen() == false) {
					LazyLog.warning(this, "[ProcessThreadUDP]  Udp socket is closed or empty");
					return false;
				}

				// At most 1024 bytes are taken per call; any remainder stays in the channel for
				// the next readable event.
				len = sock.read(bb);

				if (len < 4) {
					if (len == -1) {
						LazyLog.warning(this, "[ProcessThreadUDP] UDP read len = -1, " + this.mac);
						return false;
					} else {
						LazyLog.warning(this, "[ProcessThreadUDP] UDP read len < 4, " + this.mac);
						return false;
					}
				}
			} catch (NeedsReadException e) {
				// TLS needs more handshake or record data; returning true keeps the connection and
				// retries on the next event.
				return true;
			} catch (NeedsWriteException e) {
				return true;
			} catch (Exception e) {
				LazyLog.warning(this, "[ProcessThreadUDP] Udp socket read() exception, " + e.getMessage());
				return false;
			}

			try {
				// While waitfirstPacketArrive is set, the first read is taken only as the device
				// MAC: its first six bytes go to PacketUtil.getMac and the rest of that read is
				// dropped. A read of 4 or 5 bytes closes the connection.
				if (this.waitfirstPacketArrive) {
					/**
					 * the first packet carries the device mac address.
					 */

					if (len >= 6) {
						byte[] recvMac = new byte[6];
						System.arraycopy(bb.array(), 0, recvMac, 0, 6);
						this.mac = PacketUtil.getMac(recvMac);
						LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] first packet arrived.");
						this.waitfirstPacketArrive = false;
						return true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
				LazyLog.warning(this, "[ProcessThreadUDP][" + this.mac + "] firstPacketArrive exception= " + e.getMessage());
				e.printStackTrace();
				return false;
			}

			// Only replies over 8 bytes are decoded; reads of 4 to 8 bytes are logged and ignored.
			if (len > 8) {
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] len > 8.");
				DataInputStream dis;
				byte[] data = new byte[len];
				System.arraycopy(bb.array(), 0, data, 0, len);

				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				dis = new DataInputStream(bis);

				DSCI_UDP_Header header = new DSCI_UDP_Header();
				if (header.readBytes(dis)) {
					opcode = header.opcode & ~0x80; // clear the MSB
					LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processPacket start: opcode =  " + Integer.toHexString(opcode) + " state = " + this.state
							+ " currentState = " + Integer.toHexString(this.currentState));
					// Each handler sets the next request only on success, while currentState is
					// set regardless. Example: a 36-byte opcode 22 reply parses, so state becomes
					// SentGetPortsOpmodeInfo; a 30-byte one leaves state parked.
					switch (opcode) {
					case 1:
						if (getSearch(data)) {
							this.state = SendKernelInfo;
						}
						currentState = 1; 
						break;
					case 22:
						if (getKernelInfo(data)) {
							this.state = SentGetPortsOpmodeInfo;
						}

						currentState = 22;
						break;
					case 38:
						if (getIfConfig(data)) {
							this.state = SendGetWanInfo;
						}
						currentState = 38;
						break;

					case 40:
						if (getSNMP(data)) {
							this.state = SentGetPortsOpmodeInfo;
						}

						// Case 40 records 86, below 115, so handling this reply alone does not
						// pass the negotiation timeout check.
						currentState = 86;
						break;
					// self define
					case 112:
						// Opcode 112 carries the IW sub-protocol, decoded by processSelfDefine.
						processSelfDefine(data);
						break;

					default: // if this is not our packet, leave it for the other handlers
						break;
					}

					LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processPacket end: opcode =  " + Integer.toHexString(opcode) + " state = " + this.state
							+ " currentState = " + Integer.toHexString(this.currentState));

				}
			} else {
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] len <= 8.");
			}
			return true;
		} catch (Exception e) {
			LazyLog.warning(this, "[ProcessThreadUDP] " + this.mac + " processPacket(sc)-UDP ERROR, read exception, opcode =  " + Integer.toHexString(opcode) + " state = "
					+ this.state + " currentState = " + Integer.toHexString(this.currentState));
			return false;
		}
	}

	/**
	 * Decodes the IW header and acts on its opcode: 0 goes to SendEnableTCP after WAN info, 1 to
	 * SendEnableOpMode, 3 ends the initial exchange, 11 handles port opmode info then
	 * SendIfConfig, 121 updates the WAN IP, and 160 and 161 stop an accept thread. Exceptions are
	 * logged and swallowed, so the caller still returns true.
	 */
	private void processSelfDefine(byte[] data) {

		// A packet of 20 bytes or fewer is dropped only if checkIsSpecialCase applies, and that
		// call also moves state on to SendIfConfig; otherwise the packet is still parsed.
		if (!(data.length > 20) && checkIsSpecialCase()) {
			return;
		}

		IWUdpHeader header = new IWUdpHeader();
		boolean isIwHeader = true;
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
		try {
			isIwHeader = header.readBytes(dis);
			if (isIwHeader) {
				LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] Rceive DSCI UDP opcode =  " + Integer.toHexString(header.getIwHeader().opcode) + " state = "
						+ this.state + " currentState = " + Integer.toHexString(this.currentState));
				boolean result;
				switch (header.getIwHeader().opcode) {
				case 0:
					LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "]  processSelfDefine Get wan info.");
					// A failed WAN info parse is logged, but state still moves on to
					// SendEnableTCP.
					result = getWanInfo(data);
					if (result == false) {
						LazyLog.warning(this, "[ProcessThreadUDP] [" + this.mac + "]Get wan info failed");
					}
					this.state = SendEnableTCP;
					currentState = 112; 
					return;
				case 1:
					LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "]  processSelfDefine enable TCP.");
					this.state = SendEnableOpMode;
					currentState = 113; 
					
					DeviceStore.executeTime(this.mac, "[TIME_STAMP][ProcessThreadUDP] [END]");
					return;
				case 3:
					// After this reply the initial exchange is over: initialFinish makes later
					// sends park at WAIT, so run can drain queued commands.
					if (isMultiserialPort) {
						state = SendEnableOpmodeOthersPorts;
					} else {
						state = WAIT; // single serial port: nothing more to send, as after the multi-port's last send
					}
					currentState = 115;
					initialFinish = true;
					LazyLog.trace(this, "[ProcessThreadUDP][" + this.mac + "] processSelfDefine initialFinish done.");
					return;
				case 10:
					// Only the marker changes; state stays parked.
					currentState = 122; 
					return;
				case 11:
					currentState = 123; 
					state = SendIfConfig;
					// state is set before the port reply is parsed, so a failed parse still goes
					// on to SendIfConfig, with the device marked single-port.
					isMultiserialPort = getportsOpmodeInfo(data);

					return;
				case 121: {
					// the reported WAN ip follows the header
					if (data.length < 32) {
						return;
					}
					// PacketUtil.readByte takes the 4 address bytes from dis; a result of another
					// length, or an unset mac, drops the report without change.
					int[] WanIPaddress = PacketUtil.readByte(4, dis);
					if (WanIPaddress.length != 4) {
						return;
					}
					String wanIP = PacketUtil.joinIP(WanIPaddress);

					if (this.mac == null) {
						return;
					}
					DeviceCtrl devCtrl = null;

					devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(this.mac.toLowerCase());
					if (devCtrl != null) {
						synchronized (devCtrl) {
							this.deviceModel = devCtrl.getDeviceData();
							this.deviceModel.setWanIP(wanIP);
						}
					}
					LazyLog.trace(this, "[ProcessThreadUDP] [" + this.mac + "]++++++++OPCodeUDP.dsc_ChangWanIPAutoReport:" + wanIP);
				}

					return;
				case 160:
					try{
						// Stops the accept work thread registered under this MAC in the data
						// server's data-accept map. When none exists, the call throws, the catch
						// swallows it and no error message is recorded, but the warning below is
						// still logged.
						ClientAcceptWorkThread cmdEstablishErrorRun = (ClientAcceptWorkThread) SocketStart.getDataServer().getAcceptData().getThreadsMap().get(this.mac);
						cmdEstablishErrorRun.setStop(true);
						addErrorMsg("OnCell Data Port is not available");
					}catch(Exception e){
					}
					LazyLog.warning(this, "[ProcessThreadUDP] [" + this.mac+"] OnCell Data Port is not available");
				
					return;
				case 161:
					try{
						// Same for the command-accept map; the message is recorded only when a
						// thread was found and stopped.
						ClientAcceptWorkThread dataEstablishErrorRun = (ClientAcceptWorkThread) SocketStart.getDataServer().getAcceptCmd().getThreadsMap().get(this.mac);
						dataEstablishErrorRun.setStop(true);
						addErrorMsg("OnCell Command Port is not available");
					}catch(Exception e){
					}
					LazyLog.warning(this, "[ProcessThreadUDP] [" + this.mac+"] OnCell Command Port is not available");
			
					return;
				default:
					return;
				}
			} else {
				// A non-IW packet is logged unless checkIsSpecialCase takes it as the missing
				// answer to the port opmode request.
				if (!checkIsSpecialCase()) {
					LazyLog.warning(this, "[ProcessThreadUDP] [" + this.mac+"] not iw header");
				}
			}
		} catch (Exception e) {
			LazyLog.warning(this, "[ProcessThreadUDP] [" + this.mac+"]UDP processSelfDefine error");
		}
	}

	/**
	 * Handles a device that does not answer the GetPortsOpmodeInfo command:
	 * continue with SendIfConfig as a single serial port device.
	 * 
	 * @return
	 */
	private boolean checkIsSpecialCase() {
		// Applies while the port opmode request is pending, or when the last handled reply was
		// kernel info (22); it skips the port query and moves on to ifconfig. Example: after a
		// kernel info reply currentState is 22, so a short or non-IW reply sets state to
		// SendIfConfig and marks the device single-port.
		if (this.state == SentGetPortsOpmodeInfo || this.currentState == 22) {
			LazyLog.trace(this, "[ProcessThreadUDP][checkIsSpecialCase][" + this.mac + "]No such iw command: state = " + this.state + " currentState = "
					+ Integer.toHexString(this.currentState));
			this.state = SendIfConfig;
			this.currentState = 123;
			this.isMultiserialPort = false;
			return true;
		}
		return false;
	}

	private void addErrorMsg(String msg) {
		// Once the list holds more than 10 entries it is cleared before adding, so it holds at
		// most 11: the 12th message leaves a list of one.
		if (this.errorMsg.size() > 10) {
			this.errorMsg.clear();
		}

		// Each message is stored with the current date and a trailing newline.
		this.errorMsg.add(msg + " : " + (new Date()).toString() + "\n");
	}

	private byte[] getOPModeLocalStopPayload() {
		EnableOPmodelLocalStop packet = new EnableOPmodelLocalStop();
		packet.setData(holdingData);
		return packet.getBytes();
	}

	/**
	 * get the packet payload for EnableOPModeLocal
	 * 
	 * @return
	 */
	private byte[] getOPModeLocalPayload() {
		EnableOPmodeLocal packet = new EnableOPmodeLocal();
		packet.setData(holdingData);
		return packet.getBytes();
	}

	/**
	 * get the packet payload for ServiceLocal
	 * 
	 * @return
	 */
	private byte[] getServiceLocalPayload() {
		// uid -1 means no uid has been set through setUid; null is then returned and
		// processSendPacket sends nothing.
		if (this.uid != -1) {
			EnableServiceLocal esl = new EnableServiceLocal(this.uid);
			esl.setData(holdingData);
			return esl.getBytes();
		} else {
			return null;
		}
	}

	/**
	 * get the packet payload
	 * 
	 * @param cmd
	 * @return
	 */
	private byte[] getCmdPayload(int cmd) {
		// Codes other than 113, 114 and 115 return null, which processSendPacket treats as nothing
		// to send.
		switch (cmd) {
		case 113: {
			EnableTCP tcp = new EnableTCP();
			tcp.setData(holdingData);
			return tcp.getBytes();
		}
		case 114: {
			EnableTelnet telnet = new EnableTelnet();
			telnet.setData(holdingData);
			return telnet.getBytes();
		}
		case 115: {
			EnableOpmode opmode = new EnableOpmode();
			opmode.setData(holdingData);
			return opmode.getBytes();
		}
		default: {
			return null;
		}
		}
	}

	private byte[] getGetWanInfoPayLoad() {
		GetWanInfo info = new GetWanInfo();
		info.setData(holdingData);
		return info.getBytes();
	}

	private byte[] getSearchPayLoad() {
		// The search request carries only a header, since holdingData is not set before the search
		// reply; header opcode 1 matches the reply case in processPacket.
		DSCI_UDP_Header header = new DSCI_UDP_Header(1, 0, 8, 0);
		GeneralPacket sp = new GeneralPacket();
		sp.setHeader(header);
		return sp.getBytes();
	}

	private byte[] getGetIfConfigPayLoad() {
		GetIfConfig ifc = new GetIfConfig();
		// Opcode 38 matches the ifconfig reply case in processPacket.
		DSCI_UDP_Header header = new DSCI_UDP_Header(38, 0, 22, 0);
		ifc.setHeader(header);
		ifc.setData(holdingData);
		return ifc.getBytes();
	}

	private byte[] getKernelInfoPayLoad() {
		// / send the getKernelInfo request
		DSCI_UDP_Header header = new DSCI_UDP_Header(22, 0, 20, 0);
		// Opcode 22 matches the kernel info reply case in processPacket; the packet carries
		// holdingData from the search reply.
		GeneralPacket packet = new GeneralPacket();
		packet.setHeader(header);
		packet.setData(holdingData);
		return packet.getBytes();
	}
	
	private byte[] getSNMPPayLoad() {
		// / send the get SNMP request
		DSCI_UDP_Header header = new DSCI_UDP_Header(40, 0, 20, 0);
		// Opcode 40 matches the SNMP reply case in processPacket.
		GeneralPacket packet = new GeneralPacket();
		packet.setHeader(header);
		packet.setData(holdingData);
		return packet.getBytes();
	}	

	private byte[] getLocateOnPayLoad() {
		// Locate on and off share the same header and differ only in setOn.
		DSCI_UDP_Header header = new DSCI_UDP_Header(2, 0, 22, 0);
		Locate loc = new Locate();
		loc.setHeader(header);
		loc.setData(holdingData);
		loc.setOn(true);
		return loc.getBytes();
	}

	private byte[] getLocateOffPayLoad() {
		DSCI_UDP_Header header = new DSCI_UDP_Header(2, 0, 22, 0);
		Locate loc = new Locate();
		loc.setHeader(header);
		loc.setData(holdingData);
		loc.setOn(false);
		return loc.getBytes();
	}
	
	/**
	 * stop all socket connection.
	 */
	public void stopAllServiceForwardingThread() {
		// Without a behind-proxy service or its accept thread there are no forwarding threads to
		// stop.
		if (SocketStart.getBehindProxy() == null) {
			return;
		}

		// get the acceptThread that handle forwarding port
		AcceptThread acceptThread = SocketStart.getBehindProxy().getAcceptThread();
		if (acceptThread == null) {
			return;
		}

		DeviceCtrl devCtrl = null;
		List<ClientAcceptWorkThread> waitStopList = null;
		ClientAcceptWorkThread rwt = null;
		String forwardingKey = null;
		ServiceForwarding serviceForwardItem = null;

		// get the DeviceCtrl memory
		devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(this.mac);
		if (devCtrl == null) {
			return;
		}

		// Under the device lock, each forwarding entry is set to status 0 and its worker, found by
		// the same key in the accept thread map, is flagged to stop; the wait happens after the
		// lock is released.
		synchronized (devCtrl) {
			ConcurrentHashMap<String, ServiceForwarding> serviceMap = devCtrl.getServiceForwardingMap();
			if (serviceMap.size() <= 0) {
				return;
			}
			Iterator<Map.Entry<String, ServiceForwarding>> iter = serviceMap.entrySet().iterator();
			waitStopList = new ArrayList<ClientAcceptWorkThread>();
			while (iter.hasNext()) {
				forwardingKey = iter.next().getKey();
				serviceForwardItem = serviceMap.get(forwardingKey);

				rwt = (ClientAcceptWorkThread) acceptThread.getThreadsMap().get(forwardingKey);
				serviceForwardItem.setStatus(0);

				if (rwt == null) {
					LazyLog.trace(this, "[ProcessThreadUDP] [" + this.mac + "]Empty thread:" + forwardingKey);
				} else {
					rwt.setStop(true);
					waitStopList.add(rwt);
				}
			}
		}

		if (waitStopList.size() <= 0) {
			return;
		}

		// Polls up to 30 times at 100 ms, about 3 s, then returns whether or not all workers have
		// stopped.
		int tryTime = 0;
		while (tryTime++ < 30) {
			if (lookThreadAllStop(waitStopList)) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * stop telnet port
	 */
	public void stopTelnetServerThread() {
		try {
			// Flags the proxy and waits up to 5 polls of 500 ms, about 2.5 s; the connection entry
			// is removed only if the proxy reports dead.
			ExchangePort ep = ProcessThreadUDP.stopTelnetProxyThread(this.mac);
			if (ep == null) {
				return;
			}
			int retryTime = 0;
			while (ep.dead == false && retryTime++ < 5) {
				Thread.sleep(500);
			}
			if (ep.dead == true) {
				TelnetProxyServer.connectionMap.remove(this.mac);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * stop all the socket read/write thread
	 */
	public void stopAllSerialReadWriteThread() {

		// get the DeviceCtrl memory
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(this.mac);
		if (devCtrl == null) {
			return;
		}
		// Each service is set to status 0 and its worker, looked up by port identify and type, is
		// flagged to stop; missing workers are reported on standard output.
		ConcurrentHashMap<String, DeviceService> servMap = devCtrl.getServiceMap();

		if (servMap == null) {
			return;
		}
		if (servMap.size() <= 0) {
			return;
		}

		Iterator<Map.Entry<String, DeviceService>> iter = servMap.entrySet().iterator();
		List<ClientAcceptWorkThread> stopList = new ArrayList<ClientAcceptWorkThread>();
		DeviceService devServ = null;
		ClientAcceptWorkThread rwThread = null;
		while (iter.hasNext()) {
			devServ = iter.next().getValue();
			if (devServ == null) {
				continue;
			}
			devServ.setStatus(0);
			rwThread = ProcessThreadUDP.setStopReadWriteThread(devServ.getPortIdentify(), devServ.getPortType());

			if (rwThread == null) {
				System.out.println("[Debug][msg] empty rwThread=" + devServ.getPortIdentify());
			} else {
				rwThread.setStop(true);
				stopList.add(rwThread);
			}
		}

		// Same bounded wait as for forwarding threads: 30 polls of 100 ms.
		int tryTime = 0;
		while (tryTime++ < 30) {
			if (lookThreadAllStop(stopList)) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * if the stop list are all stopped
	 * 
	 * @param stopList
	 */
	public static boolean lookThreadAllStop(List<ClientAcceptWorkThread> stopList) {
		// Counts null entries and dead threads as stopped and re-flags live ones on every call; an
		// empty list counts as all stopped. Example: [dead, null, live] gives 2 of 3, so false.
		int stopCount = 0;
		ClientAcceptWorkThread rwThreadtmp = null;

		if (stopList.size() == 0) {
			return true;
		}

		for (int i = 0; i < stopList.size(); i++) {
			rwThreadtmp = stopList.get(i);
			if (rwThreadtmp == null) {
				stopCount++;
			} else {
				if (rwThreadtmp.dead) {
					stopCount++;
				} else {
					rwThreadtmp.setStop(true);
				}
			}
		}

		if (stopCount == stopList.size()) {
			return true;
		}
		return false;
	}

	/**
	 * stop the telnet/ssh proxy port
	 * 
	 * @param macAddress
	 * @return
	 */
	public static ExchangePort stopTelnetProxyThread(String macAddress) {
		// Flags the telnet proxy for this MAC to stop and sets the service entry with type 0 and
		// port -1 to status 0 under the DeviceStore service-map lock. Returns the proxy so callers
		// can wait on it, or null when none exists or an exception occurs.
		ExchangePort ep = TelnetProxyServer.connectionMap.get(macAddress);
		try {
			if (ep == null) {
				return null;
			}
			ep.setStop(true);

			// set the telnet port service status to false
			DeviceStore.getInstance().lockDevServMap();
			String portIdentify = DeviceService.generateIdentify(macAddress, 0, -1);
			DeviceService devServMem = DeviceStore.getInstance().getDeviceServiceFromMemory(portIdentify);
			if (devServMem != null) {
				devServMem.setStatus(0);
			}
			DeviceStore.getInstance().unlockDevServMap();
			return ep;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * stop the socket read/write thread
	 * 
	 * @param key
	 * @param type
	 * @return
	 */
	public static ClientAcceptWorkThread setStopReadWriteThread(String key, int type) {
		// Type 1 looks in the command accept map and type 2 in the data accept map; other types,
		// or no data server, return null. The returned worker has already been flagged to stop.
		ClientAcceptWorkThread rwThread = null;
		DataServer ds = SocketStart.getDataServer();
		if (ds == null) {
			return null;
		}
		if (type == 1) {
			rwThread = (ClientAcceptWorkThread) ds.getAcceptCmd().getThreadsMap().get(key);
		}

		if (type == 2) {
			rwThread = (ClientAcceptWorkThread) ds.getAcceptData().getThreadsMap().get(key);
		}

		if (rwThread != null) {
			rwThread.setStop(true);
		}
		return rwThread;
	}

	public static void waittingThreadStop(ClientAcceptWorkThread rwThread, int waitTime) {
		// waitTime counts 100 ms polls, so 30 waits about 3 s; a null thread returns at once.
		int tryTime = 0;
		if (rwThread != null) {
			while (tryTime++ < waitTime) {
				if (rwThread.dead) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
	}

	public int getThreadState() {
		return state;
	}

	/**
	 * Lets other threads set the next request directly; run sends a non-negative value other than
	 * WAIT_Initial on the next writable event.
	 */
	public void setThreadState(int state) {
		this.state = state;
	}

	/**
	 * @return the deviceModel
	 */
	public Device getDeviceModel() {
		// Stays null until getSearch or a later reply handler loads the model.
		return deviceModel;
	}

	/**
	 * @return the uid
	 */
	public byte getUid() {
		return uid;
	}

	/**
	 * @param uid
	 *            the uid to set
	 */
	public void setUid(byte uid) {
		this.uid = uid;
	}

	/**
	 * 
	 * @return errorMsg
	 */
	public ArrayList<String> getErrorMsg() {
		// Returns the live list, not a copy, so callers see later additions and clears.
		return errorMsg;
	}

	/**
	 * @return the cancelEnableTelnet
	 */
	public boolean isCancelEnableTelnet() {
		return cancelEnableTelnet;
	}

	/**
	 * @param cancelEnableTelnet
	 *            the cancelEnableTelnet to set
	 */
	public void setCancelEnableTelnet(boolean cancelEnableTelnet) {
		this.cancelEnableTelnet = cancelEnableTelnet;
	}

	/**
	 * @return the inEnableTelnetProc
	 */
	public boolean isInEnableTelnetProc() {
		return inEnableTelnetProc;
	}

	/**
	 * @param inEnableTelnetProc
	 *            the inEnableTelnetProc to set
	 */
	public void setInEnableTelnetProc(boolean inEnableTelnetProc) {
		this.inEnableTelnetProc = inEnableTelnetProc;
	}

	/**
	 * @return the opmodeInfoArr
	 */
	public int[] getOpmodeInfoArr() {
		return opmodeInfoArr;
	}

	/**
	 * @param opmodeInfoArr
	 *            the opmodeInfoArr to set
	 */
	public void setOpmodeInfoArr(int[] opmodeInfoArr) {
		this.opmodeInfoArr = opmodeInfoArr;
	}

	/**
	 * Returns false and changes nothing when the array is null or index is at or past its length.
	 */
	public boolean setOpmodeValue(int index, int value) {
		if (opmodeInfoArr == null) {
			return false;
		}

		if (index >= opmodeInfoArr.length) {
			return false;
		}
		opmodeInfoArr[index] = value;
		return true;
	}

	/**
	 * Returns 0 for a null array or an index at or past its length, so 0 also stands for no value.
	 */
	public int getOpmodeValue(int index) {
		if (opmodeInfoArr == null) {
			return 0;
		}

		if (index >= opmodeInfoArr.length) {
			return 0;
		}
		return opmodeInfoArr[index];
	}

	/**
	 * @return the dead
	 */
	public boolean isDead() {
		return dead;
	}

	/**
	 * @param dead
	 *            the dead to set
	 */
	public void setDead(boolean dead) {
		this.dead = dead;
	}

}
