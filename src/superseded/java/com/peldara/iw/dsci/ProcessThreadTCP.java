/*
 * Runs one thread per accepted TCP connection from a device, using a non-blocking Selector loop
 * that reads replies and writes the next outbound frame only while a command is pending. Callers
 * request work through the public send and start methods, which set SendCommand to the challenge
 * step and park the real command in nextCmd. processPacket turns the challenge and login replies
 * into that command, and processSendPacket writes it and then drops back to STATE_WAIT. The first
 * packet carries the device MAC, which keys this thread in the shared DeviceStore registry next to
 * the device's UDP thread. Replies with code 112 go to selfDefinedHeader, which updates
 * capability, RSSI history, proxy, import, export and firmware state. run enforces first-packet,
 * keepalive, export and upgrade timeouts, and on exit closes the socket and cleans up the
 * registries.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.header.tcp.GetChallenge;
import com.peldara.iw.dsci.header.tcp.GetChallengeRet;
import com.peldara.iw.dsci.header.tcp.GetMacRet;
import com.peldara.iw.dsci.header.tcp.IWPacketHeader;
import com.peldara.iw.dsci.header.tcp.Login;
import com.peldara.iw.dsci.header.tcp.ReceiveKeepAlive;
import com.peldara.iw.dsci.header.tcp.RetHeader;
import com.peldara.iw.dsci.header.tcp.SendSetImportHeader;
import com.peldara.iw.dsci.header.tcp.UpgradeFwReport;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceCtrl;
import com.peldara.iw.model.UpgradeFwProc;
import com.peldara.iw.service.SMSMessage;
import com.peldara.iw.service.UpgradeFwMonitor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Extends Thread, so the accepting code is expected to construct it with the channel and then call
 * start. Several public fields and flags are written by other threads, such as stop by a newer
 * connection for the same MAC, and are read back on each pass of the run loop.
 */
public class ProcessThreadTCP extends Thread {
	private static final int STATE_NONE = -1;
	/**
	 * Negative SendCommand values keep the selector on OP_READ only. STATE_WAIT is the value
	 * processSendPacket leaves after a one-shot command has been written.
	 */
	private static final int STATE_WAIT = -2;
	
	/**
	 * Initial and idle value of SendCommand. Being negative, it asks for no write interest.
	 */
	public static final int IdleSendCommnad = -99;
	/**
	 * Codes 0 to 25 are both the outbound command ids used as SendCommand and nextCmd. Codes 0 and
	 * 1 also match the reply codes handled in processPacket. The 1xx values are follow-up states:
	 * 105 streams the image after 5, and 108 sends the import payload after 8.
	 */
	public static final int SendGetChallengeID = 0;

	public static final int SendLogin = 1;
	public static final int SendSaveNRestart = 2;

	public static final int SendGetMac = 3;
	public static final int SendStartUpgradeFirmware = 5;
	public static final int SendFirmwareImageFile = 105;
	public static final int SendConfExport = 6;
	public static final int ReadConfExport = 106;
	public static final int ReadExportFile = 7;
	public static final int SendConfImport = 8;
	public static final int SendConfImportStart = 108;
	public static final int SendEnableProxyTelnet = 9;
	public static final int SendRestartSystem = 10;
	public static final int SendTCPServerProxy = 11;
	public static final int SendTCPServerProxyDisable = 111;
	public static final int SendRealCOMProxy = 12;
	public static final int SendRFC2217Proxy = 13;
	public static final int SendAliveCheck = 14;
	public static final int SendLoginTest = 15;
	public static final int SendGetCap = 16;
	public static final int SendResetConnection = 17;
	public static final int SendCap = 18;
	/**
	 * Also used as the IW sub-code in sendAliveCheckV2, and as a case label in selfDefinedHeader
	 * for the matching reply.
	 */
	public static final int dsc_IW_GetRssiValue = 19;
	public static final int dsc_IW_GetCurrentMode = 20;
	public static final int dsc_IW_RedirectOcmIp = 21;
	public static final int dsc_IW_SetOcmIp = 22;
	public static final int dsc_IW_GetGpsCoordinates = 23;
	public static final int dsc_IW_SendRemoteProtocol = 24;
	public static final int dsc_IW_SendPhoneNumber = 25;
	

	public static final boolean RD_TCP_DEBUG_TRACE = true;
	/**
	 * Counts first packets, but only while TCP debug output is enabled. It is incremented under
	 * lock_rd_device_size so that concurrent connection threads do not lose updates.
	 */
	public static int RD_DEVICE_SIZE = 0;
	public static Object lock_rd_device_size = new Object();
	

	/**
	 * Used only to print readable command names in processSendPacket. Codes without an entry, such
	 * as 10, 25, 105, 108 and 111, are still sent, just without that log line.
	 */
	public static final HashMap<Integer, String> StateCodeMap = new HashMap<Integer, String>();
	static {
		StateCodeMap.put(SendGetChallengeID, "SendGetChallengeID");
		StateCodeMap.put(SendLogin, "SendLogin");
		StateCodeMap.put(SendSaveNRestart, "SendSaveNRestart");
		StateCodeMap.put(SendGetMac, "SendGetMac");
		StateCodeMap.put(SendStartUpgradeFirmware, "SendUpgradeFirmware");
		StateCodeMap.put(SendConfExport, "SendConfExport");
		StateCodeMap.put(ReadExportFile, "ReadExportFile");
		StateCodeMap.put(SendConfImport, "SendConfImport");
		StateCodeMap.put(SendEnableProxyTelnet, "SendEnableProxyTelnet");

		StateCodeMap.put(SendTCPServerProxy, "SendTCPServerProxy");
		StateCodeMap.put(SendRealCOMProxy, "SendRealCOMProxy");
		StateCodeMap.put(SendRFC2217Proxy, "SendRFC2217Proxy");
		StateCodeMap.put(SendAliveCheck, "SendAliveCheck");
		StateCodeMap.put(SendLoginTest, "SendLoginTest");
		StateCodeMap.put(SendGetCap, "SendGetCap");

		StateCodeMap.put(SendResetConnection, "SendResetConnection");
		StateCodeMap.put(dsc_IW_GetRssiValue, "dsc_IW_GetRssiValue");
		StateCodeMap.put(dsc_IW_GetCurrentMode, "dsc_IW_GetCurrentMode");
		StateCodeMap.put(dsc_IW_RedirectOcmIp, "dsc_IW_RedirectOcmIp");
		StateCodeMap.put(dsc_IW_SetOcmIp, "dsc_IW_SetOcmIp");
		StateCodeMap.put(dsc_IW_GetGpsCoordinates, "dsc_IW_GetGpsCoordinates");
		StateCodeMap.put(dsc_IW_SendRemoteProtocol, "dsc_IW_SendRemoteProtocol");
	}

	/**
	 * Result codes stored in importResult, configStatus and the firmware reporter. PARAMETER is
	 * what run records on every upgrade or keepalive timeout.
	 */
	private static final int SUCCESS = 1;
	private static final int FORMAT_ERROR = -1;
	private static final int LENGTH_ERROR = -2;
	private static final int TIMEOUT = -3;
	private static final int FILE_ERROR = -4;
	private static final int PARAMETER = -5;
	/**
	 * Holds the status field from the last 4-byte firmware reply parsed by getUpgradeFirmware.
	 */
	private int upgradeFWStatus = -1;
	/**
	 * The pending outbound command. run enables OP_WRITE whenever it is 0 or above, and
	 * processSendPacket switches on it.
	 */
	private int SendCommand = IdleSendCommnad;
	/**
	 * The command to run once the challenge or login handshake completes, or -1 for none. It is
	 * cleared in processSendPacket after it has been sent.
	 */
	private int nextCmd = -1;
	/**
	 * Remembers the last requested operation, so that a short non-keepalive frame in
	 * selfDefinedHeader can be read as an import result when it equals SendConfImport.
	 */
	private int preState = 0;
	/**
	 * Stays "empty" until the first packet supplies the real MAC.
	 */
	private String mac = "empty";
	/**
	 * Digest computed by getChallengeID from the challenge reply, and sent by sendLogin.
	 */
	private byte[] loginMD5 = null;
	private SocketChannel sc = null;
	public boolean loginSuccess = false;
	public boolean sendChallenge = false;
	public boolean sendLogin = false;
	public boolean sendfw = false;
	
	/**
	 * Expected export size read from the export header. The export counts as complete once
	 * totalReadExportLen reaches it.
	 */
	private int configFileLen = -1;
	/**
	 * Export state for callers: 0 means finished, 2 means still receiving, -1 means a bad header
	 * or file error, and TIMEOUT means run gave up after exportTimeOutSec.
	 */
	private int configStatus = 0;

	int totalReadExportLen = 0;
	int readExportTry = 0;
	String exportConfigFilePath = "";
	FileOutputStream exportFileOutputStream = null;
	byte[] exportFile = null;
	int exportFileIndex = 0;
	int test = 0;
	private boolean startRecvConfFlag = false;
	private boolean readyToDownloadConf = false;
	private boolean startSendConfFlag = false;
	byte[] importConfData = null;
	private int importResult = 0;

	private boolean importFileFlag = false;
	private boolean exportFileFlag = false;
	private boolean sendFwFlag = false;

	private int deviceCability = 0;
	private String fileLocation = null;
	private int fileLangth = 0;
	private int fwFileReadIndex = 0;
	private int fwFileSendIndex = 0;
	private int fileUploadLenLimit = 10000;
	private String upgradefilefullPath = "";
	private boolean SendGetCapFlag = false;
	private boolean ReceiveCapFlag = false;
	private boolean SendGetMacFlag = false;
	private UpgradeFwReport upFwReporter = null;
	private boolean upgradeFwAbleFlag = false;
	private boolean pppRxRxFlag = false;
	private boolean loginWithUserNameFlag =false;
	private int upgradeFWOnCellStatus = -1;
	private ByteBuffer upgradeBuffer = null;
	private boolean upgradingFirmwareFlag = false;
	private long upGradeFWCheckPoint = 0;
	private long upGradeFWStartTime = 0;

	/**
	 * Seconds an upgrade may run in total before run aborts it. It is compared with the time since
	 * upGradeFWStartTime.
	 */
	private int upgradeTotalTimeOut = 1500;
	/**
	 * Returned by getCheckPointTimeOut. It serves both as the upgrade stall limit in seconds and,
	 * plus 5, as the SO_LINGER value when run starts during an upgrade.
	 */
	private int tcpLingerTimeout = 30;
	private int sendIwKeeplifeIntrval = 30;
	private int iwKeeplifeRunTripTime = 10;
	
	/**
	 * Keepalive timeout in seconds. With the defaults, a keepalive goes out every 30 s and the
	 * connection is dropped after 30 + 10 = 40 s without a reply. setKeepAlive recomputes this
	 * value.
	 */
	private int iwKeeplifeTimeOut = sendIwKeeplifeIntrval+iwKeeplifeRunTripTime;

	
	/**
	 * aliveCheck is when the last keepalive was queued, or when it was last pushed forward during
	 * a transfer. The two receive times are the most recent two packet arrivals, and their gap is
	 * checked against the timeout.
	 */
	private long aliveCheck = System.currentTimeMillis();
	private long preReceiveAliveTime = System.currentTimeMillis();
	private long receiveAliveTime = System.currentTimeMillis();

	private long startUpgradeTime = System.currentTimeMillis();

	private long exportConfigStartTimeStamp = System.currentTimeMillis();
	/**
	 * Seconds allowed between export progress events before run resets the export flags.
	 */
	private long exportTimeOutSec = 30;
	
	private boolean isFinishConnection =false;
	
	
	private boolean telnetEnable = false;
	private boolean dataProxyEnable = false;
	private boolean cmdProxyEnable = false;

	
	public boolean isDataProxyEnable() {
		return dataProxyEnable;
	}

	public void setDataProxyEnable(boolean dataProxyEnable) {
		this.dataProxyEnable = dataProxyEnable;
	}

	public boolean isCmdProxyEnable() {
		return cmdProxyEnable;
	}

	public void setCmdProxyEnable(boolean cmdProxyEnable) {
		this.cmdProxyEnable = cmdProxyEnable;
	}

	public boolean isTelnetEnable() {
		return telnetEnable;
	}

	public int getUpgradeFWOnCellStatus() {
		return upgradeFWOnCellStatus;
	}

	public void setUpgradeFWOnCellStatus(int upgradeFWOnCellStatus) {
		this.upgradeFWOnCellStatus = upgradeFWOnCellStatus;
	}

	public int getImportResult() {
		return importResult;
	}

	public void setImportResult(int stat) {
		this.importResult = stat;
	}



	/**
	 * Only stores the channel. Blocking mode, keepalive and linger are configured at the start of
	 * run, and the MAC is unknown until the first packet arrives.
	 */
	public ProcessThreadTCP(SocketChannel sc) {
		this.sc = sc;
	}

	/**
	 * Like every request method here, it starts with a challenge. The requested command waits in
	 * nextCmd until the challenge or login reply promotes it. The return value is always 0.
	 */
	public int sendEnableProxyTelnet() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendEnableProxyTelnet;
		return 0;
	}

	public int sendRestartSystem() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendRestartSystem;
		return 0;
	}

	/**
	 * Clears the previous export result and starts the export timeout clock before queuing the
	 * request. The flags are cleared first, so a caller polling isReadyToDownloadConf cannot see a
	 * stale true.
	 */
	public int sendConfExport() {
		setReadyToDownloadConf(false);
		setStartRecvConfFlag(false);
		setInExportProcess(true);
		exportConfigStartTimeStamp = System.currentTimeMillis();
		SendCommand = SendGetChallengeID;
		nextCmd = SendConfExport;
		return 0;
	}

	/**
	 * Main loop. Each pass computes elapsed times, applies the timeouts, sets write interest from
	 * SendCommand, waits up to 200 ms in select, and dispatches readable or writable keys. After
	 * the loop ends, it marks any running upgrade as disconnected, unregisters this thread, stops
	 * the device's UDP thread, and appends a zero sample to the device history.
	 */
	@Override
	public void run() {

		LazyLog.trace(this, "ProcessThread TCP is accept, Thread is initial");

		// Timers are reset here so that the elapsed counts start when the thread starts, not when
		// the object was constructed.
		aliveCheck = System.currentTimeMillis();
		preReceiveAliveTime = System.currentTimeMillis();
		receiveAliveTime = System.currentTimeMillis();
		this.setUpGradeFWCheckPoint(aliveCheck);
		this.setUpGradeFWStartTime(this.getUpGradeFWCheckPoint());
		Selector selector = null;
		SelectionKey mainKey = null;
		if (sc == null) {
			LazyLog.warning(this,"[UDP] null socket");
			return;
		}
		try {
			sc.configureBlocking(false);
			sc.socket().setKeepAlive(true);

			// During an upgrade, the linger time is the checkpoint timeout plus 5, which is 35 s
			// with the defaults. Otherwise it is 20 s. closeSocketProc turns linger off again
			// before closing.
			if (isInUpgradeProcess()) {
				sc.socket().setSoLinger(true, getCheckPointTimeOut() + 5);
			} else {
				sc.socket().setSoLinger(true, 20);
			}
			selector = Selector.open();

			// Registers for reads only. Write interest is added or removed at the top of every
			// pass.
			mainKey = sc.register(selector, SelectionKey.OP_READ);
			receiveAliveTime = System.currentTimeMillis();
			preReceiveAliveTime = receiveAliveTime;
			while (stop == false) {
				long currentTime =  System.currentTimeMillis();
				// All three values are whole seconds. For example, receives at 100 s and 145 s
				// give aliveCheckTime = 45, which is at least the default 40, so the keepalive
				// timeout below fires.
				int sec = (int) ((currentTime - aliveCheck) / 1000);
				int aliveCheckTime = (int) ((receiveAliveTime - preReceiveAliveTime) / 1000);
				int lastReceiveTime = (int) ((currentTime - receiveAliveTime) / 1000);

				// Outside an upgrade, the start time is moved forward on every pass, so
				// upgradeTotalTime stays near 0. It only grows once an upgrade is under way.
				if(isInUpgradeProcess()==false){
					setUpGradeFWStartTime(System.currentTimeMillis());
				}
				int upgradeTotalTime = (int) ((currentTime - this.getUpGradeFWStartTime()) / 1000);
				
				
				int upFwCheckAliveTime = (int) ((currentTime - this.getUpGradeFWCheckPoint()) / 1000);

				// A connection that sends no first packet within 20 s of starting is closed.
				if ((waitfirstPacketArrive) && (sec >= 20)) {

					closeSocketProc(selector, mainKey);
					break;
				}

				// Fires only after a keepalive has been queued, and only while no import, export
				// or upgrade is running. The connection is dropped when either the gap between the
				// last two receives or the time since the last receive reaches iwKeeplifeTimeOut.
				if (sendAliveFlag == true && (aliveCheckTime >= iwKeeplifeTimeOut || lastReceiveTime>= iwKeeplifeTimeOut)&&isAble2SendKeepAlive()) {
					LazyLog.warning(this, "Keep Alive time out. auth == " + SendCommand
							+ ", aliveCheckTime Interval = " + aliveCheckTime + ", lastReceiveTime ="+ lastReceiveTime +",mac=" + mac);
					if(upFwReporter!=null){
						upFwReporter.setUpgradeStatus(PARAMETER);
					}
					sendAliveFlag = false;
					closeSocketProc(selector, mainKey);
					
					stop = true;
					break;
				}

				// Queues a keepalive every sendIwKeeplifeIntrval seconds. sendKeepAlive resets
				// aliveCheck, so sec starts again from 0.
				if ((sec >= sendIwKeeplifeIntrval) && isAble2SendKeepAlive()) {
					sendKeepAlive();
				}

				// Total upgrade limit, 1500 s by default. It records PARAMETER in the reporter and
				// ends the upgrade through finishUpgradeFirmware.
				if(upgradeTotalTime>=getUpgradeTotalTimeOut()&&isInUpgradeProcess()){
					LazyLog.warning(this, "[upFw]["+mac+"][TCP]total timeout["+upgradeTotalTime+"]");
					upFwReporter.setUpgradeStatus(PARAMETER);
					this.finishUpgradeFirmware();
					closeSocketProc(selector, mainKey);
					stop = true;
					
					break;
				}

				// During a transfer, aliveCheck is kept current, so the first keepalive after the
				// transfer is a full interval away rather than due at once.
				if (sec >= 1) {
					if ((!isAble2SendKeepAlive()) ) {
						aliveCheck = System.currentTimeMillis();
					}
				}

				// Stall limit. The checkpoint is refreshed by challenge, login and firmware
				// replies and by each image segment written, so this fires only when none of these
				// occurs for getCheckPointTimeOut seconds.
				if (upFwCheckAliveTime >= getCheckPointTimeOut()&&isInUpgradeProcess()) {
					upFwReporter.setUpgradeStatus(PARAMETER);
					LazyLog.debug(this, "[upFw]["+mac+"][TCP]timeout["+upFwCheckAliveTime+"]");
					finishUpgradeFirmware();
					stop = true;
					closeSocketProc(selector, mainKey);

					break;
				}

				// An export with no progress for exportTimeOutSec seconds is abandoned with
				// configStatus TIMEOUT. The connection itself stays open.
				if (isInExportProcess()) {
					long timeout = (System.currentTimeMillis() - exportConfigStartTimeStamp)/1000;
					if (timeout >= exportTimeOutSec) {
						resetExportConfigFlag();
						setConfigStatus(TIMEOUT);
					}
				}

				// closeSocketProc sets sc to null, so the first pass after any close ends the loop
				// here.
				if (sc == null || !sc.isOpen()) {
					if (sc == null) {
						LazyLog.warning(this,"End tcp thread,socket null;");
					} else {
						LazyLog.warning(this,"End tcp thread,socket is not open;");
					}
					
					if (isInUpgradeProcess()) {
						upFwReporter.setUpgradeStatus(-99);
						this.finishUpgradeFirmware();
					}
					stop = true;
					break;
				}

				// Write interest is requested only while a command is pending. A connected socket
				// is almost always writable, so leaving OP_WRITE on would make select return at
				// once on every pass.
				if (SendCommand >= 0) {
					mainKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				} else {
					mainKey.interestOps(SelectionKey.OP_READ);
				}

				// The 200 ms limit bounds each pass, so the timeouts above are checked about five
				// times a second even when the device is silent.
				selector.select(200);
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> it = selectedKeys.iterator();

				while (it.hasNext()) {

					SelectionKey key = it.next();
					// This local shadows the field, but only mainKey is registered on this
					// selector, so it is the same channel.
					SocketChannel sc = (SocketChannel) key.channel();
					sc.socket().setSoTimeout(10000);
					boolean ret = true;

					if (key.isValid() == false) {
						continue;
					}

					// A read takes precedence over a write in the same pass. The write is then
					// handled on a later pass while SendCommand is still 0 or above.
					if (key.isReadable()) {
						ret = processPacket(sc);
					} else if (key.isWritable()) {
						ret = processSendPacket(sc);
					}

					// Stops handling keys for this pass. The closed channel is then detected by
					// the sc check on the next pass.
					if (ret == false) {
						LazyLog.debug(this,"processPacket or processSendPacket(sc)-TCP read error... mac: " + mac);
						closeSocketProc(selector, mainKey);
						
						
						break;
					}
				}

				// Selected keys must be removed by hand, or select would report the same keys
				// again.
				selectedKeys.clear();
			}
		} catch (IOException e) {
			LazyLog.warning(this,"IOException" + e.getMessage());
			e.printStackTrace();
		}
		// A running upgrade entry with a positive status is marked -98, so the upgrade monitor
		// sees the disconnect.
		if (mac != null) {
			HashMap<String, UpgradeFwProc> runUpgradeQueue= DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
			UpgradeFwProc delTarget = runUpgradeQueue.get(mac);
			if(delTarget!=null){
				if(delTarget.getStatus()>0){
					LazyLog.trace(this,"[upFw]["+mac+"][TCP]disconn stat["+(-98)+"]");
					delTarget.setStatus(-98);
				}
			}

			
			if (DeviceStore.getInstance().getTCPThread(mac) != null) {
				DeviceStore.getInstance().removeTCPThread(mac);
			}
			
			closeExportFileStream();
		} 
		
		
		try {

			// Stops the companion UDP thread for the same MAC and waits for it to finish, polling
			// every 100 ms for at most 10 s.
			ProcessThreadUDP ptUDP = DeviceStore.getInstance().getUDPThread(mac);

			if (ptUDP != null) {
				long currentTime = System.currentTimeMillis();
				ptUDP.stop = true;
				while (ptUDP.isDead() == false) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (System.currentTimeMillis() - currentTime > 1000 * 10) {
						LazyLog.warning(this, "kill udp thread time out"+ mac);
						break;
					}
					if (ptUDP == null) {
						break;
					}
					if (ptUDP.isDead()) {
						break;
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// dead is set in finally, so a newer connection for the same MAC that is waiting in
			// addSelfToTCPThreads can continue.
			dead = true;
			closeSocketProc(selector, mainKey);
			LazyLog.debug(this,"quit..tcp...thread.." + mac);
		}
		Device deviceModel = null;
		// If the MAC was never learned, the lookup uses "empty" and the method returns here
		// without touching any device.
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
		if (devCtrl  == null) {
			return;
		}
		synchronized (devCtrl) {

			deviceModel = devCtrl.getDeviceData();
			if (deviceModel  == null) {
				return;
			}

			// A zero sample is appended under the device lock, the same lock the RSSI handlers
			// use, so that the history shows the disconnect point.
			deviceModel.timestampArray.add(new Timestamp(System.currentTimeMillis()));
			deviceModel.rssiArray.add(Integer.valueOf(0));
			deviceModel.cellularModeArray.add(Integer.valueOf(0));
			deviceModel.txArray.add(0);
			deviceModel.rxArray.add(0);
		}

	}

	/**
	 * Cancels the key, closes the selector, and closes the channel with linger disabled so that
	 * close does not block. Each step checks for null or an open state, so the repeated calls made
	 * from the loop and from finally do nothing more after the first.
	 */
	private void closeSocketProc(Selector selector, SelectionKey mainKey) {
		if (mainKey != null) {
			mainKey.cancel();
		}

		if (selector != null) {
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (sc != null && sc.isOpen()) {
			try {
				boolean linger = false;
				int lingerTime = 0;
				sc.socket().setSoLinger(linger, lingerTime);
				sc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Clearing the field is what tells the run loop to stop on its next pass.
		sc = null;

		mainKey = null;
		selector = null;
	}

	/**
	 * Shifts the newest receive time into preReceiveAliveTime. run measures the gap between these
	 * two values.
	 */
	private void updateAliveTime(){
		this.preReceiveAliveTime = this.receiveAliveTime;
		this.receiveAliveTime = System.currentTimeMillis();
	}
	
	
	/**
	 * The caller has already added this chunk to totalReadExportLen. If that overshoots
	 * configFileLen, the buffer limit is cut back by the excess. For example, with configFileLen
	 * 5000, a total of 5120 and a 2048-byte chunk, the limit becomes 1928, and 5000 bytes in all
	 * reach the file.
	 */
	private boolean applyExportData2File(FileOutputStream fos, ByteBuffer bb) {
		if (fos == null) {
			LazyLog.warning(this,"[TCP][" + mac + "][EXPORT] fos null");
			return false;
		}
		if (bb == null) {
			LazyLog.warning(this,"[TCP][" + mac + "][EXPORT] bb null");
			return false;
		}
		FileChannel fc = fos.getChannel();
		if (fc == null) {
			LazyLog.warning(this,"[TCP][" + mac + "][EXPORT] fc null");
			return false;
		}
		

		if (totalReadExportLen > configFileLen) {
			LazyLog.warning(this,"[TCP][" + mac + "][EXPORT] recv too more["+ totalReadExportLen + "]");
			bb.limit(bb.limit() - (totalReadExportLen - configFileLen));
			totalReadExportLen = configFileLen;
		} else {
				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
					LazyLog.debug(this,"[TCP][" + mac + "][EXPORT] recv["+ totalReadExportLen + "]");	
				}
		}

		try {
			int writeLen = fc.write(bb);
			if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
				LazyLog.debug(this,"[TCP][" + mac + "][EXPORT] write len["+writeLen+"]");	
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			LazyLog.warning(this,"[TCP][" + mac + "] write export file failed: "+ e1.toString());
			return false;
		}

		// Export data counts as a sign of life, so the keepalive timeout is not triggered by a
		// long transfer.
		updateAliveTime();
		
		return true;
	}

	/**
	 * Builds the default path once, from the temp directory and the MAC without colons, so
	 * aa:bb:cc:dd:ee:ff becomes aabbccddeeff.txt. Any earlier file is deleted so that the new
	 * export starts empty. An already open stream is reused rather than replaced.
	 */
	private boolean createExportFileStream() {
		totalReadExportLen = 0;

		if (exportConfigFilePath.length() <= 0) {
			exportConfigFilePath = OcmConfig.TEMP_FILE_PATH + mac.replaceAll(":", "") + ".txt";
		}

		File fileConf = new File(exportConfigFilePath);
		if (fileConf.exists()) {
			boolean ret = fileConf.delete();
			if (ret == false) {
				LazyLog.warning(this,"[TCP][" + mac + "][EXPORT]del file failed");	
				return false;
			}
			fileConf = new File(exportConfigFilePath);
		}

		if (exportFileOutputStream == null) {
			try {
				exportFileOutputStream = new FileOutputStream(fileConf);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				LazyLog.warning(this,"[TCP][" + mac + "][EXPORT]open outStream ex: "+ e.toString());	
				return false;
			}
		}

		return true;
	}

	public FileOutputStream getExportFileStream() {
		return exportFileOutputStream;
	}

	/**
	 * The finally block nulls the stream even if closing fails, so the next export opens a fresh
	 * one.
	 */
	public boolean closeExportFileStream() {
		if (this.exportFileOutputStream == null) {
			return true;
		} else {

			try {
				exportFileOutputStream.getChannel().close();
				exportFileOutputStream.close();
			} catch (IOException e1) {
				LazyLog.warning(this,"[TCP][" + mac + "][EXPORT]outStream ex: "+ e1.toString());
				e1.printStackTrace();
				return false;
			} finally {
				exportFileOutputStream = null;
			}
		}
		return true;
	}

	/**
	 * Used while startRecvConfFlag is set. The bytes are raw file content with no header and are
	 * appended in chunks of up to 2048 bytes. The completion check also runs when nothing was
	 * read, so a header that already delivered the full length ends the export here.
	 */
	private boolean receiveConfigFromOnCell(SocketChannel sc) {
		try {
			int len = 0;
			ByteBuffer bb = ByteBuffer.allocate(2048);

			if ((len = sc.read(bb)) > 0) {
				totalReadExportLen += len;
				bb.flip();
				boolean ret = applyExportData2File(exportFileOutputStream, bb);
				if (ret == false) {
					resetExportConfigFlag();
					return ret;
				}
			}

			// Completion sets readyToDownloadConf and configStatus 0, and closes the file, so
			// callers can read the finished file.
			if (totalReadExportLen >= configFileLen) {
				readyToDownloadConf = true;
				resetExportConfigFlag();
				this.setConfigStatus(0);
				closeExportFileStream();
				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
					LazyLog.warning(this,"[TCP][" + mac + "][EXPORT] success");	
				}


			}

			return true;
		} catch (Exception e) {
			LazyLog.warning(this,"[TCP][" + mac + "][EXPORT] Access file failed" + e.toString());	
			resetExportConfigFlag();
			closeExportFileStream();
			return false;
		}

	}

	/**
	 * Leaves the file stream and readyToDownloadConf alone. Callers close the stream themselves
	 * where needed.
	 */
	private void resetExportConfigFlag() {
		setStartRecvConfFlag(false);
		setInExportProcess(false);
		totalReadExportLen = 0;

	}

	/**
	 * Reads at most 1024 bytes per call and treats them as one reply. The first packet on the
	 * connection is the device MAC. Later packets start with a RetHeader, whose code selects the
	 * handler. The method returns false only on read errors or a closed channel, which makes run
	 * close the connection.
	 */
	private boolean processPacket(SocketChannel sc) {
		if (sc != null && sc.isOpen()) {
			try {
				int len = 0;
				ByteBuffer bb = ByteBuffer.allocate(1024);
				try {
					// In raw export mode, the bytes are file content, so header parsing is
					// bypassed.
					if (isStartRecvConfFlag()) {
						return receiveConfigFromOnCell(sc);
					}
					len = sc.read(bb);
					if(len == -1 && len < 4 ) {
						LazyLog.warning(this, "udp len = -1: " + mac);
						return false;
					}
				} catch (Exception e) {
					LazyLog.warning(this,"tcp len = sc.read(bb) exception e=" + e.getLocalizedMessage());
					return false;
				}

				if (waitfirstPacketArrive) {
					LazyLog.debug(this, "First Packet arrived. ID: " + this.getId());
					// A first packet shorter than 6 bytes cannot hold a MAC and ends the
					// connection.
					if(len >= 6) {
						// the first packet starts with the device MAC
						byte[] macByte = new byte[6];
						System.arraycopy(bb.array(), 0, macByte, 0, 6);
						mac = PacketUtil.getMac(macByte); 
						addSelfToTCPThreads(); 
					} else {
						return false;
					}


					waitfirstPacketArrive = false;
					// addSelfToTCPThreads may already have queued a reset when no UDP thread
					// exists. In that case the capability request is skipped.
					if(resetConnection==false){
						LazyLog.debug(this, "Reset connection. ID: " + this.getId()); 
						sendGetCap();
					}
					if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
						synchronized (lock_rd_device_size) {
							RD_DEVICE_SIZE++;
							LazyLog.warning(this, "[TCP][" + mac + "], dev_num[" + RD_DEVICE_SIZE + "], ctrl_num["
									+ DeviceStore.getInstance().getDeviceCtrlListSize() + "], th_udp_num"
									+ DeviceStore.getInstance().getThreadMap().size() + "], th_tcp_num"
									+ DeviceStore.getInstance().getThreadMapTcp().size());
						}
					}
					
					return true;
				} else {
					byte[] data = new byte[len];
					System.arraycopy(bb.array(), 0, data, 0, len);

					ByteArrayInputStream bis = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bis);
					RetHeader rh = new RetHeader();
					if (rh.readBytes(dis)) {
						int functionCode = rh.getCode();
							// Code 112 is the one this class writes into every outgoing IW frame.
							// Replies with it carry an IW sub-header and are routed to
							// selfDefinedHeader.
							if(functionCode != 112) {
								LazyLog.debug(this, "Recv D-TCP code: 0x" + Integer.toHexString(functionCode));
							}
							else {
								// A 112 frame shorter than 8 bytes is a keepalive reply without an
								// IW sub-header. It is logged only in debug mode.
								if(rh.getDataLength() < 8 ) {
									if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
										LazyLog.trace(this, "keep alive code: 0x" + Integer.toHexString(functionCode) + "[" + mac + "]");
									}
								}
								
							}
							// Every parsed reply refreshes the receive times, whatever its code.
							this.updateAliveTime();
							
						Device deviceNode = DeviceStore.getInstance().getDeviceNodeFromMemory(mac);
						deviceNode.setLastConnected(new Timestamp(this.receiveAliveTime));
						
						switch (functionCode) {

						// Challenge reply. A device that needs no login goes straight to nextCmd.
						// Otherwise getChallengeID builds the digest and SendLogin is queued. If
						// the reply cannot be used, the check is marked finished and unsuccessful.
						case 0:
							this.setUpGradeFWCheckPoint(System.currentTimeMillis());
							if(deviceNode.isNeedLogin()==false){
								LazyLog.debug(this,"[rec challenge_id-> un-need login]"+this.isLoginSuccess());	
								this.setLoginSuccess(true);
								
								this.setFinishCheckLogin(true);
								if(nextCmd!=-1){
									SendCommand=nextCmd ;
								}
							}else{
								if(getChallengeID(data)){
									LazyLog.debug(this, "[rec challenge_id-> go to login]");	
									SendCommand=SendLogin;
								}else{
									LazyLog.debug(this,"[rec challenge_id-> fail, login :]"+this.isLoginSuccess());	
									this.setLoginSuccess(false);
									this.setFinishCheckLogin(true);
								}
							}
							this.setFinishConnection(true);
							return true;
						// Login reply. loginSuccess is only ever raised here, never cleared.
						// nextCmd is promoted whatever the result.
						case 1:
							this.setUpGradeFWCheckPoint(System.currentTimeMillis());
							if(getLogin(data)){
								this.setLoginSuccess(true);							
							}	
							LazyLog.debug(this,"[login :]"+this.isLoginSuccess());	
							
							this.setFinishCheckLogin(true);
							if(nextCmd!=-1){
								SendCommand=nextCmd ;
							}
							return true;
							
						// Only a 4-byte reply is parsed, in getUpgradeFirmware. Any reply
						// refreshes the upgrade checkpoint.
						case 5:
							LazyLog.debug(this, "[dsc_UpgradeFirmware]");
							this.setUpGradeFWCheckPoint(System.currentTimeMillis());
							this.getUpgradeFirmware(data);						
							return true;

						case 112:
							
							selfDefinedHeader(data); 	
							return true;

						default:
							return true;
						}
					} else {
						LazyLog.warning(this,"[TCP][" + mac + "]read packet failed");	
						return true;
					}

				}

			} catch (Exception e) {

				e.printStackTrace();
				LazyLog.warning(this,"processPacket error");
				return false;
			}
		} else {
			LazyLog.warning(this,"udp socket is closed or empty");
			return false;
		}
	}


	/**
	 * Loads the device model on first use, builds the frame for SendCommand, writes it once, and
	 * then picks the next state. Returning false makes run close the connection. That happens when
	 * the device is unknown or the firmware file cannot be opened or loaded.
	 */
	private boolean processSendPacket(SocketChannel sc) {
		
		if( getOnCellDevice() == null ) {
			DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
			if (devCtrl == null) {
				return false;
			}
			synchronized (devCtrl) {
				setOnCellDevice( devCtrl.getDeviceData() );
			}			
		}
		
		
		
		byte[] data = null;
		IWPacketHeader header = new IWPacketHeader();

		if ((SendCommand >= 0) && ( StateCodeMap.get(SendCommand) != null ) && (SendCommand != SendAliveCheck )) {
			LazyLog.debug(this,"Send DSCI TCP : " + StateCodeMap.get(SendCommand));
		}
		try {
			// A 1 ms pause on every writable pass. If interrupted, the exception is printed and
			// the send goes ahead.
			Thread.sleep(1);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		switch (SendCommand) {

		
		case SendGetChallengeID:
			GetChallenge get = null;
			// The user name form of the challenge is used only when the capability reply reported
			// login-with-user-name support.
			if(this.loginWithUserNameFlag==true){
				get = new GetChallenge(loginName);
			}else{
				get = new GetChallenge();
			}	
			data = get.getBytes();
			// Cleared so that callers polling isFinishCheckLogin wait for this challenge's reply.
			this.setFinishCheckLogin(false);
			break;

		case SendLogin:
			data = sendLogin();
			break;

		// IW frames use outer code 112 and then an inner sub-code: 0 MAC, 1 export, 3 telnet, 4
		// restart, 6 TCP proxy, 7 RealCOM, 8 RFC2217, 9 capability, 11 reset. selfDefinedHeader
		// switches on the same sub-codes for the replies.
		case SendGetMac:
			SendGetMacFlag = true;
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(0, 1, 0);
			data = header.get();
			break;

		case SendSaveNRestart:
			data = saveAndRestart();
			break;

		// Resets both indexes, loads the whole image into firmwareFileBuffer, and sends the start
		// header carrying the image length. Setting the send flag makes the state after this write
		// SendFirmwareImageFile. If the file does not exist, nothing is written and the state
		// falls back to STATE_WAIT.
		case SendStartUpgradeFirmware:
			this.setFwFileReadIndex(0);
			this.setFwFileSendIndex(0);
			File fileUpTmp = new File(this.getFileLocation());
			if (!fileUpTmp.exists()) {
				LazyLog.warning(this,"[upFw]["+mac+"][File] rom file is empty: " + this.getFileLocation());
				break;
			}	
			try {
				// If the file cannot be opened, the thread is stopped, the run queue entry is
				// marked -98 under the monitor lock, and false is returned so that the connection
				// closes.
				inputdata = new FileInputStream(fileUpTmp);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				LazyLog.warning(this,"[upFw]["+mac+"][send]file not found" + this.getFileLocation());	
				this.stop = true;
				synchronized (UpgradeFwMonitor.lockUpgradeRunQ) {
					HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
					UpgradeFwProc upFwProc = upgradeFwDeviceRunQueue.get(getMac());
					if(upFwProc==null){
						LazyLog.debug(this,"[upFw]["+mac+"][send]not in runQ");	
					}else{
						upFwProc.setStatus(-98);
					}			
				}
				return false;
			}
			LazyLog.trace(this,"[upFw]["+mac+"]"+"[send] init --- file path = " + this.getFileLocation()+ " next index ="+ this.getFwFileReadIndex()+" ---");
			this.setUpGradeFWCheckPoint(System.currentTimeMillis());
			this.setUpGradeFWStartTime(this.getUpGradeFWCheckPoint());
			// If the image cannot be loaded, -97 is recorded and the upgrade is ended before the
			// connection is closed.
			boolean retPrepare = this.prepareFirmwareFileBuffer();
			if(retPrepare==false){
				upFwReporter.setUpgradeStatus(-97);
				this.finishUpgradeFirmware();
				return false;
			}
			data = prepareStartUpgradeFwCmd();
			
			this.setSendFwFlag(true);
			break;

		case SendConfExport:
			
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 0x04);
			header.getIwHeader().set(1, 1, 0);
			data = header.get();
			break;

		// sendSetImportFile also sets startSendConfFlag, so the next writable pass sends the raw
		// import data as SendConfImportStart.
		case SendConfImport:
			LazyLog.trace(this,"[TCP][" + mac + "][IMPORT] SendConfImport");
			data = sendSetImportFile();
			break;
		case SendConfImportStart:
			// The flag is cleared first, so that after the payload the state goes to STATE_WAIT.
			startSendConfFlag = false;
			data = importConfData;
			break;
		case SendEnableProxyTelnet:
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(3, 1, 0);
			data = header.get();
			break;

		case SendRestartSystem:
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(4, 1, 0);
			data = header.get();
			break;

		// Uses the same sub-code as SendTCPServerProxy, with 0 instead of 1 in the second field.
		case SendTCPServerProxyDisable:
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(6, 0, 0);
			data = header.get();
			break;

		case SendTCPServerProxy:
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(6, 1, 0);
			data = header.get();
			break;

		case SendRealCOMProxy:
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(7, 1, 0);
			data = header.get();
			break;

		case SendRFC2217Proxy:
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(8, 1, 0);
			data = header.get();
			break;

		// The keepalive form depends on the capability flag set by the 0x09 reply. V2 asks for
		// RSSI and traffic counters, and V1 sends a bare outer header.
		case SendAliveCheck:
			if (this.pppRxRxFlag==true) {
				data = sendAliveCheckV2();
				LazyLog.trace(this,"SendAliveCheck V2:[" + mac + "]");
				break;
			} else {
				data = sendAliveCheckV1();
				LazyLog.trace(this,"SendAliveCheck V1:[" + mac + "]");
				break;
			}

		case SendGetCap:
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(9, 1, 0);
			data = header.get();
			setSendGetCapFlag(true);
			break;

		case SendResetConnection:
			header = new IWPacketHeader();
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(11, 1, 0);
			data = header.get();

			break;
			
		// Builds a text payload of the form GET#<number>#<device id>@ and puts its String length
		// in the IW header. The device model was loaded at the top of this method.
		case dsc_IW_SendPhoneNumber:
			
			Device dev = getOnCellDevice();
			String mesg = "GET#" + SMSMessage.TWILIO_NUMBER + "#" + dev.getDeviceId() + "@";
			header.getHeader().set(112, 1, 4);
			header.getIwHeader().set(20, 1, mesg.length());
			header.write( mesg.getBytes() );
			data = header.get();
			
			
			break;
			
		// sendFirmwareSegment writes directly to the channel, so data stays null. On success the
		// flag stays set, and the next writable pass sends more. When the image is done or a write
		// fails, the input is closed and streaming stops.
		case SendFirmwareImageFile:
			
			if (isSendFwFlag()) {
				boolean ret = sendFirmwareSegment();
				data = null;
				if(ret==true){
					this.setUpGradeFWCheckPoint(System.currentTimeMillis());
					this.setSendFwFlag(true);
				}else{
					if(inputdata!=null){
						try {
							inputdata.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					inputdata=null;
					// With nextCmd left at STATE_WAIT, a later challenge or login reply sets
					// SendCommand to STATE_WAIT rather than starting the upgrade again.
					nextCmd=STATE_WAIT;
					this.setSendFwFlag(false);
				}
				
				break;
			}
			break;
		default:
			break;
		}
		

		// Only one write is attempted. A short write is logged, and the remaining bytes are not
		// sent again.
		if (data != null) {
			try {
				int writeSize = 0;
				ByteBuffer bb = ByteBuffer.wrap(data);
				writeSize = sc.write(bb);
				if (writeSize != data.length) {
					LazyLog.warning(this,"[TCP][Send] data size less: "+ writeSize + ", [" + data.length + "]");
				}
			} catch (Exception e) {
				e.printStackTrace();
				LazyLog.warning(this,e.toString() + ": "+mac);
			}
		}

		// Order of precedence: the pending import payload, then image streaming, then idle. A
		// nextCmd that has just been sent is cleared. A challenge sent while nextCmd is pending
		// leaves it in place for the reply handler.
		if(startSendConfFlag==true){
			SendCommand = SendConfImportStart;
		}else if(this.isSendFwFlag()==true){
			SendCommand = SendFirmwareImageFile;
		}else{
			if (SendCommand == nextCmd) {
				nextCmd = -1;
			}

			SendCommand = STATE_WAIT;
		}
		return true;
	}


	/**
	 * Restarts the interval timer and arms the keepalive timeout check in run.
	 */
	private void sendKeepAlive() {
		aliveCheck = System.currentTimeMillis();
		sendAliveFlag = true;
		SendCommand = SendAliveCheck;
	}

	private byte[] sendAliveCheckV1() {
		byte[] data = null;
		IWPacketHeader header = new IWPacketHeader();
		header.getHeader().set(112, 1, 0);
		// The inner IW header is removed, so the frame is the outer header alone.
		header.setIwHeader(null);
		data = header.get();
		return data;
	}

	/**
	 * Its reply comes back as sub-code dsc_IW_GetRssiValue and is parsed in selfDefinedHeader.
	 */
	private byte[] sendAliveCheckV2() {
		byte[] data = null;

		IWPacketHeader header = new IWPacketHeader();
		header.getHeader().set(112, 1, 4);
		header.getIwHeader().set(dsc_IW_GetRssiValue, 1, 0);
		data = header.get();
		return data;
	}

	/**
	 * Opened in the SendStartUpgradeFirmware step, then read and closed by
	 * prepareFirmwareFileBuffer.
	 */
	private FileInputStream inputdata = null;
	/**
	 * Holds the whole image. Its position moves forward with each channel write, which is how
	 * sendFirmwareSegment resumes where it stopped.
	 */
	private ByteBuffer firmwareFileBuffer = null;

	
	
	/**
	 * The buffer size is the length given to startUpgradeFirmware, not one taken from the file.
	 * The image is filled by a single read call, and the input stream is closed and nulled
	 * afterward.
	 */
	private boolean prepareFirmwareFileBuffer(){
		byte[] segmentData = null;
		firmwareFileBuffer = null;
		if (this.getFileLocation() == null) {
			return false;
		}

		if (this.getFileLocation().equals("")) {
			LazyLog.warning(this,"[upFw][" + this.mac + "]file is empty: ");
			return false;
		}

		try {
			if (inputdata == null) {
				LazyLog.warning(this,"[upFw][" + this.mac + "] file is empty!");
				return false;
			}
			int fileSize = this.getFileLength();
			segmentData = new byte[fileSize];
			
			inputdata.read(segmentData, 0, segmentData.length);
			firmwareFileBuffer = ByteBuffer.wrap(segmentData);
			if(inputdata!=null){
				try {
					inputdata.close();
					inputdata=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return true;
		} catch (FileNotFoundException e) {
			LazyLog.warning(this,"Can't open file" + this.getFileLocation()	+ " form" + this.getMac());
			return false;
		} catch (IOException e) {
			LazyLog.warning(this,"InPutdata.read error" + this.getFileLocation()	+ " form" + this.getMac());
			try {
				inputdata.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Each call writes as much of the buffer as the socket accepts and moves the send index
	 * forward by the bytes written. For example, with a 100000-byte image, a first write of 65536
	 * leaves the index at 65536. A second write of 34464 reaches 100000 and drops the buffer. The
	 * next call sees index equal to length and returns false, which ends the stream.
	 */
	private boolean sendFirmwareSegment() {

		if (this.getFileLocation() == null) {
			LazyLog.warning(this,"[upFw][send][" + this.mac + "]file location is empty: ");
			return false;
		}

		if (this.getFileLocation().equals("")) {
			LazyLog.warning(this,"[upFw][send][" + this.mac + "]file is empty: ");
			return false;
		}

		if (this.getFileLength() == this.getFwFileSendIndex()) {
			LazyLog.debug(this,"[upFw][send][" + this.mac + "] finish send");
			return false;
		}

		if (this.getFileLength() < this.getFwFileSendIndex()) {
			LazyLog.debug(this,"[upFw][send][" + this.mac + "] send index > file length");
			return false;
		}

		if (this.getFwFileSendIndex() > this.getFileLength()) {
			LazyLog.warning(this,"[upFw][send][" + this.mac + "]wrong File length");
			return false;
		}

		if(firmwareFileBuffer==null){
			LazyLog.warning(this,"[upFw][send][" + this.mac + "] file is empty!");
			return false;
		}
		

		try {
			int writeSize = this.sc.write(firmwareFileBuffer);
			this.setFwFileSendIndex(this.getFwFileSendIndex() + writeSize);
			// Keeps the read index in step with the send index. setFwFileReadIndex also copies it
			// into the reporter.
			this.setFwFileReadIndex(this.getFwFileSendIndex());
			LazyLog.debug(this,"[upFw]["+this.mac+"][p-send] Segment f_len["+this.getFileLength()+"] ,f_send_idx["+this.getFwFileSendIndex()+"], s_send["+writeSize+"]");	
			if (this.getFwFileSendIndex() >= this.getFileLength()) {
				if (firmwareFileBuffer != null) {
					firmwareFileBuffer.clear();
					firmwareFileBuffer = null;
				}			
			}
			return true;
			
			
		} catch (Exception e) {
			e.printStackTrace();
			LazyLog.warning("[fwUP][TCP]["+this.mac+"]"+this, e.toString());
			return false;
		}

	}

	/**
	 * The outer header uses length 8, and the IW header uses sub-code 5 with length 4. These are
	 * followed by the 4-byte image length. Any exception yields null, so nothing is sent.
	 */
	private byte[] prepareStartUpgradeFwCmd() {
		try {
			SendSetImportHeader header = new SendSetImportHeader();
			header.getHeader().set(112, 1, 8);
			header.getIwHeader().set(5, 1, 4);
			header.setLength(this.getFileLength());
			byte[] data = header.get();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Stores the payload for the later SendConfImportStart step. preState lets a short reply be
	 * read as the import result. importResult goes back to 0, meaning pending, until a reply sets
	 * SUCCESS, TIMEOUT or FILE_ERROR.
	 */
	public void sendImportConf(byte[] data) {
		this.setInImportProcess(true);
		importConfData = data;
		SendCommand = SendGetChallengeID;
		nextCmd = SendConfImport;
		preState = SendConfImport;
		importResult = 0;
	}

	public void sendEnableTcpProxy() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendTCPServerProxy;
	}

	public void sendEnableRealCOM() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendRealCOMProxy;
	}

	public void sendEnableRFC2217() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendRFC2217Proxy;
	}

	public void sendEnableTcpProxyStop() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendTCPServerProxyDisable;
	}

	/**
	 * With nextCmd at -1, only the challenge or login handshake runs. Callers then poll
	 * isFinishCheckLogin and isLoginSuccess.
	 */
	public void sendTestLogin() {
		this.setFinishCheckLogin(false);
		SendCommand = SendGetChallengeID;
		nextCmd = -1;
	}
	
	public void sendPhoneNumber() {
		
		SendCommand = SendGetChallengeID;
		nextCmd = dsc_IW_SendPhoneNumber;
	}
	
	/**
	 * Clearing sendAliveFlag disarms the keepalive timeout. Setting the upgrading flag makes
	 * isInUpgradeProcess true at once, so the stall and total timers apply from now on. The
	 * reporter is created once per thread and reinitialised for each file.
	 */
	public void startUpgradeFirmware(String filePath, int fileSzie) {
		this.sendAliveFlag = false;
		this.setUpGradeFWCheckPoint(System.currentTimeMillis());
		this.setStartUpgradeTime(this.getUpGradeFWCheckPoint());
		this.setFwFileReadIndex(0);
		this.setFwFileSendIndex(0);
		this.setFileLocation(filePath);
		this.setFileLength(fileSzie);
		this.setUpgradingFirmware(true);
		
		if( upFwReporter == null ) {
			upFwReporter = new UpgradeFwReport(mac);
			LazyLog.debug(this,"[upFw][TCP]new upgradeFw repo: "+mac);
		}
		upFwReporter.initUpgradeRepo(filePath);
		
		SendCommand = SendGetChallengeID;
		nextCmd = SendStartUpgradeFirmware;
		preState = nextCmd;
		
	}

	
	/**
	 * Clears the upgrading flag, then has DeviceStore stop the connections kept for this MAC.
	 */
	public void finishUpgradeFirmware(){

		this.setUpgradingFirmware(false);
		DeviceStore.getInstance().stopAllConnection(mac);
	}

	/**
	 * The resetConnection flag also stops the first-packet handler from queuing a capability
	 * request.
	 */
	public void sendResetConnection() {
		resetConnection = true;
		SendCommand = SendGetChallengeID;
		nextCmd = SendResetConnection;
		preState = nextCmd;
	}

	/**
	 * Called for each new connection after its first packet. Its reply, 0x09, goes on to queue a
	 * MAC request.
	 */
	public void sendGetCap() {
		SendCommand = SendGetChallengeID;
		nextCmd = SendGetCap;
		preState = nextCmd;
	}

	/**
	 * The header carries the import length. Setting startSendConfFlag makes processSendPacket send
	 * importConfData on the next writable pass. If importConfData is null, the exception is caught
	 * and null is returned, so nothing is written.
	 */
	private byte[] sendSetImportFile() {
		try {
			int fLen = importConfData.length;
			SendSetImportHeader header = new SendSetImportHeader();
			header.getHeader().set(112, 1, 8);
			header.getIwHeader().set(2, 1, 4);
			header.setLength(fLen);
			byte[] data = header.get();


			startSendConfFlag  = true; 
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * An alternative framing of the phone message, without the GET prefix, that uses a
	 * length-prefixed header. The exception handler returns null, so any failure writes nothing.
	 */
	private byte[] sendOCMPhoneNumber() {
		try {
			Device dev = getOnCellDevice();
			
			String mesg = "#"+SMSMessage.TWILIO_NUMBER + "#" + dev.getDeviceId() + "@";
			
			SendSetImportHeader header = new SendSetImportHeader();
			header.getHeader().set(112, 1, 8);
			header.getIwHeader().set(20, 1, 4);
			header.setLength( mesg.length() );
			header.write(mesg.getBytes());
			byte[] data = header.get();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
	

	private byte[] sendUpgradeConfig() {
		
		return null;
	}

	private byte[] sendReadConfig() {
		return null;
	}

	/**
	 * Returns null, so the SendSaveNRestart state writes nothing and falls back to STATE_WAIT.
	 */
	private byte[] saveAndRestart() {

		return null;
	}

	/**
	 * If no digest has been computed, it returns null and nothing is written for SendLogin.
	 */
	private byte[] sendLogin() {
		if (loginMD5 == null) {
			return null;
		} else {
			Login login = new Login();
			login.setMd5Hash(loginMD5);
			return login.getBytes();
		}
	}

	/**
	 * Reads the reply status into upgradeFWStatus and sets SendCommand to
	 * SendStartUpgradeFirmware, but only when the reply is exactly 4 bytes. It always returns
	 * true.
	 */
	private boolean getUpgradeFirmware(byte[] data) {
		if (data.length == 4) {
			RetHeader rh = new RetHeader();
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);
			rh.readBytes(dis);
			upgradeFWStatus = rh.getStatus();
			SendCommand = SendStartUpgradeFirmware;
		}
		return true;
	}

	/**
	 * A status of 1 in the reply header means the login was accepted. Replies shorter than 4 bytes
	 * count as failures.
	 */
	private boolean getLogin(byte[] data) {
		if(data.length >= 4){
			RetHeader rh = new RetHeader();
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);
			rh.readBytes(dis);
			if( rh.getStatus() == 1 ){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * For an 8-byte reply, the next id is turned into 4 bytes, and the digest covers the password
	 * bytes followed by those 4 id bytes, or the id alone. For example, a 3-byte password gives a
	 * 7-byte digest input. A 4-byte reply hashes the password only, or leaves loginMD5 as it was.
	 * Any other length fails.
	 */
	private boolean getChallengeID(byte[] data) {

		try {

			if (data.length == 8) {
				GetChallengeRet ret = new GetChallengeRet();
				ret.write(data);
				byte[] c_id = PacketUtil.IntToByteArray(ret.getNextID());
				Device dev = getOnCellDevice();
				if( dev != null && dev.isNeedLogin() == true && dev.getWebConsolePwd() != null ) {	
					String value = dev.getWebConsolePwd();
					byte[] pwd = value.getBytes();
					byte[] all = new byte[pwd.length + c_id.length];
					System.arraycopy(pwd, 0, all, 0, pwd.length);
					System.arraycopy(c_id, 0, all, pwd.length, c_id.length);
					this.loginMD5 = PacketUtil.getMD5(all);
					LazyLog.debug(this,"[Password MD5] : " + all.toString());
				}else{
					this.loginMD5 = PacketUtil.getMD5(c_id);
					LazyLog.debug(this,"[Password MD5] : " + c_id.toString());
				}
				
				
				return true;
			} else if (data.length == 4) {
				Device dev = getOnCellDevice();
				if( dev != null && dev.isNeedLogin() == true && dev.getWebConsolePwd() != null ) {
					String value = dev.getWebConsolePwd();
					byte[] pwd = value.getBytes();
					byte[] all = new byte[pwd.length];
					System.arraycopy(pwd, 0, all, 0, pwd.length);
					this.loginMD5 = PacketUtil.getMD5(all);
					LazyLog.debug(this,"[Password MD5] : " + all.toString());
				}else{
					LazyLog.debug(this,"[no password MD5]" );
				}
				return true;

			} else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the device's progress report. The upgrade is aborted, with status 88, when the device
	 * is missing from the run queue or reports a different image length. A received index of 0
	 * starts streaming. A negative status ends the upgrade as failed. Reaching 100 percent with
	 * status 0 ends it as successful.
	 */
	private boolean recv_dsc_IW_UpgradeFW_handler(DataInputStream dis){
		upFwReporter.readBytes(dis);
		LazyLog.debug(this,	"[upFw]["+this.mac+"] recv repo len["+ upFwReporter.getDataLength()+"], "
								+ "recv%["	+ upFwReporter.getUpgradeFWPercent() +"], "
								+ "next["	+ upFwReporter.getImageFileReadIndex() +"], "
								+ "send["	+ upFwReporter.getFwReceivedIndex()+"], "
								+ "stat["	+upFwReporter.getUpgradeStatus() +"]");
		

		HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
		UpgradeFwProc upFwProc = upgradeFwDeviceRunQueue.get(this.mac);
		if( upFwProc == null ) {
			LazyLog.warning(this,"[upFw]["+mac+"][TCP]"+"upFwProc is null");
			upFwReporter.setUpgradeStatus(88);
			DeviceStore.getInstance().stopAllConnection(this.mac);
			return false;
		}
		
		if(upFwReporter.getDataLength()!=this.getFileLength()){
			LazyLog.warning(this,"[upFw]["+mac+"][file]wrong file len");
			this.SendCommand=IdleSendCommnad;
			upFwReporter.setUpgradeStatus(88);
			DeviceStore.getInstance().stopAllConnection(this.mac);
			return false;
		}


		if(upFwReporter.getFwReceivedIndex()==0){
			this.setSendFwFlag(true);
			SendCommand = SendFirmwareImageFile;
			LazyLog.debug(this,"[upFw]["+mac+"][TCP][send] Start");
		}
		LazyLog.trace(this,"[upFW]["+upFwProc.getMacAddress()+"][TCP][runQ], %["+ upFwProc.getPercent()+"], idx["+ upFwProc.getSendIndex()+"], stat["+ upFwProc.getStatus()+"]");	
		
		
		if( upFwReporter.getUpgradeStatus() < 0 ){
			LazyLog.warning(this,"[upFw]["+mac+"][TCP] failed err: "+ upFwProc.getStatus() );
			this.finishUpgradeFirmware();
			if(inputdata!=null){
				try {
					inputdata.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		
		if( upFwReporter.getUpgradeFWPercent100() < 100) {
			return true;
		}

		if( upFwReporter.getUpgradeStatus() == 0 ) {
			this.finishUpgradeFirmware();
			LazyLog.debug(this,"[upFw]["+mac+"][TCP] Success.");
			if(inputdata!=null){
				try {
					inputdata.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
	
		return true;
	}

	
	/**
	 * Frames of 8 bytes or more carry an outer header and an IW header, and iwRh.getCode picks the
	 * handler. Several handlers get the data without its first 4 bytes, so that they parse from
	 * the IW header onward. Shorter frames are either a V1 keepalive reply or an import result.
	 */
	private void selfDefinedHeader(byte[] data) {

		byte[] tmp = null;
		if (data.length >= 8) {

			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);

			RetHeader rh = new RetHeader();
			RetHeader iwRh = new RetHeader();
			rh.readBytes(dis);
			iwRh.readBytes(dis);
			LazyLog.debug(this, "Recv IW header: 0x" + Integer.toHexString(iwRh.getCode())); 
			DeviceCtrl devCtrl = null;
			Device deviceModel = null;

			switch (iwRh.getCode()) {

			// MAC reply. When no DeviceCtrl exists for the MAC, it waits in 500 ms steps, about 50
			// s at most, for the UDP thread to report a nonzero opmode. It then queues the proxy
			// command that opmode selects. When a DeviceCtrl already exists, deviceModel stays
			// null and no proxy command is queued.
			case 0:
				SendGetCapFlag = false;
				SendGetMacFlag = false;
				tmp = new byte[data.length - 4];
				System.arraycopy(data, 4, tmp, 0, tmp.length);
				LazyLog.debug(this, "case OPCodeTCP.dsc_IW_GetMac: line 987"); 
				getMacProcess(tmp);
				
				devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
				
				
				int waitTime = 0; 
				if( devCtrl == null ) {
					ProcessThreadUDP pt = null;
					// wait until the UDP thread knows the device operation mode
					while (  ( pt = DeviceStore.getInstance().getUDPThread(mac) ) == null || pt.getDeviceModel().getOpmode() == 0  ) {
						try {
							if( waitTime++ <= 100 ) {
								Thread.sleep(500);
								pt = DeviceStore.getInstance().getUDPThread(mac);
							}else {
								break;
							}
						}catch( Exception ex ) {
							
						}
						
					}
	
					if ( pt != null ) {
						deviceModel = pt.getDeviceModel();
					} else {
						LazyLog.warning(this,"Can't find DSCI UDP Thread of device, Data Base either");
					}

				}
				

				if (deviceModel != null) {
					switch (deviceModel.getOpmode()) {
					
					case 2:
						SendCommand = SendGetChallengeID;
						nextCmd = SendRealCOMProxy;
						break;
					case 10:
						SendCommand = SendGetChallengeID;
						nextCmd = SendTCPServerProxy;
						break;
					case 20:
						SendCommand = SendGetChallengeID;
						nextCmd = SendRFC2217Proxy;
						break;
					}
				}
				break;

			// Export header. Each header refreshes the export timeout clock used in run.
			case 0x01:
				tmp = new byte[data.length - 4];
				System.arraycopy(data, 4, tmp, 0, tmp.length);
				getExportFile(tmp);
				exportConfigStartTimeStamp = System.currentTimeMillis();
				break;

			// A status of 1 counts as SUCCESS, and any other value is stored as TIMEOUT.
			case 0x02:
				LazyLog.debug(this,"[TCP][" + mac + "]export status==" + iwRh.getStatus());
				if (iwRh.getStatus() == 1) {
					this.setImportResult(SUCCESS);
				} else {
					this.setImportResult(TIMEOUT);
				}
				break;

			case 0x03:
				this.setTelnetEnable(true);
				break;

			// The stream is already past both headers, so the report is read from there. Frames
			// shorter than 9 bytes only refresh the timers.
			case 0x05:
				this.setAliveCheck(System.currentTimeMillis());
				this.setUpGradeFWCheckPoint(System.currentTimeMillis());
				if(data.length >= 9){
					if(this.recv_dsc_IW_UpgradeFW_handler(dis)==false){}
				}
				
				break;

			case 0x06:
				this.setDataProxyEnable(true);
				break;

			case 0x07:
				this.setDataProxyEnable(true);
				break;

			case 0x08:
				this.setDataProxyEnable(true);
				break;

			// The capability word follows both headers when the frame has at least 12 bytes, and
			// is 0 otherwise. The lock falls back to this object when no DeviceCtrl exists.
			// Afterwards a MAC request is queued, so the capability reply always leads to a GetMac
			// exchange.
			case 0x09:
				SendGetCapFlag = false;
				if (data.length >= 12) {
					try {
						deviceCability = dis.readInt();

					} catch (IOException e) {
						deviceCability = 0;
						e.printStackTrace();
					}
				} else {
					deviceCability = 0;
				}
				devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
				synchronized (devCtrl != null ? devCtrl : this) {
					if( devCtrl != null ){
						deviceModel = devCtrl.getDeviceData();
					}	
					if (deviceModel != null) {
						deviceModel.setCapbility(deviceCability);
						deviceModel.getCap().setCapability(deviceCability);
						this.upgradeFwAbleFlag=deviceModel.getCap().isUpgradeFw();
						this.pppRxRxFlag = deviceModel.getCap().isPPPtxrx();
						loginWithUserNameFlag = deviceModel.getCap().isLoginWithUserName();
					}
					this.setFinishConnection(true);
					LazyLog.debug(this,"[TCP][" + mac + "]receive cability =" + deviceCability + ",dataLen=" + data.length);
					DeviceStore.executeTime(mac, "[TIME_STAMP][TCP][END]");
					if( deviceModel != null ){
						deviceModel.setOnLine(true);
					}
                    
				}
				
				SendCommand = SendGetMac;
				this.ReceiveCapFlag = true;
				break;

			// The device confirmed the reset, so the loop ends on its next pass.
			case 0x0b:
				LazyLog.trace(this,"[TCP][" + mac + "]Reset connection success");
				this.stop = true;
				break;

			// V2 keepalive reply. The parse layout is chosen by the stored capability, or by the
			// local flag when no model exists. A sample is then appended to all five history lists
			// under the device lock.
			case dsc_IW_GetRssiValue:
				devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
				ReceiveKeepAlive keepAlive = new ReceiveKeepAlive();
				keepAlive.readBytes(dis,  (devCtrl != null && devCtrl.getDeviceData() != null) ? devCtrl.getDeviceData().getCap().isPPPtxrx() : this.pppRxRxFlag);
				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
					LazyLog.info(this,"[D-TCP][" + mac + "] + OPCodeTCP.dsc_IW_ReceiveKeepAlive");
				}
				System.out.println("OPCodeTCP.dsc_IW_ReceiveKeepAlive");
				if (devCtrl != null) {
							synchronized (devCtrl) {
								deviceModel = devCtrl.getDeviceData();
								if (deviceModel != null) {
									deviceModel.setRssi(keepAlive.getRssi());
									deviceModel.setCelluarMode(keepAlive.getModeInt());
									deviceModel.timestampArray.add(new Timestamp(System.currentTimeMillis()));
									deviceModel.rssiArray.add(Integer.valueOf( keepAlive.getRssi() ) );
									deviceModel.cellularModeArray.add(Integer.valueOf( keepAlive.getModeInt() ) );
									deviceModel.txArray.add( keepAlive.getTx() );
									deviceModel.rxArray.add( keepAlive.getRx() );
								}
							}
				}
				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP) && deviceModel != null) {
					LazyLog.info(this,	"[D-TCP][" + mac + "]" + 
										" rssi=" + 	      deviceModel.getRssi() +  ", mode=" + 
										deviceModel.getCellularMode() + 
										"tx = " + 		  deviceModel.txArray.get(deviceModel.txArray.size() - 1) +	
										"rx = " + 		  deviceModel.rxArray.get(deviceModel.rxArray.size() - 1));
				}
				break;

			}

		} else {
			int dataLength = data.length;
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			// A frame shorter than 4 bytes cannot hold even the outer header and is ignored.
			if(dataLength<4){
				return;
			}
			RetHeader rh = new RetHeader();
			rh.readBytes(dis);
			if( 112 != rh.getCode() ){
				LazyLog.warning(this, new StringBuilder()
                                        .append("[D-TCP][proto][")
                                        .append(mac)
                                        .append("]")
                                        .append("wrong code:")
                                        .append(rh.getCode())
                                        .toString());
				return;
			}
	
			// A 6-byte frame is the V1 keepalive reply. It is parsed without the capability flag
			// and recorded the same way as the V2 reply.
			if(dataLength==6){
				Device deviceModel = null;
				ReceiveKeepAlive keepAlive = new ReceiveKeepAlive();
				keepAlive.readBytes(dis);
				DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
					if( devCtrl != null ){
						synchronized( devCtrl ){
							deviceModel = devCtrl.getDeviceData();
							if ( deviceModel != null ) {
								deviceModel.setRssi(keepAlive.getRssi());
								deviceModel.setCelluarMode(keepAlive.getModeInt());
								deviceModel.timestampArray.add(new Timestamp(System.currentTimeMillis()));
								deviceModel.rssiArray.add(Integer.valueOf( keepAlive.getRssi() ) );
								deviceModel.cellularModeArray.add(Integer.valueOf( keepAlive.getModeInt() ) );
								deviceModel.txArray.add( keepAlive.getTx() );
								deviceModel.rxArray.add( keepAlive.getRx() );
								if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
									LazyLog.warning(this,"[D-TCP][" + mac + "]" + 
													" rssi=" + 	      deviceModel.getRssi() +  ", mode=" + 
													deviceModel.getCellularMode());

								}
							}	
						}
					}
				}else{
					// Other short frames count as import results only while preState is
					// SendConfImport. A status of 1 means SUCCESS, and any other value means
					// FILE_ERROR.
					if(this.preState==SendConfImport){
						if(rh.getStatus()==1){
							this.importResult=SUCCESS;
						}else{
							this.importResult=FILE_ERROR;
						}			
					}
				}
			
		}
	}

	/**
	 * The data starts at the IW header, so the first int is skipped. The length is stored
	 * little-endian, so readInt is byte-reversed. For example, bytes 00 10 00 00 read as
	 * 0x00100000 and become 4096. Bytes after the first 8 are the first file chunk. If the whole
	 * file arrived in one frame it completes at once; otherwise raw receive mode starts with
	 * configStatus 2.
	 */
	private boolean getExportFile(byte[] data) {
		try {
			if (data.length >= 8) {

				ByteArrayInputStream ba = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(ba);

				// skip the leading code field
				dis.readInt();

				int len = dis.readInt();
				len = Integer.reverseBytes(len);
				this.configFileLen = len;

				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
					LazyLog.debug(this,"[TCP][" + mac + "][EXPORT] data["+ data.length + "]f_len[" + this.configFileLen + "]");
				}

				createExportFileStream();
				FileOutputStream outstream = getExportFileStream();

				if (outstream == null) {
					throw new Exception("Export file not exisit");
				}

				if (data.length > 8) {
					byte[] tmp = new byte[data.length - 8];
					int readlen = dis.read(tmp);
					ByteBuffer bb = ByteBuffer.wrap(tmp);
					if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP) ) {
						LazyLog.debug(this,"[TCP][" + mac + "][EXPORT] data["+ data.length + "], read[" + readlen + "]");
					}

					totalReadExportLen += readlen;
					applyExportData2File(this.exportFileOutputStream, bb);
					if (totalReadExportLen >= configFileLen) {
						readyToDownloadConf = true;
						resetExportConfigFlag();
						this.setConfigStatus(0);
						closeExportFileStream();
						return true;
					}
				}
				this.setStartRecvConfFlag(true);
				this.setConfigStatus(2);
				return true;

			} else {
				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) {
					LazyLog.debug(this,"[TCP][" + mac + "][EXPORT] recv wrong len["+ data.length + "]");
				}
				resetExportConfigFlag();
				this.setConfigStatus(-1);
				closeExportFileStream();
			}
		} catch (Exception e) {
			LazyLog.warning(this,"[TCP][" + mac + "][EXPORT]file ex: " + e.toString());
			resetExportConfigFlag();
			this.setConfigStatus(-1);
			closeExportFileStream();
			return false;
		}
		return false;
	}

	/**
	 * Waits up to 10 × 200 ms for the device's UDP thread, and queues a connection reset if none
	 * appears or the thread is stopping. An older TCP thread for the same MAC is told to stop and
	 * given up to 20 × 200 ms to finish. It is then replaced in the registry by this thread.
	 */
	private void addSelfToTCPThreads() {
		if (mac.length() <= 0) {
			return;
		}

		ProcessThreadTCP ptTCP = DeviceStore.getInstance().getTCPThread(mac);
		ProcessThreadUDP ptUDP = DeviceStore.getInstance().getUDPThread(mac);
		if (ptUDP == null) {
			int retryTime = 0;
			while (ptUDP == null && retryTime++ < 10) {
				ptUDP = DeviceStore.getInstance().getUDPThread(mac);
				if (stop) {
					break;
				}
				if (ptUDP != null) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (ptUDP == null || stop) {
				LazyLog.warning(this, "[TCP][" + mac + "] UDP thread is null, prepare reset connection. ID: " + this.getId());
				sendResetConnection();
			}

		}

		
		LazyLog.debug(this,"[TCP] add self to map " + mac + " ID: " + this.getId()); 
		if (ptTCP != null) {
			LazyLog.trace(this,"[TCP]["+ mac+ "]Repeat DSCI TCP exist(same MAC), stop the tcp thread" + " ID: " + this.getId() ); 
			int retryTime = 0;
			ptTCP.stop = true;
			while (ptTCP.isDead() == false && retryTime++ < 20) {
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
			DeviceStore.getInstance().removeTCPThread(mac);
		}
		DeviceStore.getInstance().addTcpThread(mac, this);
		DeviceStore.executeTime(mac, "[TIME_STAMP][TCP][START]" + "  ID: " + this.getId());	
		
	}

	/**
	 * The data starts at the IW header, and frames under 10 bytes are ignored. This thread adopts
	 * the reported MAC and registers under it only when no TCP thread is registered for that MAC
	 * yet. Otherwise the MAC from the first packet is kept.
	 */
	private boolean getMacProcess(byte[] data) {

		LazyLog.info(this,"R DSCI TCP IW GetMAC:");
		try {
			if (data.length < 10) {
				return true;
			} else {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				
				GetMacRet ret = new GetMacRet();
				ret.write(data);
				String mac =ret.getMacAsString() ;
				
				ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
				
				if( pt != null ) {
					return true;
				}else {
					this.mac = mac;
					DeviceStore.getInstance().addTcpThread(mac, this);
					LazyLog.trace(this,"DSCI TCP Incoming mac: "+ mac);
					return true;	
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}


	/**
	 * True until the first packet has been read. While true, processPacket treats incoming bytes
	 * as a MAC, and run applies the 20 s first-packet limit.
	 */
	private boolean waitfirstPacketArrive = true;
	/**
	 * Filled in lazily by processSendPacket from the DeviceCtrl. getChallengeID reads the login
	 * requirement and password from it.
	 */
	public Device onCellDevice = null;
	public boolean removeSelf = true;
	/**
	 * Set by sendResetConnection, so the first-packet handler skips sendGetCap.
	 */
	public boolean resetConnection = false;
	/**
	 * False while a challenge is outstanding, and set true by whichever reply ends the handshake.
	 */
	private boolean finishCheckLogin=false;
	private String phoneNumber;	
	private String deviceID;
	/**
	 * Sent in the challenge only when the device reports login-with-user-name capability.
	 */
	private String loginName ="admin";
	public boolean isUpgradeFwAbleFlag() {
		return upgradeFwAbleFlag;
	}

	public void setUpgradeFwAbleFlag(boolean upgradeable) {
		this.upgradeFwAbleFlag=upgradeable;
	}

	public ByteBuffer getUpgradeBuffer() {
		return upgradeBuffer;
	}

	public int getUpgradeBufferLen() {
		return upgradeBuffer.arrayOffset();
	}

	public void setUpgradeBuffer(ByteBuffer upgradeBuffer) {
		this.upgradeBuffer = upgradeBuffer;
	}

	public long getUpGradeFWCheckPoint() {
		return upGradeFWCheckPoint;
	}

	public void setUpGradeFWCheckPoint(long upGradeFWCheckPoint) {
		this.upGradeFWCheckPoint = upGradeFWCheckPoint;
	}

	/**
	 * Exposes the raw command state. setState overrides it directly and bypasses the handshake
	 * that the send methods go through.
	 */
	public int getStatus() {
		return this.SendCommand;
	}

	public void setState(int state) {
		this.SendCommand = state;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public byte[] getLoginMD5() {
		return loginMD5;
	}

	public void setLoginMD5(byte[] loginMD5) {
		this.loginMD5 = loginMD5;
	}

	public boolean isLoginSuccess() {
		return loginSuccess;
	}

	public void setLoginSuccess(boolean loginSuccess) {
		this.loginSuccess = loginSuccess;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	/**
	 * Other threads set this to end the loop, as the UDP cleanup and a newer connection for the
	 * same MAC both do. The run loop reads it at the top of every pass.
	 */
	public boolean stop = false;
	/**
	 * Set only in run's final cleanup. Other threads poll isDead to learn that this thread has
	 * finished.
	 */
	private boolean dead = false;
	/**
	 * Becomes true once a keepalive has been queued, and arms the keepalive timeout in run. It is
	 * cleared when an upgrade starts and when the timeout fires.
	 */
	private boolean sendAliveFlag = false;

	public void setTelnetEnable(boolean telnetEnable) {
		this.telnetEnable = telnetEnable;
	}

	public boolean isReadyToDownloadConf() {
		return readyToDownloadConf;
	}

	public void setReadyToDownloadConf(boolean readyToDownloadConf) {
		this.readyToDownloadConf = readyToDownloadConf;
	}

	public long getUpGradeFWStartTime() {
		return upGradeFWStartTime;
	}

	public void setUpGradeFWStartTime(long upGradeFWStartTime) {
		this.upGradeFWStartTime = upGradeFWStartTime;
	}


	public boolean isInImportProcess(){
		return importFileFlag;
	}
	
	public void setInImportProcess(boolean stat){
		importFileFlag = stat;
	}
	
	
	/**
	 * Keepalives and the keepalive timeout are suspended while an import, upgrade or export is
	 * running.
	 */
	public boolean isAble2SendKeepAlive() {
		if( this.isInImportProcess() ) {
			return false;
		}
		
		if( this.isInUpgradeProcess() ) {
			return false;
		}

		if( this.isInExportProcess() ) {
			return false;
		}

		return true;
	}

	/**
	 * True while an upgrade state is pending or the upgrading flag is set. The flag keeps it true
	 * between segments, when SendCommand may be STATE_WAIT.
	 */
	public boolean isInUpgradeProcess(){
		if(this.SendCommand == SendFirmwareImageFile)
			return true;
		else if( this.SendCommand == SendStartUpgradeFirmware)
			return true;
		else if( this.isUpgradingFirmware() ) 
			return true;
		else
			return false;
	}
	
	public int getUpgradeTotalTimeOut() {
		return upgradeTotalTimeOut;
	}

	public void setUpgradeTotalTimeOut(int upgradeTotalTimeOut) {
		this.upgradeTotalTimeOut = upgradeTotalTimeOut;
	}

	/**
	 * Returns the field also used to compute SO_LINGER at start-up, so changing it affects both
	 * the stall limit and the linger time.
	 */
	public int getCheckPointTimeOut() {
		return tcpLingerTimeout;
	}

	public void setCheckPointTimeOut(int checkPointTimeOut) {
		this.tcpLingerTimeout = checkPointTimeOut;
	}
	
	public synchronized UpgradeFwReport getUpFwReporter() {
		return upFwReporter;
	}

	public synchronized  void setUpFwReporter(UpgradeFwReport upFwReporter) {
		this.upFwReporter = upFwReporter;
	}


	public boolean isUpgradingFirmware() {
		return upgradingFirmwareFlag;
	}

	public void setUpgradingFirmware(boolean upgradeFwFlag) {
		this.upgradingFirmwareFlag = upgradeFwFlag;
	}

	public long getAliveCheck() {
		return aliveCheck;
	}

	public void setAliveCheck(long aliveCheck) {
		this.aliveCheck = aliveCheck;
	}

	public int getDeviceCability() {
		return deviceCability;
	}

	public void setDeviceCability(int deviceCability) {
		this.deviceCability = deviceCability;
	}

	public String getUpgradefilefullPath() {
		return upgradefilefullPath;
	}

	public void setUpgradefilefullPath(String upgradefilefullPath) {
		this.upgradefilefullPath = upgradefilefullPath;
	}

	public int getFileLength() {
		return fileLangth;
	}

	public void setFileLength(int fileLangth) {
		this.fileLangth = fileLangth;
	}

	public int getFwFileSendIndex() {
		return fwFileSendIndex;
	}

	public void setFwFileSendIndex(int index) {
		this.fwFileSendIndex = index;
	}

	public int getFwFileReadIndex() {
		return fwFileReadIndex;
	}

	/**
	 * Also pushes the index into the reporter when one exists, so progress reports match the local
	 * index.
	 */
	public void setFwFileReadIndex(int fileIndex) {
		if( this.upFwReporter != null ){
			this.upFwReporter.setImageFileReadIndex(fileIndex);			
		}
		this.fwFileReadIndex = fileIndex;
	}

	public boolean isSendGetCapFlag() {
		return SendGetCapFlag;
	}

	public void setSendGetCapFlag(boolean sendGetCapFlag) {
		SendGetCapFlag = sendGetCapFlag;
	}

	/**
	 * Sets only the image length and location. It does not start the upgrade the way
	 * startUpgradeFirmware does.
	 */
	public void setUpGradeFwFromProc(String dataLocation, int DataLen) {
		this.setFileLength(DataLen);
		this.setFileLocation(dataLocation);
	}

	public int getFileUploadLenLimit() {
		return fileUploadLenLimit;
	}

	public void setFileUploadLenLimit(int fileUploadLenLimit) {
		this.fileUploadLenLimit = fileUploadLenLimit;
	}

	public long getStartUpgradeTime() {
		return startUpgradeTime;
	}

	public void setStartUpgradeTime(long upgradeTime) {
		this.startUpgradeTime = upgradeTime;
	}

	public boolean isFinishConnection() {
		return isFinishConnection;
	}

	public void setFinishConnection(boolean isFinishConnection) {
		this.isFinishConnection = isFinishConnection;
	}

	public int getConfigStatus() {
		return configStatus;
	}

	public void setConfigStatus(int configStatus) {
		this.configStatus = configStatus;
	}

	public Device getOnCellDevice() {
		return onCellDevice;
	}

	public void setOnCellDevice(Device onCellDevice) {
		this.onCellDevice = onCellDevice;
	}

	public boolean isFinishCheckLogin() {
		return finishCheckLogin;
	}

	public void setFinishCheckLogin(boolean finishCheckLogin) {
		this.finishCheckLogin = finishCheckLogin;
	}

	public boolean isSendFwFlag() {
		return sendFwFlag;
	}

	public void setSendFwFlag(boolean sendFwFlag) {
		this.sendFwFlag = sendFwFlag;
	}

	public boolean isDead() {
		return dead;
	}

	public boolean isInExportProcess() {
		return exportFileFlag;
	}

	public void setInExportProcess(boolean exportFileFlag) {
		this.exportFileFlag = exportFileFlag;
	}

	public boolean isStartRecvConfFlag() {
		return startRecvConfFlag;
	}

	public void setStartRecvConfFlag(boolean startRecvConfFlag) {
		this.startRecvConfFlag = startRecvConfFlag;
	}

	/**
	 * Sets the send interval and derives the timeout from it. For example, 60 gives a timeout of
	 * 60 + 10 = 70 s.
	 */
	public void setKeepAlive(int alTime) { 
		this.sendIwKeeplifeIntrval = alTime;
		this.iwKeeplifeTimeOut = alTime + iwKeeplifeRunTripTime;
	}
	
	public int getKeepAlive(){
		return this.sendIwKeeplifeIntrval;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

}
