/*
 * Runs one thread per accepted device connection over TLS and drives a small command state machine
 * from a non-blocking selector loop. Request methods such as sendConfExport, sendImportConf or
 * startUpgradeFirmware set SendCommand to the challenge request and park the real operation in
 * nextCmd. The loop enables write interest whenever SendCommand is non-negative, processSendPacket
 * builds and writes the packet for the current command, and processPacket parses replies,
 * completing login and then promoting nextCmd into SendCommand. The first packet received carries
 * a MAC that registers the thread in DeviceStore, and code-112 replies are then dispatched by
 * their inner code in selfDefinedHeader. The loop also enforces first-packet, keep-alive, upgrade
 * and export timeouts; on exit the thread deregisters itself, stops the device's UDP thread and
 * appends a zero sample to the device history.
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

import tlschannel.NeedsReadException;
import tlschannel.NeedsWriteException;
import tlschannel.TlsChannel;

/**
 * Each instance owns one raw SocketChannel and the TlsChannel wrapping it. All payload reads and
 * writes go through the TlsChannel, while the raw channel is used only for socket options,
 * selector registration and closing.
 */
public class ProcessThreadTCP extends Thread {
	/**
	 * STATE_NONE in nextCmd means no command is waiting behind the login exchange. STATE_WAIT is
	 * where SendCommand lands after a send. Both are negative, so the loop in run registers read
	 * interest only.
	 */
	private static final int STATE_NONE = -1;
	private static final int STATE_WAIT = -2;
	/**
	 * Initial value of SendCommand. Being negative, it keeps the channel in read-only interest
	 * until a request method or a reply schedules something.
	 */
	public static final int IdleSendCommnad = -99;
	/**
	 * These codes serve as values of SendCommand and nextCmd, and the low ones are also matched
	 * against the reply code in processPacket. The values above 100 are follow-up steps that
	 * processSendPacket chains on its own, and no reply case in processPacket matches them.
	 */
	public static final int SendGetChallengeID 	= 0;
	public static final int SendLogin 			= 1;
	public static final int SendSaveNRestart 	= 2;
	public static final int SendGetMac			= 3;
	public static final int SendStartUpgradeFirmware	= 5;
	public static final int SendFirmwareImageFile		= 105;
	public static final int SendConfExport		= 6;
	public static final int ReadConfExport		= 106;
	public static final int ReadExportFile		= 7;
	public static final int SendConfImport		= 8;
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
	public static final int dsc_IW_GetRssiValue = 19;
	public static final int dsc_IW_GetCurrentMode = 20;
	public static final int dsc_IW_RedirectOcmIp = 21;
	public static final int dsc_IW_SetOcmIp = 22;
	public static final int dsc_IW_GetGpsCoordinates = 23;
	public static final int dsc_IW_SendRemoteProtocol = 24;
	public static final int dsc_IW_SendPhoneNumber = 25;

	public static final boolean RD_TCP_DEBUG_TRACE = true;
	
	public static int RD_DEVICE_SIZE = 0;
	public static Object lock_rd_device_size = new Object();
	/**
	 * Used only to name the command in the trace line written by processSendPacket. Codes missing
	 * from it, such as SendRestartSystem, SendConfImportStart or SendFirmwareImageFile, are sent
	 * without that trace line.
	 */
	public static final HashMap<Integer,String> StateCodeMap 	= new HashMap<Integer,String> ();
	
	private int upgradeFWStatus = -1;
	/**
	 * The command processSendPacket will build on the next writable event. While it is
	 * non-negative the loop keeps OP_WRITE registered, so any assignment here effectively queues a
	 * send.
	 */
	private int SendCommand 	= IdleSendCommnad;
	/**
	 * The operation deferred behind the challenge/login exchange. It is copied into SendCommand
	 * once the challenge or login reply is handled, and reset to STATE_NONE after it has been
	 * sent.
	 */
	private int nextCmd 		= STATE_NONE;
	/**
	 * Records the last operation started through sendImportConf, startUpgradeFirmware,
	 * sendResetConnection or sendGetCap. selfDefinedHeader reads it to decide whether a short
	 * code-112 reply carries an import result.
	 */
	private int	preState 		= SendGetChallengeID;
	private String mac = "empty";
	/**
	 * Filled by getChallengeID and sent by sendLogin. While it is null, the SendLogin state
	 * produces no packet.
	 */
	private byte[] loginMD5	= null;
    private SocketChannel sc = null;
    private TlsChannel tlschannel = null;
    public boolean loginSuccess = false;
    public boolean sendChallenge = false;
    public boolean sendLogin = false;
    public boolean sendfw = false;
    /**
     * Export size announced by the device in getExportFile. totalReadExportLen is compared against
     * it to detect the end of the export stream and to trim any overshoot.
     */
    private int configFileLen = -1;
    /**
     * Export progress as set in this class: 2 while body bytes are expected, 0 after completion,
     * -1 for a bad or failed export header, and -3 when the export timeout fires in run.
     */
    private int configStatus = 0;
    /**
     * Body bytes of the current export received so far. resetExportConfigFlag and
     * createExportFileStream reset it to zero.
     */
    int totalReadExportLen = 0;
    int readExportTry = 0;
    String exportConfigFilePath = "";
    FileOutputStream exportFileOutputStream = null;
    byte[] exportFile = null;
    int exportFileIndex = 0;
    int test = 0;
    
    /**
     * While true, processPacket hands every read to receiveConfigFromOnCell, so incoming bytes are
     * treated as raw export body instead of packet headers.
     */
    private boolean startRecvConfFlag = false;
    private boolean readyToDownloadConf = false;
    /**
     * Set by sendSetImportFile after the import header is built. It makes the next writable event
     * send importConfData itself, as the SendConfImportStart step.
     */
    private boolean startSendConfFlag = false;
    byte []importConfData 	= null;
    /**
     * Import outcome: 0 while pending (reset in sendImportConf), 1 on success, and -3 or -4 from
     * the two failure paths in selfDefinedHeader.
     */
    private int importResult = 0;
    private boolean importFileFlag = false;
    private boolean exportFileFlag = false;
    private boolean sendFwFlag = false;
    /**
     * Capability word from the code-9 reply. Set to 0 when the reply is shorter than 12 bytes or
     * the read fails.
     */
    private int deviceCability = 0;
    
    private String fileLocation = null;
    /**
     * Expected firmware size, supplied by the caller of startUpgradeFirmware or
     * setUpGradeFwFromProc. It sizes the read buffer and is compared with the length the device
     * reports back.
     */
    private int fileLangth = 0;
    private int fwFileReadIndex = 0;
    private int fwFileSendIndex = 0;
    private int fileUploadLenLimit = 10000;
    private String upgradefilefullPath 		= "";
    private boolean SendGetCapFlag = false;
    /**
     * Created on the first startUpgradeFirmware call and reused after that. It parses progress
     * reports in recv_dsc_IW_UpgradeFW_handler and receives the status codes set on timeout or
     * failure.
     */
    private UpgradeFwReport upFwReporter	= null;
    private boolean upgradeFwAbleFlag 		= false;
    /**
     * Taken from the device capability in the code-9 reply. When true, keep-alives use the V2
     * packet with an IW header; otherwise the bare V1 header is used.
     */
    private boolean pppRxRxFlag = false;
    private boolean loginWithUserNameFlag = false;
    private int upgradeFWOnCellStatus = -1;
    private ByteBuffer upgradeBuffer = null;
    
    private boolean upgradingFirmwareFlag = false;

    /**
     * Refreshed on challenge, login and upgrade replies, on code-5 progress reports, and on each
     * successful firmware write. run ends the upgrade when no refresh arrives within
     * getCheckPointTimeOut() seconds.
     */
    private long upGradeFWCheckPoint 		= 0;
    private long upGradeFWStartTime			= 0;
    
    /**
     * Overall upgrade limit in seconds, measured in run from upGradeFWStartTime. The default of
     * 1500 allows 25 minutes.
     */
    private int upgradeTotalTimeOut			= 1500;
    /**
     * Used as the per-checkpoint upgrade timeout in seconds (through getCheckPointTimeOut), and
     * plus five as the SO_LINGER time when the thread starts during an upgrade.
     */
    private int tcpLingerTimeout			= 30;
    
    /**
     * With the defaults, a keep-alive is scheduled every 30 seconds, and the connection is dropped
     * once no header has arrived for 30 + 10 = 40 seconds.
     */
    private int sendIwKeeplifeIntrval		= 30;
    private int iwKeeplifeRunTripTime		= 10;
    private int iwKeeplifeTimeOut			= sendIwKeeplifeIntrval + iwKeeplifeRunTripTime;
    
    /**
     * Time a keep-alive was last scheduled. It is also the start of the 20-second first-packet
     * window, and run pushes it forward while keep-alives are suspended.
     */
    private long aliveCheck 				= System.currentTimeMillis();
    /**
     * preReceiveAliveTime and receiveAliveTime hold the arrival times of the two most recent
     * parsed packets, shifted by updateAliveTime.
     */
    private long preReceiveAliveTime 		= System.currentTimeMillis();
    private long receiveAliveTime 			= System.currentTimeMillis();
    private long startUpgradeTime			= System.currentTimeMillis();
    
    private long exportConfigStartTimeStamp = System.currentTimeMillis();
    /**
     * Seconds allowed from the start of an export, or from the latest code-1 export header, before
     * run abandons it.
     */
    private long exportTimeOutSec			= 30;
    private boolean isFinishConnection 		= false;
	private FileInputStream inputdata 		= null;
	/**
	 * Holds the whole firmware image loaded by prepareFirmwareFileBuffer. Its position advances
	 * with each write, so successive calls to sendFirmwareSegment continue from where the last one
	 * stopped.
	 */
	private ByteBuffer firmwareFileBuffer	= null;
	private boolean telnetEnable 			= false;
	private boolean dataProxyEnable 		= false;

	private boolean cmdProxyEnable 			= false;
	
	/**
	 * Loop condition of run. Other objects can set it too: addSelfToTCPThreads sets it on an older
	 * thread for the same MAC to make that thread finish.
	 */
	public boolean stop 				= false;
	/**
	 * Set only in the final cleanup of run. Other threads poll isDead to wait for this thread's
	 * shutdown.
	 */
	private boolean dead 				= false;
	/**
	 * The keep-alive timeout in run is evaluated only after at least one keep-alive has been
	 * scheduled. startUpgradeFirmware clears the flag again.
	 */
	private boolean sendAliveFlag		= false;
	/**
	 * True until the first packet, whose leading six bytes give the MAC, has been read. While
	 * true, run closes the connection if nothing arrives within 20 seconds.
	 */
	private boolean waitfirstPacketArrive = true;
	/**
	 * Filled lazily by processSendPacket from the DeviceCtrl stored for this MAC. getChallengeID
	 * reads it to find the password.
	 */
	public Device onCellDevice			= null;
	public boolean removeSelf 			= true;
	/**
	 * When set before the first packet arrives, the automatic capability request is skipped.
	 * sendResetConnection sets it so that the reset command is not displaced.
	 */
	public boolean resetConnection 		= false;
	/**
	 * Cleared when a challenge is sent and set once the challenge or login reply settles the login
	 * state, so callers can poll for completion.
	 */
	private boolean finishCheckLogin    = false;
	private String phoneNumber;
	private String deviceID;
	private String loginName = "admin";
	
	static{
		StateCodeMap.put(SendGetChallengeID, 		"SendGetChallengeID");
		StateCodeMap.put(SendLogin,					"SendLogin");
		StateCodeMap.put(SendSaveNRestart,			"SendSaveNRestart");
		StateCodeMap.put(SendGetMac,				"SendGetMac");
		StateCodeMap.put(SendStartUpgradeFirmware,	"SendUpgradeFirmware");
		StateCodeMap.put(SendConfExport,			"SendConfExport");
		StateCodeMap.put(ReadExportFile,			"ReadExportFile");
		StateCodeMap.put(SendConfImport,			"SendConfImport");
		StateCodeMap.put(SendEnableProxyTelnet,		"SendEnableProxyTelnet");
		StateCodeMap.put(SendTCPServerProxy,		"SendTCPServerProxy");
		StateCodeMap.put(SendRealCOMProxy,			"SendRealCOMProxy");
		StateCodeMap.put(SendRFC2217Proxy,			"SendRFC2217Proxy");	
		StateCodeMap.put(SendAliveCheck,			"SendAliveCheck");	
		StateCodeMap.put(SendLoginTest,				"SendLoginTest");
		StateCodeMap.put(SendGetCap,				"SendGetCap");
		StateCodeMap.put(SendResetConnection,		"SendResetConnection");
		StateCodeMap.put(dsc_IW_GetRssiValue,		"dsc_IW_GetRssiValue");
		StateCodeMap.put(dsc_IW_GetCurrentMode,		"dsc_IW_GetCurrentMode");
		StateCodeMap.put(dsc_IW_RedirectOcmIp, 		"dsc_IW_RedirectOcmIp");
		StateCodeMap.put(dsc_IW_SetOcmIp, 			"dsc_IW_SetOcmIp");
		StateCodeMap.put(dsc_IW_GetGpsCoordinates,  "dsc_IW_GetGpsCoordinates");
		StateCodeMap.put(dsc_IW_SendRemoteProtocol, "dsc_IW_SendRemoteProtocol");
	}
	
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
	 * Only stores the two channels. Socket options, selector registration and all I/O happen later
	 * in run.
	 */
	public ProcessThreadTCP(TlsChannelObject object)
    {
		sc = object.getRawChannel();
		tlschannel = object.getTlsChannel();
    }
	
	/**
	 * Like the other request methods, this only queues the work: the challenge is sent first, and
	 * the telnet command follows once processPacket promotes nextCmd. It always returns 0.
	 */
	public int sendEnableProxyTelnet()
	{
		SendCommand = SendGetChallengeID;
		nextCmd = SendEnableProxyTelnet;
		return 0;
	}
	
	public int sendRestartSystem()
	{
		SendCommand = SendGetChallengeID;
		nextCmd = SendRestartSystem;
		return 0;		
	}
	
	/**
	 * Clears the results of any earlier export and starts the export timeout clock before queueing
	 * the challenge. The export itself begins when the device answers the SendConfExport packet
	 * with a code-1 header.
	 */
	public int sendConfExport()
	{
    	setReadyToDownloadConf(false);
		setStartRecvConfFlag(false);
		setInExportProcess(true);
		exportConfigStartTimeStamp = System.currentTimeMillis();
		SendCommand = SendGetChallengeID;
		nextCmd = SendConfExport;
		return 0;
	}
	
	
    @Override
    public void run()
    {
    	LazyLog.trace(this, "[ProcessThreadTCP] ProcessThread TCP is accept, Thread is initial" );
    	// All timers start from the moment the thread runs, so the first-packet, keep-alive and
    	// upgrade intervals are measured from here.
    	aliveCheck = System.currentTimeMillis();
    	preReceiveAliveTime = System.currentTimeMillis();
    	receiveAliveTime = System.currentTimeMillis();
    	setUpGradeFWCheckPoint(aliveCheck);
    	setUpGradeFWStartTime(this.getUpGradeFWCheckPoint());
    	Selector selector = null;
    	SelectionKey mainKey = null;
    	    	
        // Without a channel there is nothing to select on, so the method returns before any other
        // setup.
        if(sc == null)
        {
        	LazyLog.warning(this, "[ProcessThreadTCP] null socket" );
        	return;
        }
        
		try {
			
			// A channel must be non-blocking before it can be registered with a Selector; register
			// would otherwise throw IllegalBlockingModeException.
			sc.configureBlocking(false);
			sc.socket().setKeepAlive(true);
			// During an upgrade the linger time follows the checkpoint timeout; with defaults that
			// is 30 + 5 = 35 seconds, and 20 seconds otherwise. closeSocketProc turns linger off
			// again before closing.
			if(this.isInUpgradeProcess()){
				sc.socket().setSoLinger(true, this.getCheckPointTimeOut() + 5);
			}else {
				sc.socket().setSoLinger(true, 20);
			}
			
			selector = Selector.open();
			mainKey = sc.register(selector, SelectionKey.OP_READ);

    		// Both receive times start equal, so the gap between the last two packets starts at
    		// zero rather than at the thread's age.
    		receiveAliveTime 		= System.currentTimeMillis();
    		preReceiveAliveTime 	= receiveAliveTime;
    		while(!stop){
    			
    	    	// Each pass derives whole seconds from the stored times. For example, if a
    	    	// keep-alive was scheduled 31 s ago and the last header came 41 s ago, then sec =
    	    	// 31 and lastReceiveTime = 41.
    	    	long currentTime 						= System.currentTimeMillis();
    	    	int sec 								= (int)((currentTime - aliveCheck) / 1000);
    	    	int aliveCheckTime 						= (int)((receiveAliveTime - preReceiveAliveTime)/1000);
    	    	int lastReceiveTime 					= (int)((currentTime - receiveAliveTime)/1000);    	    	
    	    	// Outside an upgrade the start time tracks the current time, so upgradeTotalTime
    	    	// stays at 0 and cannot trip the total limit.
    	    	if(!this.isInUpgradeProcess()){
        			this.setUpGradeFWStartTime(System.currentTimeMillis());
    	    	}
    	    	int upgradeTotalTime 					= (int)((currentTime - this.getUpGradeFWStartTime()) / 1000);
    	    	int upFwCheckAliveTime 					= (int)((currentTime - this.getUpGradeFWCheckPoint())/1000);    	    	
    	    	    	    	
    	    	// The device must send its identifying first packet within 20 seconds of
    	    	// aliveCheck, otherwise the connection is closed without registration.
    	    	if(waitfirstPacketArrive)
    	    	{
    	    		if(sec >= 20)
    	    		{
    	    			closeSocketProc(selector, mainKey);
    	    			break;
    	    		}
    	    	}
				// The timeout applies only after a keep-alive has been scheduled and while no
				// import, upgrade or export is running. With defaults, either a 40-second gap
				// between the last two packets or 40 seconds of silence ends the thread.
				if(sendAliveFlag && isAble2SendKeepAlive() &&
						(aliveCheckTime >= iwKeeplifeTimeOut || lastReceiveTime >= iwKeeplifeTimeOut))
				{ 
					LazyLog.warning(this, "[ProcessThreadTCP] Keep Alive time out, mac = " + mac);
					LazyLog.trace(this, "[ProcessThreadTCP] Keep Alive time out. "
							+ ", auth = " + SendCommand
							+ ", aliveCheckTime Interval = " + aliveCheckTime
							+ ", lastReceiveTime = "+ lastReceiveTime
							+ ", mac = " + mac);
					if(upFwReporter != null)
						upFwReporter.setUpgradeStatus(-5);
					sendAliveFlag = false;
					closeSocketProc(selector, mainKey);
					stop = true;
					break;
				}
				// Schedules a keep-alive every sendIwKeeplifeIntrval seconds. sendKeepAlive resets
				// aliveCheck, so sec starts again from 0 after each one.
				if(sec >= sendIwKeeplifeIntrval && isAble2SendKeepAlive())
				{
					sendKeepAlive();
				}

				// Total upgrade time counts from upGradeFWStartTime. With the default of 1500 the
				// upgrade is abandoned after 25 minutes, even if progress reports keep arriving.
				if(upgradeTotalTime >= this.getUpgradeTotalTimeOut() && this.isInUpgradeProcess()){
    	    			LazyLog.warning(this, "[ProcessThreadTCP] [upFw][" + mac + "][ProcessThreadTCP] total timeout[" + upgradeTotalTime + "]");
    	    			upFwReporter.setUpgradeStatus(-5);
    	    			finishUpgradeFirmware();
        				closeSocketProc(selector, mainKey);
        				stop = true;
        				break;
    	    	}    	    	

    			// While keep-alives are suspended, aliveCheck is kept within a second of now, so
    			// when the process ends the first keep-alive comes a full interval later instead
    			// of at once.
    			if (sec >= 1 && !isAble2SendKeepAlive()){
    				aliveCheck = System.currentTimeMillis();
    			}

    			
					// With the default of 30, the upgrade is abandoned when no checkpoint refresh
					// (a reply or a successful firmware write) has happened for 30 seconds.
					if(upFwCheckAliveTime >= this.getCheckPointTimeOut() && this.isInUpgradeProcess()){
								upFwReporter.setUpgradeStatus(-5);
		    				LazyLog.debug(this, "[ProcessThreadTCP] [upFw][" + mac + "][ProcessThreadTCP] timeout[" + upFwCheckAliveTime + "]");
		    				this.finishUpgradeFirmware();
		    				stop = true;
		    				closeSocketProc(selector, mainKey);
		    				break;
					}
    	    	
	    		// An expired export only clears the export flags and sets status -3. The
	    		// connection stays open, and the 50000-byte reads go back to header parsing.
	    		if(this.isInExportProcess()){
	    			long timeout = (System.currentTimeMillis() - this.exportConfigStartTimeStamp) / 1000;
	    			if(timeout >= this.exportTimeOutSec){
	    				this.resetExportConfigFlag();
    					setConfigStatus(-3);
	    			}
	    		}
    	    	
    	    	// Interest is recomputed each pass, so a SendCommand set during the previous pass,
    	    	// from a reply or a request method, gets a writable event within one select cycle.
    	    	if(sc != null && sc.isOpen())
    	    	{
    	    			if(SendCommand >= 0)
    	    				mainKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    	    			else
    	    				mainKey.interestOps(SelectionKey.OP_READ);
    	    	}else {
    	    		// A channel that is gone or closed, for example after a failed read or write,
    	    		// ends the loop here. A running upgrade is reported and finished first.
    	    		if(sc == null)
    	    			LazyLog.warning(this, "[ProcessThreadTCP] End tcp thread,socket null;");
    	    		else 
    	    			LazyLog.warning(this, "[ProcessThreadTCP] End tcp thread,socket is not open;"); 
    	    		
    	    		if (this.isInUpgradeProcess()) {
    	    			upFwReporter.setUpgradeStatus(-99);
    	    			finishUpgradeFirmware();
					}

    	    		stop = true;
    	    		break;
    	    	}
    	    	    	    				    	    	    				    	
    			// The 200 ms cap lets the timer checks above run several times per second even
    			// when the device sends nothing.
    			selector.select(200);
    			Set<SelectionKey> selectedKeys = selector.selectedKeys();
    			Iterator<SelectionKey> it = selectedKeys.iterator();

    			while(it.hasNext())
    			{
    				SelectionKey key = it.next();
    				// Reading takes precedence: a key that is both readable and writable is only
    				// read on this pass, and the write waits for the next select.
    				if(key.isValid())
    				{
    					boolean processRet = false;
    					if(key.isReadable())
    					{
    						processRet = processPacket(tlschannel);
    					}
    					else if(key.isWritable())
    					{
    						processRet = processSendPacket(tlschannel);
    					}
    					
        				// A false result from either handler closes the connection. The loop then
        				// ends on a later pass, when it finds the channel no longer open.
        				if(!processRet)
        				{
        					sc.close();
        					LazyLog.debug(this, "[ProcessThreadTCP] processPacket or processSendPacket(sc)-TCP read error... mac: " + mac);
        					closeSocketProc(selector, mainKey);    
        					break;
        				}
        			}
    				
    				// Selected keys stay in the set until removed. Without this removal the same
    				// readiness would be handled again after the next select.
    				it.remove();
    			}
    			selectedKeys.clear();    			
    		}
		} catch (IOException e1) {
			LazyLog.warning(this, "[ProcessThreadTCP] IOException" + e1.getMessage());
			e1.printStackTrace();
		}
		
		// A positive status in the upgrade run queue means the upgrade was still active; it is
		// marked with -98 so the monitor sees the disconnect.
		if(mac != null)
		{
			HashMap<String, UpgradeFwProc> runUpgradeQueue = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
			UpgradeFwProc delTarget 	= runUpgradeQueue.get(mac);
			if(delTarget != null && delTarget.getStatus() > 0){
				LazyLog.trace(this, "[ProcessThreadTCP] [upFw][" + mac + "][ProcessThreadTCP] disconn stat[" + -98 + "]");
				delTarget.setStatus(-98);
			}
			if(DeviceStore.getInstance().getTCPThread(mac) != null)
				DeviceStore.getInstance().removeTCPThread(mac);
			
			this.closeExportFileStream();
		}
        
		// The device's UDP thread is told to stop, then polled every 100 ms for up to 10 seconds
		// until it reports itself dead.
		try
		{
    		ProcessThreadUDP ptUDP = DeviceStore.getInstance().getUDPThread(mac);
    		if(ptUDP != null)
    		{
    			long currentTime = System.currentTimeMillis();
    			ptUDP.stop = true;
    				
    			while(!ptUDP.isDead())
    			{
    				try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    					    				    			
    				if(System.currentTimeMillis() - currentTime > 10000)
    				{
    					LazyLog.warning(this, "[ProcessThreadTCP] kill udp thread time out" + mac);				    					
    					break;
    				}
    				
    				if(ptUDP == null || ptUDP.isDead())
    					break;
    			}
    		}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// dead is set in finally, so threads waiting in addSelfToTCPThreads are released even
			// when the UDP shutdown throws.
			dead = true;
			closeSocketProc(selector, mainKey);
			LazyLog.debug(this, "[ProcessThreadTCP] " + mac + " TCP thread finished.");
		}

		// A zero sample with the current time is appended to every history list, so the device
		// history shows the disconnect as a point with zero signal and traffic.
		Device deviceModel = null;
		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
		if(devCtrl!= null){
			synchronized (devCtrl) {
				deviceModel = devCtrl.getDeviceData();
				if(deviceModel != null){
					deviceModel.timestampArray.add(new Timestamp(System.currentTimeMillis()));
					deviceModel.rssiArray.add(0);
					deviceModel.cellularModeArray.add(0);
					deviceModel.txArray.add(0);
					deviceModel.rxArray.add(0);	

				}
			}
		}
    }      
      
	/**
	 * SelectionKey.cancel and Selector.close have no effect when repeated, which lets this run
	 * several times during shutdown. The null assignments to the parameters only change local
	 * copies.
	 */
	private void closeSocketProc(Selector selector, SelectionKey mainKey)
	{
		if(mainKey != null)
		{
			mainKey.cancel();
			mainKey = null;
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			selector = null;
		}
		if(sc != null)
		{
			if(sc.isOpen())
			{
				try {
					// Linger is switched off so close returns at once instead of blocking for the
					// linger time set in run.
					sc.socket().setSoLinger(false, 0);
					sc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally
				{
					sc = null;
				}
			}
		}
		// The TLS wrapper is closed separately because the raw channel may already be closed or
		// null at this point.
		if(tlschannel != null && tlschannel.isOpen()) {
			try {
				tlschannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The previous arrival time is kept, so run can measure the gap between the two most recent
	 * packets as well as the silence since the last one.
	 */
	private void updateAliveTime(){
		preReceiveAliveTime = receiveAliveTime;
		receiveAliveTime = System.currentTimeMillis();
	}
	
	/**
	 * Writes one chunk of export body to the file. totalReadExportLen already includes this chunk
	 * when the method is called.
	 */
	private boolean applyExportData2File(FileOutputStream fos,ByteBuffer bb){

		if(fos == null){
			LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] fos null");
        	return false;
        }
		
		if(bb == null){
			LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] bb null");
			return false;
		}
		
    	FileChannel fc = fos.getChannel();
    	if(fc == null){
    		LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] fc null");
    		return false;
    	}
    	
    	// Bytes beyond the announced size are cut from the chunk. Example: configFileLen 1000 and
    	// a 500-byte chunk bringing the total to 1200: the limit drops by 200 and only 300 bytes
    	// are written.
    	if(this.totalReadExportLen > configFileLen){
    		LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] recv too more[" + this.totalReadExportLen + "]");
			bb.limit(bb.limit() - (this.totalReadExportLen - this.configFileLen));
			this.totalReadExportLen = configFileLen;
    	}else if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)){
    		LazyLog.debug(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] recv[" + this.totalReadExportLen + "]");
    	}
    	
    	try
    	{
    		int writeLen = fc.write(bb);
    		if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
    			LazyLog.debug(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] write len[" + writeLen + "]");
    	} catch (IOException e) {
    		e.printStackTrace();
        	LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "] write export file failed: " + e.toString());
    		return false;
    	}
    	
    	// Export traffic counts as a received packet, so a long transfer keeps the receive times
    	// fresh.
    	this.updateAliveTime();
    	
		return true;
	}

	/**
	 * The path is computed only once per thread and then reused. For MAC "aa:bb:cc:dd:ee:ff" it is
	 * TEMP_FILE_PATH followed by "aabbccddeeff.txt".
	 */
	private boolean createExportFileStream(){
		this.totalReadExportLen = 0;
		if(exportConfigFilePath.length() <= 0){
			this.exportConfigFilePath = OcmConfig.TEMP_FILE_PATH + mac.replaceAll(":", "") + ".txt"; 
		}
		
		File fileConf = new File(exportConfigFilePath);
		// An existing file from an earlier export is deleted first. If the delete fails, no stream
		// is opened and false is returned.
		if(fileConf.exists() ){
        	boolean ret = fileConf.delete();
        	if(!ret){
        		LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT]del file failed");
        		return false;
        	}
        	fileConf = new File(exportConfigFilePath);
        }
		
        // A stream that is already open is kept as is; otherwise a new file is created at the
        // path.
        if(exportFileOutputStream == null){
	        try {
				exportFileOutputStream = new FileOutputStream(fileConf);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT]open outStream ex: " + e.toString());
				return false;
			} 
        }
		return true;
		
	}

	public FileOutputStream getExportFileStream(){
		return this.exportFileOutputStream;
	}
	

	/**
	 * Returns true when no stream is open. The field is cleared in finally, so even a failed close
	 * leaves no stream for later writes.
	 */
	public boolean closeExportFileStream(){
		if(exportFileOutputStream == null)
			return true;
		
		try {
        	exportFileOutputStream.getChannel().close();
			exportFileOutputStream.close();
		} catch (IOException e1) {
			LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT]outStream ex: " + e1.toString());
			e1.printStackTrace();
			return false;
		}finally{
			exportFileOutputStream = null;
		}
		
		return true;
	}
    
    /**
     * Reads raw export body while startRecvConfFlag is set, up to 50000 bytes per call, with no
     * header parsing. Returning false closes the connection through run.
     */
    private boolean receiveConfigFromOnCell(TlsChannel sc){
    	int len = 0;
    	try {    		
        	ByteBuffer bb = ByteBuffer.allocate(50000);
	        
	        if((len = sc.read(bb)) > 0 ){
	        	this.totalReadExportLen += len;
	        	bb.flip();
	        	boolean ret = this.applyExportData2File(this.exportFileOutputStream, bb);
	        	if(!ret){
	        		this.resetExportConfigFlag();
					return false;
	        	}
	        }else if(len < 0){
	        	this.resetExportConfigFlag();
	        	this.closeExportFileStream();
	        	return false;
	        }
	        
	        // Once the announced size has been reached, the file is complete: readyToDownloadConf
	        // is set, receiving stops and configStatus becomes 0.
	        if(this.totalReadExportLen >= this.configFileLen){
	        	readyToDownloadConf = true;
	        	this.resetExportConfigFlag();
	        	setConfigStatus(0);
	        	this.closeExportFileStream();
	        	if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
	        		LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] success");
	        }
		} catch (NeedsReadException e){
			//do nothing
		} catch (NeedsWriteException e){
		} catch (Exception e) {
			LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] Access file failed" + e.toString());
			this.resetExportConfigFlag();
        	this.closeExportFileStream();
			return false;
		}
		
		return true;
    }
    

    /**
     * Clears only the receive state. Closing the file and setting configStatus are left to the
     * callers.
     */
    private void resetExportConfigFlag(){
    	this.setStartRecvConfFlag(false);
    	this.setInExportProcess(false);
    	this.totalReadExportLen = 0;
    }
    
    /**
     * Reads one chunk and interprets it as one packet. Returns true to keep the connection and
     * false to have run close it. During an export body the raw reader takes over.
     */
    private boolean processPacket(TlsChannel sc)
	{
		if(sc == null || !sc.isOpen())
		{
			LazyLog.warning(this, "[ProcessThreadTCP] TCP socket is closed or empty");
			return false;
		}
		
		try
		{
			int len = 0;
			ByteBuffer bb = ByteBuffer.allocate(50000);
			
			try {
				if(this.isStartRecvConfFlag()){
					return this.receiveConfigFromOnCell(sc);
				}
				
				len = sc.read(bb);
				// A read shorter than a 4-byte header ends the connection. This covers end of
				// stream (-1) as well as 0 to 3 bytes.
				if(len < 4)
				{
					if(len == -1)
					{
						LazyLog.warning(this, "[ProcessThreadTCP] TCP read len = -1, " + mac);
						return false;
					}
					else
					{
						LazyLog.warning(this, "[ProcessThreadTCP] TCP read len < 4, " + mac);
						return false;
					}
				}
			} catch (NeedsReadException need){
				return true;
			} catch (NeedsWriteException e){				
				return true;
	     	} catch (Exception e) {
		    	LazyLog.warning(this, "[ProcessThreadTCP] TCP socket read() exception, " + e.getLocalizedMessage());
				return false;
			}  
			
			try {
				// The first packet only identifies the device: its first six bytes are the MAC,
				// and the rest is not parsed. A first packet shorter than six bytes closes the
				// connection.
				if (waitfirstPacketArrive) {
					
					LazyLog.debug(this, "[ProcessThreadTCP] First Packet arrived. ID: " + this.getId());
					if (len >= 6) {
						byte[] macByte = new byte[6];
						System.arraycopy(bb.array(), 0, macByte, 0, 6);

						mac = PacketUtil.getMac(macByte);
						addSelfToTCPThreads();

						waitfirstPacketArrive = false;
						
						
						// Request the device capability
						if(!this.resetConnection){
							LazyLog.debug(this, "[ProcessThreadTCP] Reset connection. ID: " + this.getId());
							this.sendGetCap();
						}
							
						
					} else {
						return false;
					}
					return true;
				}
			} catch (Exception e){
				LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "] firstPacketArrive exception= " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			
			// Only the bytes actually read are copied, so data.length equals the read length that
			// later handlers use to tell packet types apart.
			byte[] data = new byte[len];
			System.arraycopy(bb.array(), 0, data, 0, len);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			RetHeader rh = new RetHeader();
			if(rh.readBytes(dis))
			{						
				int functionCode = rh.getCode();
				// Traces every code except 112, and code-112 packets only when their header length
				// is under 8, so frequent longer 112 packets stay out of the trace.
				if(112 != functionCode)
					LazyLog.trace(this, "[ProcessThreadTCP] Recv D-TCP code: 0x" + Integer.toHexString(functionCode) );
				else if(rh.getDataLength() < 8)
					LazyLog.trace(this, "[ProcessThreadTCP] keep alive code: 0x" + Integer.toHexString(functionCode) + "[" + mac + "]" );
				
				// Any parsed packet counts as proof of life for the keep-alive timeout, not only
				// keep-alive replies.
				updateAliveTime();
				
				Device deviceNode = DeviceStore.getInstance().getDeviceNodeFromMemory(mac);
				deviceNode.setLastConnected(new Timestamp(receiveAliveTime));
				
				switch (functionCode) {
				case SendGetChallengeID:
	    			setUpGradeFWCheckPoint(System.currentTimeMillis());
	    			// A device that needs no login skips the login packet: it is treated as logged
	    			// in, and the deferred command is promoted at once.
	    			if(!deviceNode.isNeedLogin()){
	    				LazyLog.trace(this, "[ProcessThreadTCP] [rec challenge_id-> un-need login]" + this.isLoginSuccess());
	    				this.setLoginSuccess(true);
	    				this.setFinishCheckLogin(true);
	    				if(nextCmd != STATE_NONE)
	    					SendCommand = nextCmd;
	    			}
	    			else if ( getChallengeID(data)){
	    				LazyLog.trace(this, "[ProcessThreadTCP] [rec challenge_id-> go to login]");
		    			SendCommand = SendLogin;
	    			}else {
	    				LazyLog.trace(this, "[ProcessThreadTCP] [rec challenge_id-> fail, login :]" + this.isLoginSuccess());
		    			this.setLoginSuccess(false);
		    			this.setFinishCheckLogin(true);
		    		}
	    			this.setFinishConnection(true);
					return true;
				
				case SendLogin:
	    			setUpGradeFWCheckPoint(System.currentTimeMillis());
	    			// Only a reply status of 1 counts as success. The deferred command is promoted
	    			// whatever the status was.
	    			if(getLogin(data)){
	    				this.setLoginSuccess(true);
	    			}
	    			
	    			LazyLog.trace(this, "[ProcessThreadTCP] [login :]" + this.isLoginSuccess());
	    			this.setFinishCheckLogin(true);
	    			if(nextCmd != STATE_NONE)
    					SendCommand = nextCmd;
	    			return true;
	    			
				case SendSaveNRestart:
					break;

				case SendGetMac:
					break;
				case SendStartUpgradeFirmware:
					LazyLog.debug(this, "[ProcessThreadTCP] [dsc_UpgradeFirmware]");
	    			setUpGradeFWCheckPoint(System.currentTimeMillis());
					getUpgradeFirmware(data);
					return true;
				case SendConfExport:
					break;
				case ReadExportFile:
					break;
				case SendConfImport:
					break;
				
				// Code-112 packets carry a second header whose code selects the operation;
				// selfDefinedHeader handles them.
				case 112:					
					selfDefinedHeader(data);
					return true;
				default:
					break;
				}
			}
			else
			{
				// A header that does not parse is logged and skipped without dropping the
				// connection.
				LazyLog.warning(this, "[ProcessThreadTCP] [ProcessThreadTCP] [" + mac + "]read packet failed");
				return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LazyLog.warning(this, "[ProcessThreadTCP] ProcessPacket error");
			return false;
		}
		return true;
	}
    
	/**
	 * Builds and writes the packet for SendCommand, then picks the next state. Returns false only
	 * when no device record exists or the firmware file cannot be opened, which closes the
	 * connection.
	 */
	private boolean processSendPacket(TlsChannel sc)
	{
		if(getOnCellDevice() == null)
		{
			// The device record is looked up by lower-cased MAC. Without one the send cannot
			// proceed, so the connection is dropped.
			DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
			if(devCtrl == null)
				return false;
			
			synchronized (devCtrl) {
				setOnCellDevice(devCtrl.getDeviceData());	
			}			
		}
		
		byte[] data = null;
		IWPacketHeader header = new IWPacketHeader();		
		if(SendCommand >= 0 && StateCodeMap.get(SendCommand) != null && SendCommand != SendAliveCheck)
			LazyLog.trace(this, "[ProcessThreadTCP] Send DSCI TCP : " + StateCodeMap.get(SendCommand));
		
		try {
			Thread.sleep(1);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		
		switch(SendCommand)
		{
		case SendGetChallengeID:
			GetChallenge get = null;
			// The capability bit read from the code-9 reply decides whether the challenge request
			// includes loginName.
			if(loginWithUserNameFlag){
				get = new GetChallenge(loginName);
			}
			else {
				get = new GetChallenge();
			}
			data = get.getBytes();
			
			// A new challenge starts a new login check, so callers polling isFinishCheckLogin wait
			// again until the reply is handled.
			this.setFinishCheckLogin(false);
			break;
			
		case SendLogin:

			data = this.sendLogin();
			break;
			
		case SendSaveNRestart:
			data = this.saveAndRestart();
			break;
			
		case SendGetMac:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	0,
		 	  			 				1,
		 	  			 				0);
			data = header.get();
			break;
			
		// Starts an upgrade: opens the image, loads it fully into firmwareFileBuffer, then sends
		// the start command carrying the image length. If the file is missing nothing is sent and
		// the state falls back to STATE_WAIT.
		case SendStartUpgradeFirmware:			
			this.setFwFileReadIndex(0);
			this.setFwFileSendIndex(0);					
			File fileUpTmp = new File(getFileLocation());
			if(!fileUpTmp.exists())
			{
				LazyLog.warning(this, "[upFw][" + mac + "][File] rom file is empty: " + this.getFileLocation());
				break;
			}
			try
			{
				inputdata = new FileInputStream(fileUpTmp);
			}
			catch(FileNotFoundException ef)
			{
				ef.printStackTrace();
				LazyLog.warning(this, "[upFw][" + mac + "][send]file not found" + this.getFileLocation());
				// A file that cannot be opened ends the thread and marks the run queue entry with
				// -98 under the monitor's queue lock.
				stop = true;
				synchronized (UpgradeFwMonitor.lockUpgradeRunQ) {
					HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
					UpgradeFwProc upFwProc = upgradeFwDeviceRunQueue.get(getMac());

					if(upFwProc == null) {
						LazyLog.debug(this, "[upFw][" + mac + "][send]not in runQ");
					}
					else {
						upFwProc.setStatus(-98);
					}
				}
				return false;
			}
			LazyLog.trace(this, "[upFw][" + mac + "][send] init --- file path = " + this.getFileLocation() + " next index =" + this.getFwFileReadIndex() + " ---");
			
			this.setUpGradeFWCheckPoint(System.currentTimeMillis());
			this.setUpGradeFWStartTime(this.getUpGradeFWCheckPoint());
			boolean retPrepare = prepareFirmwareFileBuffer();
			if(!retPrepare){
				upFwReporter.setUpgradeStatus(-97);
				finishUpgradeFirmware();
				return false;
			}
			
			data = prepareStartUpgradeFwCmd();
			// Setting the flag before the state update below moves the next writable event to
			// SendFirmwareImageFile.
			setSendFwFlag(true);
			break;
    		
		case SendConfExport:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	1,
		 	  			 				1,
		 	  			 				0);
			data = header.get();			
			break;
		
		case ReadConfExport:
			break;
		case ReadExportFile:
			break;
			
		case SendConfImport:
			LazyLog.trace(this, "[ProcessThreadTCP] [" + mac + "][IMPORT] SendConfImport");
			data = this.sendSetImportFile();
			break;

		case SendEnableProxyTelnet:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	3,
		 	  			 				1,
		 	  			 				0);
			data = header.get();
			break;
			
		case SendRestartSystem:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	4,
		 	  			 				1,
		 	  			 				0);
			data = header.get();
			break;
			
		case SendTCPServerProxy:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	6,
		 	  			 				1,
		 	  			 				0);				 	  			 	  			
			data = header.get();
			break;
		
		case SendRealCOMProxy:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	7,
		 	  			 				1,
		 	  			 				0);				 	  			 	  			
			data = header.get();
			break;
		
		case SendRFC2217Proxy:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	8,
		 	  			 				1,
		 	  			 				0);
			data = header.get();
			break;
		case SendAliveCheck:
			// The capability flag from the code-9 reply chooses between the bare keep-alive header
			// (V1) and the header with IW code 19 (V2).
			if(pppRxRxFlag){
				data = this.sendAliveCheckV2();
				LazyLog.trace(this, "SendAliveCheck V2:"+ "["+mac+"]");
			}
			else{
				data = this.sendAliveCheckV1();
				LazyLog.trace(this, "SendAliveCheck V1:"+ "["+mac+"]");
			}
					
			break;
			
		case SendGetCap:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	9,
		 	  			 				1,
		 	  			 				0);
			data = header.get();
			this.setSendGetCapFlag(true);
			break;
		
		case dsc_IW_GetRssiValue:
			break;
		case dsc_IW_GetCurrentMode:
			break;
		case dsc_IW_RedirectOcmIp:
			break;
		case dsc_IW_SetOcmIp:
			break;
		case dsc_IW_GetGpsCoordinates:
			break;
			
		case SendResetConnection:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	11,
		 	  			 				1,
		 	  			 				0);
			data = header.get();
			break;
				
		// The message has the form "GET#" + number + "#" + device id + "@", and its length is
		// stored in the IW header before the text is appended.
		case dsc_IW_SendPhoneNumber:
			Device dev =  this.getOnCellDevice(); 	
			String mesg =  "GET#" + SMSMessage.TWILIO_NUMBER+"#"+dev.getDeviceId()+"@";	
			

			 	header.getHeader().set(112,
			 	  	1,
			 	  	4);
			 	header.getIwHeader().set(20,
			 	  	1,
			 	  	mesg.length());
			 
			 header.write(mesg.getBytes()); 
			 data = header.get(); 
			break; 
		// While sendFirmwareSegment succeeds, the checkpoint is refreshed and the state stays on
		// this step, so each writable event pushes more of the image. On failure the file is
		// closed and sending stops.
		case SendFirmwareImageFile:
			if(this.isSendFwFlag())
			{
				boolean ret = sendFirmwareSegment(sc);
				data = null;
				if(ret)
				{
					setUpGradeFWCheckPoint(System.currentTimeMillis());
					this.setSendFwFlag(true);
				}
				else{
					if(inputdata != null){
						try {
							inputdata.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					inputdata = null;
					this.nextCmd = STATE_WAIT;
					this.setSendFwFlag(false);
				}
			}
			break;
		// Sends the raw configuration bytes right after the import header. Clearing the flag first
		// makes the state go to STATE_WAIT afterwards.
		case SendConfImportStart:
			this.startSendConfFlag = false;
			data = importConfData;
			break;
			
		// Same IW code 6 as SendTCPServerProxy, but with 0 instead of 1 in the second field.
		case SendTCPServerProxyDisable:
			header = new IWPacketHeader();
			header.getHeader().set(112,
					 	  			 	1,
					 	  				4);
			header.getIwHeader().set( 	6,
		 	  			 				0,
		 	  			 				0);
				 	  			 	  			
			data = header.get();
			break;
		}
		
		// One write is attempted per call. A short or failed write is logged and the state below
		// still advances.
		if(data != null)
		{						
			try
			{						
				int writeSize = 0;
				
				ByteBuffer bb = ByteBuffer.wrap(data);  
				
				writeSize = sc.write(bb);
				    
				if(writeSize != data.length)
				{
					LazyLog.warning(this, "[ProcessThreadTCP] [Send] data size less: " + writeSize + ", [" + data.length + "]");
				}
				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				LazyLog.warning(this, e.toString() + ": " + mac);				
			} 
		}
		
		// Chooses the next state: raw import data, then further firmware writes, and otherwise
		// idle. Example: after sendRestartSystem and a no-login challenge reply, SendCommand is
		// 10; once that packet is sent, nextCmd becomes STATE_NONE and SendCommand becomes
		// STATE_WAIT.
		if(startSendConfFlag){
			SendCommand = SendConfImportStart;
		}else if (this.isSendFwFlag()) {
			SendCommand = SendFirmwareImageFile;
		}else{
			if(SendCommand == nextCmd)
				nextCmd = STATE_NONE;
			SendCommand = STATE_WAIT;
		}
		return true;
	}

	/**
	 * Resetting aliveCheck restarts the 30-second interval, and sendAliveFlag arms the keep-alive
	 * timeout check in run.
	 */
	private void sendKeepAlive(){
		aliveCheck = System.currentTimeMillis();
		sendAliveFlag = true;
		SendCommand = SendAliveCheck;
	}
	
	private byte[] sendAliveCheckV1()
	{
		byte[] data = null;
		IWPacketHeader header = new IWPacketHeader();
		// The outer header has data length 0 and no IW header, which gives the shortest keep-alive
		// packet.
		header.getHeader().set(112,1,0);
	 	header.setIwHeader(null);
		data = header.get();
		return data;
	}
	
	private byte[] sendAliveCheckV2()
	{
		byte[] data = null;
		IWPacketHeader header = new IWPacketHeader();
		header.getHeader().set(112,
				 	  			 	1,
				 	  				4);
	 	// A reply with IW code 19 is decoded in selfDefinedHeader as a keep-alive report that
	 	// includes the PPP counters.
	 	header.getIwHeader().set( 	19,
 	  			 					1,
 	  			 					0);		
		data = header.get();
		return data;
	}
	
	/**
	 * Loads the whole image in one read call into an array sized by getFileLength(), the length
	 * supplied by the caller rather than measured from the file. The stream is closed afterwards.
	 */
	private boolean prepareFirmwareFileBuffer(){
		byte[] segmentData = null;
		
		firmwareFileBuffer = null;
		
		if(getFileLocation() == null)
			return false;
		if(getFileLocation().equals("")){
			LazyLog.warning(this, "[upFw][" + mac + "]file is empty: ");
			return false;
		}
		
		try
		{
			if(inputdata == null)
			{
				LazyLog.warning(this, "[upFw][" + mac + "] file is empty!");
				return false;
			}
			int fileSize = this.getFileLength();
			segmentData = new byte[fileSize];
			inputdata.read(segmentData, 0, fileSize);
			
			firmwareFileBuffer = ByteBuffer.wrap(segmentData);
			
			if(inputdata != null){
				try {
					inputdata.close();
					inputdata = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
		}
		catch(FileNotFoundException e)
		{
			LazyLog.warning(this, "Can't open file" + this.getFileLocation() + " form" + this.getMac());
			return false;
		}
		catch(IOException ie)
		{
			LazyLog.warning(this, "InPutdata.read error" + this.getFileLocation() + " form" + this.getMac());
			try {
				inputdata.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ie.printStackTrace();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Writes as much of the remaining buffer as the TLS channel accepts; the buffer position
	 * remembers progress between calls. TLS retry exceptions return true, so the write is repeated
	 * on a later event.
	 */
	private boolean sendFirmwareSegment(TlsChannel sc){
		
		if(this.getFileLocation() == null){
			LazyLog.warning(this, "[upFw][send][" + mac + "]file location is empty: ");
			return false;
		}
		if(this.getFileLocation().equals("")){
			LazyLog.warning(this, "[upFw][send][" + mac + "]file is empty: ");
			return false;
		}
		// fwFileSendIndex is reset to 0 when an upgrade starts, so these index checks end sending
		// only when they match or pass the file length.
		if(this.getFileLength() == getFwFileSendIndex()){
			LazyLog.debug(this, "[upFw][send][" + mac+ "] finish send");
			return false;
		}
		
		if(this.getFileLength() < getFwFileSendIndex()){
			LazyLog.debug(this, "[upFw][send][" + mac+ "] send index > file length");
			return false;
		}

		if(getFwFileSendIndex() > getFileLength()){
			LazyLog.warning(this, "[upFw][send][" + mac + "]wrong File length");
			return false;
		}
		
		if(firmwareFileBuffer == null)
		{
			LazyLog.warning(this, "[upFw][send][" + mac + "] file is empty!" );
			return false;
		}
						
		try {			
			sc.write(firmwareFileBuffer);
			return true;
		} catch (NeedsReadException e){
			return true;
		} catch (NeedsWriteException e){
			return true;
	     } catch (Exception e) {
	    	 e.printStackTrace();
	    	 LazyLog.warning("[fwUP][ProcessThreadTCP] [" + mac + "]"  + this, e.toString() );
			 return false;
		} 

	}
	
	/**
	 * The outer header announces 8 bytes: a 4-byte IW header with code 5, followed by the 4-byte
	 * image length from getFileLength(). The same layout with IW code 2 is used for import.
	 */
	private byte[] prepareStartUpgradeFwCmd(){
		try  
		{			
			SendSetImportHeader header = new SendSetImportHeader();
			
			header.getHeader().set(112,
		 	  			 	1,
		 	  				8);
		 
			header.getIwHeader().set(5,
			 	  			 1,  				
			 	  			 4);
			 
			header.setLength(getFileLength());
			
			byte[] data = header.get();
			
			return data;		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Keeps the data for the later SendConfImportStart step and resets importResult to 0. preState
	 * lets short replies be read as the import result.
	 */
	public void sendImportConf(byte[] data){
		this.setInImportProcess(true);
		importConfData = data;
		
		SendCommand = SendGetChallengeID;
		nextCmd = SendConfImport;
		preState = SendConfImport;
		importResult = 0;
	}
	
	public void sendEnableTcpProxy(){
		SendCommand = SendGetChallengeID;
		nextCmd = SendTCPServerProxy;
	}
	
	public void sendEnableRealCOM(){
		SendCommand = SendGetChallengeID;
		nextCmd = SendRealCOMProxy;
	}
	
	public void sendEnableRFC2217(){
		SendCommand = SendGetChallengeID;
		nextCmd = SendRFC2217Proxy;
	}
	
	public void sendEnableTcpProxyStop(){
		SendCommand = SendGetChallengeID;
		nextCmd = SendTCPServerProxyDisable;
	}
	
	/**
	 * With no deferred command, only the challenge and login exchange runs, and isFinishCheckLogin
	 * and isLoginSuccess report its outcome.
	 */
	public void sendTestLogin(){
		
		this.setFinishCheckLogin(false);
		SendCommand = SendGetChallengeID;
		nextCmd = STATE_NONE;
	}
	
	public void sendPhoneNumber(){
		SendCommand = SendGetChallengeID;
		nextCmd = dsc_IW_SendPhoneNumber;
	}
	
	/**
	 * Stops keep-alive timeouts and marks the upgrade as running, so the checkpoint and total
	 * upgrade limits in run apply from this point on.
	 */
	public void startUpgradeFirmware(String filePath, int fileSzie){
		
		this.sendAliveFlag = false;
		this.setUpGradeFWCheckPoint(System.currentTimeMillis());
		setStartUpgradeTime(this.getUpGradeFWCheckPoint());
		this.setFwFileReadIndex(0);
    	this.setFwFileSendIndex(0);    	
    	this.setFileLocation(filePath);
    	this.setFileLength(fileSzie);	
    	this.setUpgradingFirmware(true);
    	
    	if(upFwReporter == null)
    	{
    		upFwReporter = new UpgradeFwReport(this.mac);
    		LazyLog.debug(this, "[ProcessThreadTCP] [upFw][ProcessThreadTCP] new upgradeFw repo: " + this.mac);	
    	}
    	// The reporter is reinitialised with the new file path, so progress from an earlier
    	// upgrade does not carry over.
    	upFwReporter.initUpgradeRepo(filePath);
    	
		SendCommand = SendGetChallengeID;
		nextCmd = SendStartUpgradeFirmware;
		preState = nextCmd;
	}

	/**
	 * Clears the upgrade flag and asks DeviceStore to stop all connections for this MAC.
	 */
	public void finishUpgradeFirmware(){
		this.setUpgradingFirmware(false);
		DeviceStore.getInstance().stopAllConnection(mac);
	}
	
	/**
	 * Setting resetConnection before the first packet arrives stops that packet from queueing the
	 * capability request over this command. A reply with IW code 11 then sets stop.
	 */
	public void sendResetConnection(){
		this.resetConnection = true;
		SendCommand = SendGetChallengeID;
		nextCmd = SendResetConnection;
		preState = nextCmd;
	}
	
	public void sendGetCap(){
		SendCommand = SendGetChallengeID;
		nextCmd = SendGetCap;
		preState = nextCmd;
	}
	
	/**
	 * Builds the import header announcing importConfData.length, and sets startSendConfFlag so the
	 * data follows on the next writable event. If importConfData is null, the exception path
	 * returns null and nothing is sent.
	 */
	private byte[] sendSetImportFile()
	{
		try
		{
			int fLen = importConfData.length;
			
			SendSetImportHeader header = new SendSetImportHeader();
			
			header.getHeader().set(112,
		 	  			 	1,
		 	  				8);
		 
			header.getIwHeader().set(2,
			 	  			 1,  				
			 	  			 4);
			 
			header.setLength(fLen);
			
			byte[] data = header.get();
			
			startSendConfFlag = true;
			
			return data;		
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	private byte[] sendOCMPhoneNumber()
	{
		try
		{
			Device dev =  this.getOnCellDevice(); 	
			String mesg = "#"+ SMSMessage.TWILIO_NUMBER+"#"+dev.getDeviceId()+"@";			
			SendSetImportHeader header = new SendSetImportHeader();
			
			header.getHeader().set(112,
		 	  			 	1,
		 	  				8);
		 
			header.getIwHeader().set(20,
			 	  			 1,  				
			 	  			 4);
			 
			header.setLength(mesg.length());
			
			header.write(mesg.getBytes());
			
			byte[] data = header.get();
						
			return data;		
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	private byte[] sendUpgradeConfig()
	{
		return null;
	}

	
	private byte[] sendReadConfig()
	{
		return null;
	}
	
	/**
	 * Returns null, so the SendSaveNRestart state writes nothing and moves straight to STATE_WAIT.
	 */
	private byte[] saveAndRestart()
	{
		return null;
	}
	
	/**
	 * Without a hash from getChallengeID, null is returned and the SendLogin state sends nothing.
	 */
	private byte[] sendLogin()
	{
		if(loginMD5 == null)
			return null;
		
		Login login = new Login();
		login.setMd5Hash(loginMD5);
		return login.getBytes();
	}
	
	/**
	 * Only an exact 4-byte reply is read: its status is stored and the start state is set again.
	 * Any other length is ignored, and the result is always true.
	 */
	private boolean getUpgradeFirmware(byte[] data){
		if(data.length == 4){			
			RetHeader rh = new RetHeader();
        	ByteArrayInputStream bai = new ByteArrayInputStream(data);
        	DataInputStream dis = new DataInputStream(bai); 
        	rh.readBytes(dis);
        	upgradeFWStatus = rh.getStatus();
        	SendCommand = SendStartUpgradeFirmware;
		}
		return true;
	}
	

	private boolean getLogin(byte[] data)
	{
		if(data.length >= 4)
		{
			RetHeader rh = new RetHeader();
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai); 
			rh.readBytes(dis);
			if(rh.getStatus() == 1)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Prepares loginMD5 from the challenge reply and returns true for 8-byte or 4-byte replies,
	 * false for any other length. An 8-byte reply hashes either the challenge id alone or the
	 * password bytes followed by the id bytes.
	 */
	private boolean getChallengeID(byte[] data)
	{
		try
		{
			if(data.length == 8){				
    			GetChallengeRet ret = new GetChallengeRet();
    			ret.write(data);
    			byte[] c_id = PacketUtil.IntToByteArray(ret.getNextID());
    			
				Device dev =  getOnCellDevice(); 	
    			// With no device record, no login requirement or no password, only the challenge
    			// id bytes are hashed. With a three-byte password, the hash input is those three
    			// bytes followed by every byte of c_id.
    			if(dev == null || !dev.isNeedLogin() || dev.getWebConsolePwd() == null){
    				loginMD5 = PacketUtil.getMD5(c_id);
    				// Concatenating an array to a string gives only its type and identity hash, so
    				// these debug lines do not show the bytes.
    				LazyLog.debug(this, "[Password MD5] : " + c_id.toString());
    			}
    			else{
    				String value = dev.getWebConsolePwd();
    				byte[] pwd = value.getBytes();
    				byte [] all = new byte[pwd.length + c_id.length];
    				System.arraycopy(pwd, 0, all, 0, pwd.length);
    				System.arraycopy(c_id, 0, all, pwd.length, c_id.length);
    				loginMD5 = PacketUtil.getMD5(all);
    				LazyLog.debug(this, "[Password MD5] : " + all.toString());
    			}
    			
    			return true;
    		}else if (data.length == 4) {
    			Device dev =  getOnCellDevice(); 	
    			if(dev == null || !dev.isNeedLogin() || dev.getWebConsolePwd() == null){
    				LazyLog.debug(this, "[no password MD5]");
    			}
    			else{
    				String value = dev.getWebConsolePwd();
    				byte[] pwd = value.getBytes();
    				byte [] all = new byte[pwd.length];
    				System.arraycopy(pwd, 0, all, 0, pwd.length);
    				loginMD5 = PacketUtil.getMD5(all);
    				LazyLog.debug(this, "[Password MD5] : " + all.toString());
    			}
    			return true;
    		}else
    			return false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Handles an IW code-5 progress report. The reporter consumes the rest of the stream, and the
	 * result is checked against the run queue and the expected image length. The caller ignores
	 * the returned value.
	 */
	private boolean recv_dsc_IW_UpgradeFW_handler(DataInputStream dis)
	{
		upFwReporter.readBytes(dis);		
		
		HashMap<String, UpgradeFwProc> upgradeFwDeviceRunQueue = DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue();
		UpgradeFwProc upFwProc = upgradeFwDeviceRunQueue.get(mac);
		
		if(upFwProc == null){
			LazyLog.warning(this, "[upFw][" + mac + "][ProcessThreadTCP] upFwProc is null");
			upFwReporter.setUpgradeStatus(88);
			DeviceStore.getInstance().stopAllConnection(mac);
			return false;
		}
		
		// A device-reported length that differs from the local image length stops the upgrade,
		// idles the state and tears down the device's connections.
		if(upFwReporter.getDataLength() != this.getFileLength()){
			LazyLog.warning(this, "[upFw][" + mac + "][file]wrong file len");
			SendCommand = IdleSendCommnad;
			upFwReporter.setUpgradeStatus(88);
			DeviceStore.getInstance().stopAllConnection(mac);
			return false;
		}
		
		//first response
		if(upFwReporter.getFwReceivedIndex() == 0)
		{
			this.setSendFwFlag(true);
			SendCommand = SendFirmwareImageFile;
			LazyLog.debug(this, "[upFw][" + mac + "][ProcessThreadTCP] [send] Start");
		}	    												
		
		LazyLog.trace(this, "[upFW][" + upFwProc.getMacAddress() + "][ProcessThreadTCP] "
					+ "[runQ], %[" + upFwProc.getPercent()
					+ "], idx[" + upFwProc.getSendIndex()
					+ "], stat[" + upFwProc.getStatus() + "]");
		
		// A negative reporter status ends the upgrade. Below 100 percent nothing changes, and at
		// 100 percent with status 0 the upgrade finishes and the image buffer is released.
		if(upFwReporter.getUpgradeStatus() < 0){
		
			LazyLog.warning(this, "[upFw][" + mac + "][ProcessThreadTCP]  failed err: "  + upFwProc.getStatus());
			finishUpgradeFirmware();
			if(inputdata != null){
				try {
					inputdata.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
			
		}
		else if(upFwReporter.getUpgradeFWPercent100() < 100){
			return true;
		}
		else if(upFwReporter.getUpgradeFWPercent100() >= 100) {
			
			LazyLog.trace(this, "[upFW][" + upFwProc.getMacAddress() + "][ProcessThreadTCP] "
					+ "[runQ], %[" + upFwProc.getPercent()
					+ "], idx[" + upFwProc.getSendIndex()
					+ "], stat[" + upFwProc.getStatus() + "]");
			
			if(upFwReporter.getUpgradeStatus() == 0) {
				
				finishUpgradeFirmware();
				LazyLog.debug(this, "[upFw][" + mac + "][ProcessThreadTCP]  Success.");					
				if(inputdata != null){
					try {
						inputdata.close();						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
					
				if(firmwareFileBuffer != null)
				{
					firmwareFileBuffer.clear();
					firmwareFileBuffer = null;
				}
			
				return true;								
			}
		}
		
		return true;
	}
	
	/**
	 * Parses a code-112 packet. Eight or more bytes hold an outer and an IW header, read in
	 * sequence and dispatched on the IW code; shorter packets are keep-alive V1 replies or import
	 * results.
	 */
	private void selfDefinedHeader(byte [] data)
	{
		byte[] tmp = null;
		
		if(data.length >= 8)
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			RetHeader rh = new RetHeader();
			RetHeader iwRh = new RetHeader();
	    	rh.readBytes(dis);
	    	iwRh.readBytes(dis);
	    		    	
	    	LazyLog.trace(this, "Recv IW header: 0x" + Integer.toHexString(iwRh.getCode()) );
	    	
	    	DeviceCtrl devCtrl = null;
	    	Device deviceModel = null;
	    	
	    	switch(iwRh.getCode())
	    	{
	    	// MAC reply: the outer 4-byte header is stripped before parsing. Without a device
	    	// record, this waits for the UDP thread to report a nonzero opmode, polling every 500
	    	// ms for up to 101 sleeps (about 50 s) on this thread.
	    	case 0:
    			setSendGetCapFlag(false);    			
    			tmp = new byte [data.length - 4];
					System.arraycopy(data, 4, tmp, 0, tmp.length);
					getMacProcess(tmp);
    			
					devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac.toLowerCase());
					int waitTime = 0;
					if(devCtrl == null)
					{
						ProcessThreadUDP pt = null;
						while(true)
						{
							pt = DeviceStore.getInstance().getUDPThread(mac);
							Device deviceData = null;
							if(pt != null)
							{
								deviceData = pt.getDeviceModel();
								if(deviceData.getOpmode() != 0)
									break;
							}
							try
							{
								if(waitTime++ > 100)
									break;
								Thread.sleep(500);
							}
							catch(Exception e)
							{
								continue;
							}
						}
						
						if(pt != null)
							deviceModel = pt.getDeviceModel();
						else
							LazyLog.warning(this, "Can't find DSCI UDP Thread of device, Data Base either");
					}
					// Opmode 2, 10 or 20 queues the matching proxy command behind a new login.
					// When a DeviceCtrl already existed, deviceModel stays null and nothing is
					// queued.
					if(deviceModel != null)
					{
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
	        			default:
							break;
		            }
					}
	    		break;
	    	// Export header: the outer 4 bytes are stripped, and the export timeout restarts from
	    	// now.
	    	case 1:
    			tmp = new byte [data.length - 4];
					System.arraycopy(data, 4, tmp, 0, tmp.length);
					getExportFile(tmp);
					exportConfigStartTimeStamp = System.currentTimeMillis();
	    		break;
	    	case 2:
	    		LazyLog.debug(this, "[ProcessThreadTCP] [" + mac + "]export status==" + iwRh.getStatus());
	    		
	    		if(iwRh.getStatus() == 1)
	    			setImportResult(1);
	    		else
	    			setImportResult(-3);
	    		break;
	    	case 3:	    			    			    			    			    			    	
    			this.setTelnetEnable(true);
	    		break;
	    	case 6:	    			
	    			setDataProxyEnable(true);
	    		break;
	    	case 7: 
	    			setDataProxyEnable(true);
	    		break;
	    	case 8:	    			
	    			setDataProxyEnable(true);
	    		break;
	    	// Progress reports refresh both the keep-alive clock and the upgrade checkpoint. The
	    	// report body is parsed only when at least 9 bytes are present.
	    	case 5:	    				    			
	    			setAliveCheck(System.currentTimeMillis());
	    			this.setUpGradeFWCheckPoint(System.currentTimeMillis());
    				if(data.length >= 9)
        				if(!recv_dsc_IW_UpgradeFW_handler(dis)){
        					
        				}
	    		break;
	    	case 19:
	    		
	    		

					devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
					
					if(devCtrl == null)
						break;
					ReceiveKeepAlive keepAlive = new ReceiveKeepAlive();
					// The PPP capability bit tells ReceiveKeepAlive whether the packet carries the
					// tx and rx counters.
					keepAlive.readBytes(dis,devCtrl.getDeviceData().getCap().isPPPtxrx());
					if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
						LazyLog.info(this, "[D-TCP][" + mac + "] + OPCodeTCP.dsc_IW_ReceiveKeepAlive");
					System.out.println("OPCodeTCP.dsc_IW_ReceiveKeepAlive");
					// The device model is updated under the DeviceCtrl lock, so the five history
					// lists stay the same length for other threads using that lock.
					if(devCtrl!= null){
						synchronized (devCtrl) {
							deviceModel = devCtrl.getDeviceData();
							if(deviceModel != null){
								deviceModel.setRssi(keepAlive.getRssi());
								deviceModel.setCelluarMode(keepAlive.getModeInt());
								deviceModel.timestampArray.add(new Timestamp(System.currentTimeMillis()));
								deviceModel.rssiArray.add(keepAlive.getRssi());
								deviceModel.cellularModeArray.add(keepAlive.getModeInt());
								deviceModel.txArray.add(keepAlive.getTx());
								deviceModel.rxArray.add(keepAlive.getRx());
							}
						}
					}
					
					if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
						LazyLog.info(this, "[D-TCP][" + mac + "] rssi=" + deviceModel.getRssi() + ", mode=" + deviceModel.getCellularMode()
						+"tx = "+ deviceModel.txArray.get(deviceModel.txArray.size() - 1)
						+"rx = "+deviceModel.rxArray.get(deviceModel.rxArray.size() - 1)
								);
				
	    		break;
	    	case 11:
	    		LazyLog.trace(this, "[ProcessThreadTCP] [" + mac + "]Reset connection success");
	    		stop = true;
	    		break;
	    		
	    	// Capability reply: the capability integer follows the two headers and is read only
	    	// when the packet holds at least 12 bytes. Otherwise the capability is 0.
	    	case 9:
	    		setSendGetCapFlag(false);
	    		if(data.length >= 12)
	    		{
	    			try {
						deviceCability = dis.readInt();
					} catch (IOException e) {
						deviceCability = 0;
						e.printStackTrace();
					}
	    		}
	    		else{
	    			deviceCability = 0;
	    		}
	    					
					devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
					// Locks the DeviceCtrl when one exists, otherwise this thread object, before
					// applying capability flags and marking the device online.
					synchronized (devCtrl != null ? devCtrl : this) {
						
						if(devCtrl != null){
							deviceModel= devCtrl.getDeviceData();
						}
						if(deviceModel != null){
							deviceModel.setCapbility(deviceCability);
							deviceModel.getCap().setCapability(deviceCability);
							this.upgradeFwAbleFlag = deviceModel.getCap().isUpgradeFw();
							this.pppRxRxFlag = deviceModel.getCap().isPPPtxrx();
							this.loginWithUserNameFlag = deviceModel.getCap().isLoginWithUserName();
						}
						this.setFinishConnection(true);
						LazyLog.debug(this, "[ProcessThreadTCP] [" + mac + "]receive cability =" + deviceCability + ",dataLen=" + data.length);
						DeviceStore.executeTime(mac, "[TIME_STAMP][ProcessThreadTCP] [END]");
						if(deviceModel!=null)
							deviceModel.setOnLine(true);
					}
			        
					// The MAC query follows the capability reply; its code-0 answer may then
					// enable a proxy.
					SendCommand = SendGetMac;
	    		break;
	    	default:
	    		break;
	    	}
		}
		else 
		{
			int dataLength = data.length;
    		ByteArrayInputStream bis = new ByteArrayInputStream(data);
    		DataInputStream dis = new DataInputStream(bis);
    		
    		if(dataLength < 4)
    			return;
    		
    		RetHeader rh = new RetHeader();
    		rh.readBytes(dis);
    		
    		if(112 != rh.getCode()){
    			LazyLog.warning(this, "[D-TCP][proto][" + mac + "]wrong code:"+rh.getCode());
    			return;
    		}
    		
		    Device deviceModel = null;
    		// A 6-byte packet is a V1 keep-alive report. Its values are applied and appended to
    		// the history in the same way as the V2 case above.
    		if(dataLength == 6) {
	    		ReceiveKeepAlive keepAlive = new ReceiveKeepAlive();
	    		keepAlive.readBytes(dis);
	    		    			
	    		DeviceCtrl devCtrl = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac);
	    		if(devCtrl != null){
	    			synchronized (devCtrl) {
	    				deviceModel = devCtrl.getDeviceData();
	    				if(deviceModel != null){
	    					deviceModel.setRssi(keepAlive.getRssi());
							deviceModel.setCelluarMode(keepAlive.getModeInt());
							deviceModel.timestampArray.add(new Timestamp(System.currentTimeMillis()));
							deviceModel.rssiArray.add(keepAlive.getRssi());
							deviceModel.cellularModeArray.add(keepAlive.getModeInt());
							deviceModel.txArray.add(keepAlive.getTx());
							deviceModel.rxArray.add(keepAlive.getRx());
	    					if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
	    						LazyLog.warning(this, "[D-TCP][" + mac + "] rssi=" + deviceModel.getRssi() + ", mode=" + deviceModel.getCellularMode());
	    				}
	    			}
	    		}
	    	}
	    	else {
	    		// Any other short reply, received after sendImportConf, is read as the import
	    		// status: 1 means success and anything else gives -4.
	    		if(preState == SendConfImport)
	    		{
	    			if(rh.getStatus() == 1)
	    				importResult = 1;
	    			else
	    				importResult = -4;
	    		}
	    	}
		}
	}

	/**
	 * Receives the export header with the outer header already stripped: a 4-byte IW header, then
	 * the file length, then possibly the first body bytes. Returns false and sets status -1 on a
	 * short or failing header.
	 */
	private boolean getExportFile(byte[] data)
	{					
		try
		{
			if(data.length >= 8){
				ByteArrayInputStream ba = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(ba);
				dis.readInt();
								
				// The length is sent in the opposite byte order to DataInputStream's big-endian
				// reading. Bytes 00 10 00 00 read as 0x00100000 and become 0x00001000, that is
				// 4096.
				int len = dis.readInt();
				len = Integer.reverseBytes(len);
				this.configFileLen = len;
				
				LazyLog.debug(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] data[" + data.length + "]f_len[" + this.configFileLen + "]");
				
				this.createExportFileStream();
				FileOutputStream outstream = this.getExportFileStream();
				
				if(outstream == null){
					throw new Exception("Export file not exisit");
				}
				
				// Body bytes in this packet go straight to the file. If they already cover the
				// whole length, the export completes without switching to raw reads.
				if(data.length > 8){
					byte[] tmp = new byte[data.length - 8];
					int readlen = dis.read(tmp);
					ByteBuffer bb = ByteBuffer.wrap(tmp);
					LazyLog.debug(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] data[" + data.length + "], read[" + readlen + "]");
					this.totalReadExportLen += readlen;
					applyExportData2File(this.exportFileOutputStream,bb);
					if(this.totalReadExportLen >= this.configFileLen){
						readyToDownloadConf = true;
						this.resetExportConfigFlag();
						setConfigStatus(0);
						this.closeExportFileStream();
						return true;
					}
				}
				
				// From now on processPacket passes every read to receiveConfigFromOnCell until the
				// announced length has arrived.
				this.setStartRecvConfFlag(true);
				setConfigStatus(2);	
				
				return true;
			}else{
				if(OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
					LazyLog.debug(this, "[ProcessThreadTCP] [" + mac + "][EXPORT] recv wrong len[" + data.length + "]");
				this.resetExportConfigFlag();
				setConfigStatus(-1);
				this.closeExportFileStream();
				return false;
			}			
		}
		catch(Exception e)
		{
			LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "][EXPORT]file ex: " + e.toString());
			this.resetExportConfigFlag();
			setConfigStatus(-1);
			this.closeExportFileStream();
			return false;
		}
	}
	
	/**
	 * Registers this thread under its MAC. It first waits up to 10 × 200 ms for the UDP thread,
	 * queueing a connection reset if none appears. It then stops any older thread for the same MAC
	 * and waits up to 20 × 200 ms for it to end.
	 */
	private void addSelfToTCPThreads(){
		if(mac != null && mac.length() > 0)
		{
			ProcessThreadUDP ptUDP = DeviceStore.getInstance().getUDPThread(mac);
			
			if(ptUDP == null) {
				
				int retryTime = 0;
				while(ptUDP == null && retryTime++ < 10){
					ptUDP = DeviceStore.getInstance().getUDPThread(mac);
					if(stop || ptUDP != null)
						break;
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(ptUDP == null || stop){
					LazyLog.warning(this, "[ProcessThreadTCP] [" + mac + "] UDP thread is null, prepare reset connection. ID: " + this.getId());
					this.sendResetConnection();
				}
			}
			
			ProcessThreadTCP ptTCP = DeviceStore.getInstance().getTCPThread(mac);
			LazyLog.debug(this, "[ProcessThreadTCP]  add self to map " + mac + " ID: " + this.getId());
			if(ptTCP != null)
			{
				LazyLog.trace(this, "[ProcessThreadTCP] [" + mac + "]Repeat DSCI TCP exist(same MAC), stop the tcp thread ID: " + this.getId());
				ptTCP.stop = true;
				
				int retryTime = 0;
				while(!ptTCP.isDead() && retryTime++ < 20){
					
					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				DeviceStore.getInstance().removeTCPThread(mac);	
			}
			DeviceStore.getInstance().addTcpThread(mac, this);

				DeviceStore.executeTime(mac, "[TIME_STAMP][ProcessThreadTCP] [START]  ID: "+this.getId());
		}
	}
	
	/**
	 * Handles the MAC reply. Data shorter than 10 bytes is ignored with true. The MAC is
	 * registered only when no thread is stored for it yet; otherwise the existing entry and
	 * this.mac stay unchanged.
	 */
	private boolean getMacProcess(byte[] data){
		try
		{
			if(data.length < 10)
				return true;
						
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
					
			GetMacRet ret = new GetMacRet();
			ret.write(data);				
			String mac = ret.getMacAsString();
			ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
			
			if(pt == null)
			{
				this.mac = mac;
				DeviceStore.getInstance().addTcpThread(mac, this);
				LazyLog.trace(this, "[ProcessThreadTCP] DSCI TCP Incoming mac: " + mac);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean isUpgradeFwAbleFlag() {
		return upgradeFwAbleFlag;
	}

	public void setUpgradeFwAbleFlag(boolean upgradeFwAbleFlag) {
		this.upgradeFwAbleFlag = upgradeFwAbleFlag;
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
	 * Returns the pending command code, not a connection status; negative values mean nothing is
	 * queued to send.
	 */
	public int getStatus() {
		return SendCommand;
	}

	/**
	 * Overwrites the pending command directly. A non-negative value makes the loop in run register
	 * write interest and send it.
	 */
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
		return this.loginSuccess;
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
	
	public boolean isInImportProcess() {
		return importFileFlag;
	}

	public void setInImportProcess(boolean stat) {
		this.importFileFlag = stat;
	}
	
	/**
	 * Keep-alives and their timeout are suspended during import, upgrade and export, so long
	 * transfers are not cut off by the keep-alive check in run.
	 */
	public boolean isAble2SendKeepAlive(){
		if(isInImportProcess()){
			return false;
		}
		
		if(isInUpgradeProcess()){
			return false;
		}
		
		if(isInExportProcess()){
			return false;
		}
		return true;
	}
	
	/**
	 * The upgrade counts as running while either upgrade send state is pending or the upgrade flag
	 * is set. This makes the checkpoint and total timeouts in run apply.
	 */
	public boolean isInUpgradeProcess(){

		if(this.SendCommand == SendFirmwareImageFile){
			return true;
		}else if(this.SendCommand == SendStartUpgradeFirmware ){
			return true;
		}else if (this.isUpgradingFirmware()) {
			return true;
		}
		
		return false;
	}

	public int getUpgradeTotalTimeOut() {
		return upgradeTotalTimeOut;
	}


	public void setUpgradeTotalTimeOut(int upgradeTotalTimeOut) {
		this.upgradeTotalTimeOut = upgradeTotalTimeOut;
	}
	
	/**
	 * Returns tcpLingerTimeout, which run uses both as the upgrade checkpoint limit and, plus
	 * five, as the linger time.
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


	public synchronized void setUpFwReporter(UpgradeFwReport upFwReporter) {
		this.upFwReporter = upFwReporter;
	}

	public boolean isUpgradingFirmware() {
		return upgradingFirmwareFlag;
	}


	public void setUpgradingFirmware(boolean upgradeFwFlag) {
		upgradingFirmwareFlag = upgradeFwFlag;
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
	 * Passes the index on to the reporter, when one exists, so both keep the same read position.
	 */
	public void setFwFileReadIndex(int fileIndex) {
		
		if(upFwReporter != null){
			upFwReporter.setImageFileReadIndex(fileIndex);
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
	 * Sets only the image length and location; the timers, flags and reporter stay as they were.
	 */
	public void setUpGradeFwFromProc(String dataLocation, int DataLen){
		setFileLength(DataLen);
		setFileLocation(dataLocation);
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
	 * Changes only the interval. iwKeeplifeTimeOut was computed from the initial interval when the
	 * object was created and does not follow this value.
	 */
	public void setKeepAlive(int sendIwKeeplifeIntrval) {
		this.sendIwKeeplifeIntrval = sendIwKeeplifeIntrval;
	}

	public int getKeepAlive() {
		return sendIwKeeplifeIntrval;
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
