/*
 * Runs as a Windows service under the Java Service Wrapper. main hands an instance to
 * WrapperManager, and its start callback does the setup in order: it lists IPv4 network cards into
 * three parallel static lists, reconciles the SERVER section of settings.ini against them, and
 * brings up the embedded Derby database (swapping in a newly installed database folder and
 * migrating data when needed). Only then does it launch a monitor thread and a status thread. The
 * stop callback tears these down in order and ends the service process through an external cleanup
 * tool. The card lists are shared state read by every IP/MAC lookup and by the ini reconciliation,
 * so loadNetworkCard must run before any of them. Other helpers start, stop and wait for a local
 * web server on port 8080 by running batch files, polling the task list and probing the port.
 */
package com.peldara.iw.windowsService;

import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.iw.tool.SString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

import test.DebugMain;

@SuppressWarnings("unused")
public class CentralMainService implements WrapperListener
{
	public static boolean serviceStop = false;
	public static final String CENTRAL_SERVICE_PROCESS = "central_service.exe";
	public static final String TOMCAT_PROCESS = "central_tomcat.exe";
	public static final String CENTRAL_PROCESS = "central_tool.exe";
	/**
	 * Parallel lists filled by loadNetworkCard: index i in networkCardsInfo, networkCardsIp and
	 * networkCardMAC describes the same address, so an index found in one list is used to read the
	 * others.
	 */
	private static List<String> networkCardsInfo = new ArrayList<String>();
	private static List<String> networkCardsIp = new ArrayList<String>();
	private static List<String> networkCardMAC = new ArrayList<String>();
	private static SystemMonitorThread monitorThread = null;
	private static InvokeDerby invokeDerby = null;
	/**
	 * Set by checkOldDataBase, and true only once a newly installed database folder has replaced
	 * the running one.
	 */
	public static boolean changedDB = false;
	/**
	 * Assigned in main before the wrapper starts; start() passes it to db_init and to the monitor
	 * thread.
	 */
	public static CentralMainService thisClass;
	public static SystemStatusThread ststusThread = null;
	public static boolean STOP_CENTRAL_SERVICE = false;
	/**
	 * initialNetworkInformation uses the two ONCELL keys for type 1 and the two USER keys for type
	 * 0.
	 */
	public static final String ONCELL_IP_KEY = "server_ip_oncell";
	public static final String ONCELL_CARD_KEY = "net_interface_oncell";
	public static final String USER_IP_KEY = "server_ip_user";
	public static final String USER_CARD_KEY = "net_interface_user";
	
	/**
	 * When settings.ini.old exists, its SERVER values are copied into settings.ini and the old
	 * file is deleted, so the migration runs only once.
	 */
	public CentralMainService()
	{
		try
		{
			File path = new File(".");
			File file = new File(path.getCanonicalPath() + "/" + "settings.ini.old");
			if (file.exists())
			{
		    	String server_ip_oncell = OcmConfig.getIniData_OLD("SERVER", "server_ip_oncell");
		    	String server_ip_user = OcmConfig.getIniData_OLD("SERVER", "server_ip_user");
		    	String interface_oncell = OcmConfig.getIniData_OLD("SERVER", "net_interface_oncell");
		    	String interface_user = OcmConfig.getIniData_OLD("SERVER", "net_interface_user");
		    	
		    	String twilio_number = OcmConfig.getIniData_OLD("SERVER", "twilio_number");
		    	String twilio_account_sid = OcmConfig.getIniData_OLD("SERVER", "twilio_account_sid");
		    	String twilio_auth_token = OcmConfig.getIniData_OLD("SERVER", "twilio_auth_token");

		    	String record_erase_start_time = OcmConfig.getIniData_OLD("SERVER", "record_erase_start_time");
		    	String block_action_mode = OcmConfig.getIniData_OLD("SERVER", "block_action_mode");
		    	String signal_record_enable = OcmConfig.getIniData_OLD("SERVER", "signal_record_enable");
		    	
		    	//store to new settings
		    	OcmConfig.setIniData("SERVER", "server_ip_oncell", server_ip_oncell);
		    	OcmConfig.setIniData("SERVER", "server_ip_user", server_ip_user);
		    	OcmConfig.setIniData("SERVER", "net_interface_oncell", interface_oncell);
		    	OcmConfig.setIniData("SERVER", "net_interface_user", interface_user);
		    	OcmConfig.setIniData("SERVER", "twilio_number", twilio_number);
		    	OcmConfig.setIniData("SERVER", "twilio_account_sid", twilio_account_sid);
		    	OcmConfig.setIniData("SERVER", "twilio_auth_token", twilio_auth_token);
		    	// The first seven keys are copied as read, but these last three only when
		    	// non-empty, so an empty old value leaves the current setting untouched.
		    	if( record_erase_start_time.isEmpty() == false)
		    	{
		    		OcmConfig.setIniData("SERVER", "record_erase_start_time", record_erase_start_time);
		    	}
		    	if( block_action_mode.isEmpty() == false)
		    	{
		    		OcmConfig.setIniData("SERVER", "block_action_mode", block_action_mode);
		    	}
		    	if( signal_record_enable.isEmpty() == false)
		    	{
		    		OcmConfig.setIniData("SERVER", "signal_record_enable", signal_record_enable);
		    	}
		    	
				//remove file
		    	file.delete();
			}
        } 
		catch (IOException e) 
		{
			e.printStackTrace();
        }
	}
	
	public static void main(String[] args)
	{
		// When service_debug_mode is exactly "yes", the wrapper is skipped and DebugMain runs in
		// this process instead.
		String debugMode = OcmConfig.getIniData("SERVICE", "service_debug_mode");
		System.out.println("debugMode=" + debugMode);
		LazyLog.config("DBservice", "debug mode=" + debugMode);
		if (debugMode.equals("yes")) {
			DebugMain.main(args);
			return;
		}

		LazyLog.config("DBservice", "Initial DB service mode");
		thisClass = new CentralMainService();
		// WrapperManager.start calls back start(), controlEvent() and stop() on this instance.
		WrapperManager.start(thisClass, args);
	}
	
	/**
	 * Needs loadNetworkCard to have filled the card lists first, which is why systemInit calls
	 * them in that order. Returns false when no card was found or on any exception. settings.ini
	 * is rewritten only when it has a SERVER section.
	 */
	public boolean initialCentralManageIp()
	{
		try
		{
			if (networkCardsInfo.size() == 0) 
			{
				LazyLog.warning("CentralMainService.initialCentralManageIp()", "Not found network interface");
				return false;
			}
			Ini ini = new Ini();
			File path = new File(".");
			File file = new File(path.getCanonicalPath() + "/" + "settings.ini");
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = (Profile.Section) ini.get("SERVER");
	        if (sec != null) {

	        	// Both card roles are reconciled first, then the command port and restart flag are
	        	// reset to 63210 and -1 on every start, whatever the file held.
	        	initialNetworkInformation(sec);
	        	
	        	//always reset some flags
                sec.put("server_cmd_port", "63210");//default 63210
                sec.put("restart_flag", "-1");//default -1
                // The input stream is closed before store reopens the same file for writing.
                fis.close();
                ini.store(new FileOutputStream(file));
	        }
	        return true;
		}
		catch (Exception e1)  
	    {
			LazyLog.trace("initialCentralManageIp", "initialCentralManageIp: e=" + e1.getStackTrace().toString());
	        e1.printStackTrace();
	        return false;
        }
	}
	
	/**
	 * Handles the web-user IP/card pair (type 0) and then the OnCell pair (type 1). Both read
	 * index 0 of the card lists as the fallback, so the lists must not be empty.
	 */
	private static void initialNetworkInformation(Profile.Section sec)
	{
		initialNetworkInformation(sec, 0);
		initialNetworkInformation(sec, 1);
	}
	
	
	private static void initialNetworkInformation(Profile.Section sec, int type)
	{
    	String MacKey = "";
    	String IpKey = "";
    	if (type == 1)
    	{
    		MacKey = ONCELL_CARD_KEY;
    		IpKey = ONCELL_IP_KEY;//on cell
    	} 
    	else
    	{
        	MacKey = USER_CARD_KEY;
    		IpKey = USER_IP_KEY;//web user
    	}
    	String defaultIp = networkCardsIp.get(0);
    	String defaultMac = networkCardMAC.get(0);
    	String macStr = (String) sec.get(MacKey);
    	String IpStr = (String) sec.get(IpKey);
    	int MacIdx = foundMacAddress(macStr);
    	int IpIdx = foundIPAddress(IpStr);
    	
    	//key not set yet, use default ip
    	if (sec.containsKey(IpKey) == false)
    	{
    		sec.put(IpKey, defaultIp);
    	}
    	
    	//value is empty string, then use default ip
    	if (IpStr == null || IpStr.length() == 0)
    	{
    		sec.put(IpKey, defaultIp);
    		sec.put(MacKey, defaultMac);
    	}
		
    	//no match, use 1st one
    	if (IpIdx < 0 && MacIdx < 0)
    	{
    		//all not found, all set use first one
    		sec.put(IpKey, defaultIp);
    		sec.put(MacKey, defaultMac);
    	}
    	else if (IpIdx < 0 && MacIdx >= 0)
    	{
    		//mean Ip change
    		String ipFound = networkCardsIp.get(MacIdx);
    		sec.put(IpKey, ipFound);
    	}
    	else if (IpIdx >= 0 && MacIdx < 0)
    	{
    		//found Ip, and not set mac
    		sec.put(IpKey, IpStr);
    		sec.put(MacKey, networkCardMAC.get(IpIdx));
    	}
    	else if (IpIdx >= 0 && MacIdx >= 0)
    	{
    		// When both are found, the MAC is re-read at the IP's index, so the IP decides which
    		// card the role is bound to.
    		String macFound = networkCardMAC.get(IpIdx);
    		if (macFound.equals(IpStr) == false)
    		{
    			sec.put(MacKey, macFound);
    		}
    	}
	}
	
	/**
	 * Linear, case-sensitive exact search of networkCardMAC. null, empty and "unknown" count as
	 * unset and give -1. mac2String writes upper-case hex, so a stored lower-case MAC never
	 * matches.
	 */
	public static int foundMacAddress(String cardInfo) 
	{
		if (cardInfo == null) return -1;
		if (cardInfo.equals("unknown")) return -1;

		if (cardInfo.length() <= 0) return -1;
		Iterator<String> cardIterator = networkCardMAC.iterator();
		int idx = 0;
		while (cardIterator.hasNext()) 
		{
			String card = cardIterator.next();
			if (card.equals(cardInfo))
			{
				return idx;
			}
			idx++;
		}
		return -1;
	}
	
	/**
	 * Fills a missing, empty or no-longer-present server_ip_oncell and server_ip_user with the
	 * first card's IP, then kills any running web server process. It then polls localhost:8080 for
	 * up to server_wait_start_time attempts, or 60 when that key is empty. The Process passed to
	 * the wait is null because waittingTomcatStart only watches the port.
	 */
	private static boolean startTomcat(CentralMainService motherClass) 
	{
		try 
		{
        	if (networkCardsInfo.size() == 0) 
        	{
				LazyLog.warning(motherClass, "Not found network interface");
				return false;
			}
        	String waitStartTimeStr = "";
        	
        	Ini ini = new Ini();
			File path = new File(".");
			File file = new File(path.getCanonicalPath() + "/" + "settings.ini");
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = (Profile.Section) ini.get("SERVER");
            String OnCellIpKey = "server_ip_oncell";
            String userIpKey = "server_ip_user";
            String defaultIp = networkCardsInfo.get(0);
            String[] tmp = defaultIp.split(" ");
            defaultIp = tmp[0];
	        if (sec != null) 
	        {
                if (sec.containsKey(OnCellIpKey) == false)
                {
                	sec.put(OnCellIpKey, defaultIp);
                }
                String serverIpKeyStr = (String) sec.get(OnCellIpKey);
                if (serverIpKeyStr.length() == 0)
                {
                	sec.put(OnCellIpKey, defaultIp);
                }
                if (isAvaildIp(serverIpKeyStr)==false)
                {
                	sec.put(OnCellIpKey, defaultIp);
                }
                
                if (sec.containsKey(userIpKey) == false)
                {
                	sec.put(userIpKey, defaultIp);
                }
                String userIpKeyStr = (String) sec.get(userIpKey);
                if (userIpKeyStr.length() == 0)
                {
                	sec.put(userIpKey, defaultIp);
                }
                if (isAvaildIp(userIpKeyStr)==false)
                {
                	sec.put(userIpKey, defaultIp);
                }
                
                waitStartTimeStr = (String) sec.get("server_wait_start_time");
                
                
                //always reset some flags
                sec.put("server_cmd_port", "63210");
                sec.put("restart_flag", "-1");
                fis.close();
                ini.store(new FileOutputStream(file));
            }
            
            LazyLog.trace(motherClass, "default Ip:" + defaultIp);
            LazyLog.trace(motherClass, "User Ip:" + (String) sec.get(userIpKey));
            LazyLog.trace(motherClass, "OnCell Ip:" + (String) sec.get(OnCellIpKey));
	        
			int waitStartTime = 60;
			if (waitStartTimeStr.length() > 0)
			{
				// A non-numeric value makes parseInt throw NumberFormatException, and the outer
				// catch then returns false.
				waitStartTime = Integer.parseInt(waitStartTimeStr); 
			}
			//kill tomcat process if it exists
			boolean tomcatExist = isProcessRunning(TOMCAT_PROCESS);
			if (tomcatExist)
			{
				LazyLog.trace(motherClass, "killing web server");
				killTomcat();
			}

	        new File(".");
	        
	        LazyLog.trace("CentralMainService.startTomcatProc: ", " end");
			return waittingTomcatStart(waitStartTime, null);

		} 
		catch (Exception e1) 
		{
			LazyLog.trace(motherClass, "startTomcat: e=" + e1.getStackTrace().toString());
	        e1.printStackTrace();
	        return false;
        }
	}
	
	/**
	 * Same exact-match search as foundIPAddress; a null ipStr never matches and gives -1.
	 */
	public int inNetworkCardIndex(String ipStr)
	{
		Iterator<String> cardIterator = networkCardsIp.iterator();
		int idx = 0;
		while (cardIterator.hasNext()) 
		{
			String cardIp = cardIterator.next();
			if (cardIp.equals(ipStr))
			{
				return idx;
			}
			idx++;
		}
		return -1;
	}
	
	/**
	 * Returns "" for a missing SERVER section, a missing key, an empty value or a read error, so
	 * callers cannot tell these cases apart.
	 */
	public static String getIniString(String key)
	{
		Ini ini = new Ini();
		File path = new File(".");
		try 
		{
			File file = new File(path.getCanonicalPath() + "/" + "settings.ini");
        	FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = (Profile.Section) ini.get("SERVER");
			fis.close();
			if (sec == null) return "";
			if (sec.containsKey(key) == false) return "";
			String getStr = (String) sec.get(key);
			if (getStr.length() <= 0) return "";
			return getStr;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return "";
		}
	}
	
	public static int foundIPAddress(String ipStr)
	{
		Iterator<String> cardIterator = networkCardsIp.iterator();
		int idx = 0;
		while (cardIterator.hasNext()) 
		{
			String cardIp = cardIterator.next();
			if (cardIp.equals(ipStr))
			{
				return idx;
			}
			idx++;
		}
		return -1;
	}
	
	/**
	 * True when ipStr equals one of the current card IPs; with no cards loaded, every value gives
	 * false.
	 */
	public static boolean isAvaildIp(String ipStr)
	{
		Iterator<String> cardIterator = networkCardsIp.iterator();
		int idx = 0;
		while (cardIterator.hasNext()) 
		{
			String cardIp = cardIterator.next();
			if (cardIp.equals(ipStr))
			{
				return true;
			}
			idx++;
		}
		return false;		
	}
	
	/**
	 * Runs StopServer.bat and then allows up to 30 task-list checks for the web server process to
	 * disappear.
	 */
	@SuppressWarnings("unused")
	private static boolean stopTomcat(CentralMainService motherClass) 
	{
		Process proc = stopTomcatProc();
		int waitStartTime = 30;
		return waittingTomcatStop(waitStartTime, proc);
	}
	
	
	/**
	 * Each pass runs the task list again. exitValue throws while the process still runs, which
	 * leaves processExitValue at -1 for the log. Returns true only when the process was still
	 * listed after the loop and had to be killed, followed by a 3 s pause; returns false when it
	 * ended by itself.
	 */
	private static boolean waittingTomcatStop(int waitStartTime, Process proc) 
	{
		int tryTime = 0;
		int processExitValue = -1;
		int timeCountPrt = 0;
		System.out.println("waitting stop tomcat start");
		while (tryTime++ < waitStartTime) {
			try {
				try {
					processExitValue = proc.exitValue();
				} catch (Exception ex) {
				}
				if (isProcessRunning(TOMCAT_PROCESS)) {
					System.out.print(timeCountPrt++);
					System.out.print(", processExitValue=");
				    System.out.println(processExitValue);
				} else {
					break;
				}

			} catch (Exception e) {
				break;
			}

		}
		System.out.println("waitting stop tomcat end");
		// tomcat web proc still running after waiting
		if (isProcessRunning(TOMCAT_PROCESS)) {
			// force close it
			try {
				System.out.println("CentralTool.killTomcat()");
				killTomcat();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * These batch-file helpers run scripts from the working directory through cmd /c. Each returns
	 * the launched Process, or null if launching fails, without waiting for the script to finish.
	 */
	public static Process stopTomcatProc() 
	{
		try 
		{
	        File currentDirFile = new File(".");
	        String currentDir = currentDirFile.getCanonicalPath();
			String[] cmd = { "cmd", "/c", currentDir + "/StopServer.bat" };
			return Runtime.getRuntime().exec(cmd);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static Process startTomcatProc() 
	{
		LazyLog.trace("CentralMainService.startTomcatProc: ", " start");
		try 
		{
	        File currentDirFile = new File(".");
	        String currentDir = currentDirFile.getCanonicalPath();
	        LazyLog.trace("CentralMainService.startTomcatProc: currentDir=", currentDir);
			String[] cmd = { "cmd", "/c", currentDir + "/StartServer.bat" };
			return Runtime.getRuntime().exec(cmd);
		} 
		catch (Exception e) 
		{
			LazyLog.trace(null, "startTomcatProc exception=" + e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each round tries a 300 ms TCP connect to localhost:8080 and sleeps 1 s after a failure. On
	 * success, tryTime holds the number of the attempt that connected; e.g. success on attempt 3
	 * with a limit of 60 gives 3 < 60 and true. If every attempt fails, the loop leaves tryTime at
	 * limit + 1 and false is returned.
	 */
	private static boolean waittingTomcatStart(int waitStartTime, Process proc) 
	{
		int tryTime = 0;
		Socket socket = null;
		InetSocketAddress isa = new InetSocketAddress("localhost", 8080);
		while (tryTime++ < waitStartTime) 
		{
			try 
			{
				socket = new Socket();
				socket.connect(isa, 300);
				socket.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				try 
				{
					socket.close();
					Thread.sleep(1000);
				} 
				catch (Exception ee) 
				{
			        ee.printStackTrace();			        
				}
				continue;
			}
			break;
		}
		if (tryTime < waitStartTime) 
		{
			return true;
		}		
		LazyLog.info(null, "Web server start failed");
		return false;
	}
		
	public static Process stopWebService() 
	{
		try 
		{
	        File currentDirFile = new File(".");
	        String currentDir = currentDirFile.getCanonicalPath();
			String[] cmd = { "cmd", "/c", currentDir + "/StopServiceWEB-NT.bat" };
			return Runtime.getRuntime().exec(cmd);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	public static Process startWebService() 
	{
		try 
		{
	        File currentDirFile = new File(".");
	        String currentDir = currentDirFile.getCanonicalPath();
	        
			String[] cmd = { "cmd", "/c", currentDir + "/StartService-NT.bat" };
			return Runtime.getRuntime().exec(cmd);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Order matters: loadNetworkCard fills the card lists that initialCentralManageIp reads.
	 */
	public boolean systemInit() throws IOException
	{
		if (loadNetworkCard() == false)
		{
			LazyLog.warning("systemInit()", "No network interface in system.");
			return false;
		}

		if (initialCentralManageIp() == false)
		{
			LazyLog.warning("systemInit()", "Initial OnCell Central Manager ip failed.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Hands the kill to central_cleanup.exe in the working directory, passing the process image
	 * name, and returns without waiting.
	 */
	public static void killTomcat() throws IOException
	{
        File currentDirFile = new File(".");
        String currentDir = currentDirFile.getCanonicalPath();
        
		String [] cmd = {"cmd", "/c", currentDir + "\\" + "central_cleanup.exe " + TOMCAT_PROCESS};
        Runtime.getRuntime().exec(cmd);
	}
	
	private static void killCentralService() throws IOException
	{
        File currentDirFile = new File(".");
        String currentDir = currentDirFile.getCanonicalPath();
        
		String [] cmd = {"cmd", "/c", currentDir + "\\" + "central_cleanup.exe " + CENTRAL_SERVICE_PROCESS};
        Runtime.getRuntime().exec(cmd);
	}

	@SuppressWarnings("unused")
	private static void killcentral() 
	{
		try 
		{
	        File currentDirFile = new File(".");
	        String currentDir = currentDirFile.getCanonicalPath();
	        
			String [] cmd = {"cmd", "/c", currentDir + "\\" + "central_cleanup.exe " + CENTRAL_PROCESS};
	        Runtime.getRuntime().exec(cmd);
        } 
		catch (Exception e) { }
	}

	/**
	 * Trims both sides and matches case-sensitively against image names from the task list; every
	 * call runs tasklist again.
	 */
	public static boolean isProcessRunning(String procName) 
	{
		List<String> processes = listRunningProcesses();
		Iterator<String> it = processes.iterator();
	    while (it.hasNext()) 
	    {
	        if (procName.trim().equals(it.next().trim())) 
	        {
	            return true;
	        }
	    }
	    return false;		
	}	
	
	/**
	 * Runs tasklist.exe from the working directory with CSV output and no header. Each non-blank
	 * line starts with the quoted image name, so dropping the first character and cutting at the
	 * next quote yields it; e.g. a line starting with the quoted name central_tomcat.exe and a
	 * comma gives central_tomcat.exe. On any error, the names gathered so far are returned.
	 */
	public static List<String> listRunningProcesses() 
	{
		List<String> processes = new ArrayList<String>();
		try 
		{
	        File currentDirFile = new File(".");
	        String currentDir = currentDirFile.getCanonicalPath();

			String[] cmd = { "cmd", "/c", currentDir + "\\tasklist.exe /fo csv /nh" };
			
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				if (!line.trim().equals("")) {
					line = line.substring(1);
					processes.add(line.substring(0, line.indexOf("\"")));
				}
			}
			input.close();
		} 
		catch (Exception err) { err.printStackTrace(); }
		return processes;
	}

	/**
	 * Refreshes the card lists as a side effect; the result is always false.
	 */
	public boolean isChangeIP()
	{
		loadNetworkCard();
		
		return false;
	}
	
	/**
	 * Rebuilds the three card lists from scratch, adding one entry per IPv4 address other than
	 * 127.0.0.1. A card with two IPv4 addresses therefore appears twice with the same MAC. IPv6
	 * addresses are dropped because ip2String returns null for them. If enumeration throws,
	 * entries added before the failure remain. Returns true when at least one entry was added.
	 */
	public boolean loadNetworkCard()
	{
		try
		{
		    networkCardsInfo.clear();
		    networkCardMAC.clear();
		    networkCardsIp.clear();
		    Enumeration enu = NetworkInterface.getNetworkInterfaces();
		    while(enu.hasMoreElements())
		    {
		    	NetworkInterface ni =  (NetworkInterface) enu.nextElement();
		    	Enumeration ienu = ni.getInetAddresses();
		    	
		    	byte[] mac = (byte[])ni.getHardwareAddress();
		    	String macStr = mac2String(mac);
		    	if (macStr.length() <= 0) 
		    	{
		    		// Interfaces without a hardware address, for which mac2String returns "",
		    		// share the placeholder "localMac".
		    		macStr = "localMac";
		    	}
		    	
		    	while(ienu.hasMoreElements())  
		    	{
		    		InetAddress in = (InetAddress) ienu.nextElement(); 
		    	    byte[] ip = in.getAddress();
		    	    String ipStr = ip2String(ip);
		    	    if (ipStr == null)
		    	    {
		    	    	continue;
		    	    }
		    	    if (ipStr.equals("127.0.0.1"))
		    	    {
		    	    	continue; 
		    	    }
		    	    String niName = "  ( " + ni.getDisplayName() + " ) ";
		    	    networkCardsInfo.add(ipStr + niName);
		    	    networkCardMAC.add(macStr);
		    	    networkCardsIp.add(ipStr);
		    	}
		    }
		}
		catch (SocketException e)
		{
			LazyLog.warning("loadNetworkCard()", e.toString());
		}
		
		if (networkCardsInfo.size() == 0) 
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Writes each byte as two upper-case hex digits joined by hyphens; e.g. bytes 00 1A 2B 3C 4D
	 * 5E give "00-1A-2B-3C-4D-5E". null gives "".
	 */
	public static String mac2String(byte[] mac)
	{
	    if(mac == null) return "";
	    StringBuilder macaddress = new StringBuilder();
	    for(int i=0;i<mac.length;i++)
	    {
	    	macaddress.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
	    }
	    return macaddress.toString();
	}
	
	public static String ip2String(byte[] ip)
	{
	    if (ip.length != 4) return null;  
	    StringBuffer sb = new StringBuffer();  
	    for (int i = 0; i < ip.length - 1; i++) 
	    {  
	        sb.append(ip[i] & 0xFF);  
	        sb.append(".");  
	    }  
	    sb.append(ip[ip.length - 1] & 0xFF);  
	    return sb.toString();  
	}

	public static void startMonitorThread(CentralMainService thisClass)
	{
		monitorThread = new SystemMonitorThread(thisClass);
		monitorThread.start();
	}	
	
	/**
	 * Sets the thread's stop flag and polls its terrminate flag every 100 ms, giving up after 10
	 * rounds (about 1 s). The reference is cleared either way, so a second call does nothing.
	 */
	public static void stopWatchDog()
	{
		if (monitorThread == null) return;
		int delayCount = 0;
		monitorThread.stop = true;
		boolean stopWatchDog = false;
		while ((monitorThread.terrminate == false) && (delayCount < 10))
		{
			monitorThread.setStop(true);
			monitorThread.stop = true;
			stopWatchDog = monitorThread.terrminate;
			try 
			{
	            Thread.sleep(100);
            } 
			catch (InterruptedException e) 
			{
		        e.printStackTrace();
            }
			delayCount++;
		}
		monitorThread = null;
	}

	/**
	 * Starts the database engine, reconciles the database folders (possibly migrating data), then
	 * runs a test read. Any failure is logged and stops startup.
	 */
	private static boolean db_init(CentralMainService motherClass)
	{
		boolean dbInit = true;
		if (startDerby() == false) 
		{
			LazyLog.warning(motherClass, SString.STR("STR_INITIAL_DB_FAILED"));
			return false;
		}
		if (checkOldDataBase() == false) 
		{
			LazyLog.warning(motherClass, SString.STR("STR_INITIAL_DB_FAILED"));
			LazyLog.warning(motherClass, SString.STR("STR_TRANSFER_FAILED"));
			return false;
	    }
		dbInit = dummyDBConn(motherClass);
		return dbInit;
	}
	
	
	/**
	 * Starts InvokeDerby on its own thread; success is whatever isStarted(15) reports.
	 */
	public static boolean startDerby()
	{
		invokeDerby = new InvokeDerby();
		invokeDerby.start();
		return invokeDerby.isStarted(15);
	}
	
	/**
	 * The connection pool is destroyed before the engine is told to stop. The stop flag is then
	 * set again every 500 ms for up to 20 rounds (about 10 s) until the thread reports dead. The
	 * reference is cleared in any case.
	 */
	public static void stopDB()
	{
		if (invokeDerby == null) return;
		DbUtil.destoryConnectionPool();
		if (invokeDerby.stop == true) return;
		invokeDerby.stop = true;//first try set to stop
		int tryTime = 0;
		try
		{
			while (tryTime++ < 20) 
			{
				invokeDerby.stop = true;//set again in case the event was missed
				Thread.sleep(500); // give derby db time to get the stop event and close DB
				if (invokeDerby.dead == true) break;
			}
        }
        catch (Exception e) 
        {
	        
        }
		
		invokeDerby = null;
	}
	
	
	/**
	 * Uses DeviceDAO.nullGet as a read check; false means the database could not be read.
	 */
	private static boolean dummyDBConn(CentralMainService motherClass)
	{
		DeviceDAO testDao = new DeviceDAO();
		if (testDao.nullGet() == false){
			LazyLog.warning(motherClass, "get fields from database failed");
			return false;
		}
		return true;
	}
	
	/**
	 * Decides whether a newly installed database folder (INSTALL_DB) replaces the running one
	 * (RUN_DB). Without an install folder, true is returned and nothing changes. With no old or
	 * running folder, the install folder is simply renamed into place. Otherwise a running folder
	 * is moved to OLD_DB, or deleted when OLD_DB already exists. The install folder then becomes
	 * RUN_DB and the data is migrated.
	 */
	private static boolean checkOldDataBase()
	{
		File oldDB = new File(DbUtil.OLD_DB);
		File installDB = new File(DbUtil.INSTALL_DB);
		File runDB = new File(DbUtil.RUN_DB);
		File backupDB = new File(DbUtil.BACK_DB);
		changedDB = false;
		
		boolean hasChange = false;
		if (installDB.exists()==false) {
			return true;
		}
		if (oldDB.exists() == false && installDB.exists() == false && runDB.exists() == false)
		{
			return false;
		}
		else if (oldDB.exists() == false && installDB.exists() == false && runDB.exists() == true)
		{
			return true;
		}
		else if (oldDB.exists() == false && installDB.exists() == true && runDB.exists() == false)
		{
			System.out.println(installDB.getPath()+";"+installDB.getAbsolutePath());
			if (installDB.renameTo(runDB)) 
			{
				return true;
			}
		}
		
		if (hasChange == false && oldDB.exists() == true && runDB.exists() == true)
		{
			hasChange = true;
			if (installDB.exists() == false) return false;
			if (deleteDirectory(runDB) == false) return false;
			if (installDB.renameTo(runDB) == false) return false;
		}
		if (hasChange == false && oldDB.exists() == true && runDB.exists() == false)
		{
			hasChange = true;
			if (installDB.exists() == false) return false;
			if (runDB.exists()) deleteDirectory(runDB);
			if (installDB.renameTo(runDB) == false) return false;
		}
		if (hasChange == false && oldDB.exists() == false && runDB.exists() == true)
		{
			hasChange = true;
			if (installDB.exists() == false) return false;
			if (runDB.renameTo(oldDB) == false) return false;
			if (installDB.renameTo(runDB) == false) return false;
		}
		if (hasChange == false) return true;
		
		// Set only once a folder swap has actually happened, before migration starts.
		changedDB = true;
		
		boolean trnaSucc = false;
		trnaSucc = transferDbData();
		
		if (trnaSucc)
		{
			// Only after a successful migration is the previous backup removed and OLD_DB kept as
			// the new backup.
			if (backupDB.exists()) deleteDirectory(backupDB);
			if (oldDB.exists()) oldDB.renameTo(backupDB);
		}
		return trnaSucc;
	}
	
	/**
	 * Runs DbTransferTool from RUN_DB to OLD_DB with data copying off, then from OLD_DB to RUN_DB
	 * with copying on. Afterwards the embedded OLD_DB is shut down through the shutdown=true URL.
	 * Derby signals a successful shutdown by throwing SQLException, so the catch is reached on the
	 * normal path.
	 */
	private static boolean transferDbData()
	{
		if (modifyTableFromSrc2Dst(DbUtil.RUN_DB, DbUtil.OLD_DB, false) == false) {
			return false;
		}
		if (modifyTableFromSrc2Dst(DbUtil.OLD_DB, DbUtil.RUN_DB, true) == false) {
			return false;
		}
		try {
			String shutDownSql = "jdbc:derby:";
			shutDownSql += DbUtil.OLD_DB;
			shutDownSql += ";shutdown=true";

			DriverManager.getConnection(shutDownSql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * Deletes children depth-first, then returns whether path itself was deleted. A child that
	 * could not be removed leaves the directory non-empty, so the result is false.
	 */
	public static boolean deleteDirectory(File path) 
	{
		if (path.exists()) 
		{
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) 
			{
				if (files[i].isDirectory()) 
				{
					deleteDirectory(files[i]);
				} 
				else 
				{
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}	
	
	
	
	/**
	 * The tool is released with destory after the comparison; true is returned whenever no
	 * exception escapes.
	 */
	private static boolean modifyTableFromSrc2Dst(String src, String dst, boolean isCopyData)
	{
		DbTransferTool tran = new DbTransferTool(src, dst);
		tran.isCopyData = isCopyData;
		tran.compareTableSechma();
		tran.destory();
		return true;
	}


	/**
	 * A logoff event is ignored when running as a service or when logoffs are set to be ignored.
	 * Every other event asks the wrapper to stop with exit code 0, which leads to stop().
	 */
	@Override
    public void controlEvent(int arg0)
    {
		System.out.println("controlEvent(" + arg0 + ")");
		if ((arg0 == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT) &&
		    (WrapperManager.isLaunchedAsService() ||
		     WrapperManager.isIgnoreUserLogoffs()))
		{
			// ignore user logoff when running as service
		} 
		else 
		{
			WrapperManager.stop(0);
		}
    }
	
	public static void startStatusThread() 
	{
		ststusThread = new SystemStatusThread();
		ststusThread.start();
	}
	
	/**
	 * Only signals the status thread; it does not wait for the thread to end.
	 */
	public static void stopStatusThread() 
	{
		if (ststusThread == null) return;
		ststusThread.setStop(true);
	}
	
	/**
	 * Returning null tells the wrapper that startup succeeded, while 1 reports a failed network or
	 * database setup. Exceptions are printed and still end in null. The monitor and status threads
	 * start only after the database is ready.
	 */
	@Override
	public Integer start(String[] arg0) 
	{
		boolean dbInit = false;
		try 
		{
			LazyLog.warning(this, SString.STR("Start read network card."));
			if (systemInit() == false) 
			{
				LazyLog.warning(this, SString.STR("STR_STOP_SERVER_FAIL"));
				return Integer.valueOf(1);
			}
			
			LazyLog.warning(this, SString.STR("End to read network card."));

			LazyLog.warning(this, SString.STR("Start to initial database"));
			dbInit = db_init(thisClass);
			
			if (dbInit == false){
				return Integer.valueOf(1);
			}
			
			LazyLog.warning(this, SString.STR("End to initial database."));
			startMonitorThread(thisClass);
			startStatusThread();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Stops the monitor thread, then the database, then the status thread, and finally ends the
	 * service process through central_cleanup.exe. The given exit code is handed back to the
	 * wrapper.
	 */
	@Override
	public int stop(int exitCode) 
	{
		System.out.println("stopProcess");
		stopWatchDog();
		stopDB();
		stopStatusThread();
		System.out.println("stopDB");
		try {
			killCentralService();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return exitCode;
	}

}
