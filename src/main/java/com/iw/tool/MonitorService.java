package com.iw.tool;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class MonitorService extends Thread {

	private CentralTool mainClass;

	private boolean serverStarted = false;

	private boolean webServerStarted = false;

	private boolean DatabaseServerStarted = false;

	private boolean Termination = false;

	private boolean stopFlag = false;

	public static int dbPort = 63207;

	public static int webPort = 63206;

	public static String dbHost = "127.0.0.1";

	public static String forOnCellIp = "127.0.0.1";

	/** Check status interval, in milliseconds. */
	public static int checkInterval = 2000;

	/**
	 * Static, so the stop flag's lock is shared by every instance.
	 */
	private static byte[] StopFlagLocker = new byte[0];

	private boolean isInitialMonitorPort = false;
	
	/**
	 * @ClassName: MonitorService
	 * @Description: Constructor
	 * @param motherClass
	 */
	MonitorService(CentralTool motherClass) {
		mainClass = motherClass;
		init();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	private void init() {
		// These SString values are replaced by INI values as soon as run() calls
		// loadIniToVariable.
		dbPort = SString.INT("DB_PORT");
		dbHost = SString.STR("DB_HOST");
		webPort = SString.INT("WEB_PORT");
		Termination = false;
	}

	@Override
	public void run() {
		boolean dbStatus = false;
		boolean webStartus = false;
		stopFlag = false;
		Termination = false;
		long threadCheckTime = 60000;// Initial threadCheckTime as default -value
		long preTime = System.currentTimeMillis();

		// Load default settings from INI file firstly, and than check
		// monitoring.
		loadIniToVariable();

		// The INI is reread on every pass, so port or IP edits take effect within one check
		// interval.
		while (!isStopFlag()) {

			loadIniToVariable();

			// Monitoring DB status, and save in global variables.
			dbStatus = this.isDatabaseServiceRunning();
			// The DB status must be stored before the web check runs, because that check returns
			// false whenever the stored DB flag is false.
			this.setDatabaseServerStarted(dbStatus);
			
			// Monitoring Web status, and save in global variables.
			webStartus = this.isWebServerServiceRunning();
			this.setWebServerStarted(webStartus);

			// Update overview information of SWT UI frame.
			this.updateMainClassUI();
			try {
				Thread.sleep(checkInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Network-change handling runs at most once per threadCheckTime (60 s), checked after
			// each sleep.
			if (System.currentTimeMillis() - preTime > threadCheckTime) {
				this.updateInterfaceCardAndComboxSetting();
				preTime = System.currentTimeMillis();
			}
		}
		// Set only after the loop exits, so callers can poll isTermination() to know the thread
		// has finished.
		Termination = true;
	}
	
	
	/**
	 * 
	 * @Description: Check IP is changed or not. If changed, 1. update combox
	 *               information on UI. 2. reload network card information.
	 * @throws:
	 */
	private void updateInterfaceCardAndComboxSetting() {

		if (mainClass == null) {
			return;
		}
		if (mainClass.getSShell().isDisposed()) {
			return;
		}

		try {
			if (mainClass.isNetworkInformationCahnged() == false) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Show information to debug area of SWT.
		mainClass.appendStringForTextArea(
				"\r\nThe network settings is changed! The IP of interface card have refreahed.");

		// Fail to load network card information, so keep last settings.
		if (mainClass.loadNetworkCard() == false) {
			return;
		}

		// Reload interface selection combobox, and choose same IP item as before
		// updating, if any.
		mainClass.reloadInterfaceSelectionComboBox();

		// Load interface IP information from INI configuration to private
		// variable.
		this.loadIniToVariable();
	}

	private void updateMainClassUI() {
		if (mainClass == null) {
			return;
		}
		if (mainClass.getSShell().isDisposed()) {
			return;
		}
		boolean webStart = this.isWebServerStarted();
		boolean dbStart = this.isDatabaseServerStarted();

		mainClass.setWebServerStarted(webStart);
		mainClass.setDatabaseServerStarted(dbStart);

		// The server counts as started when either the web or the DB side is up.
		if (webStart || dbStart) {
			mainClass.setServerStart(true);
		} else {
			mainClass.setServerStart(false);
		}
		mainClass.updateServerUI();
	}

	/**
	 * 
	 * @Description: 更加port判断
	 * @return boolean
	 * @throws:
	 */
	private boolean isDatabaseServiceRunning() {
		// Running means either a service line containing both tokens or a successful TCP connect
		// to dbHost:dbPort.
		if (true == isServiceRunning(OcmConfig.OCM_SERVICE_TOKEN + "&&" + OcmConfig.DB_SERVICE_NAME_TOKEN)) {
			return true;
		}

		Socket sck;
		try {
			sck = new Socket(dbHost, dbPort);
			sck.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static int getSystemStstusPort() {
		String systemStstusPort = "0";
		int systemStstusPortInt = 0;
		try {
			Ini ini = new Ini();
			File path = new File(".");
			File file = new File(path.getCanonicalPath() + "/" + OcmConfig.INI_FILE_NAME_STR);
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			fis.close();
			Profile.Section sec = ini.get(OcmConfig.INI_SERVER_SECTION_STR);
			systemStstusPort = sec.get(OcmConfig.INI_WEB_STATUS_PORT_STR);
			if (null == systemStstusPort) {
				systemStstusPort = String.valueOf(OcmConfig.DEFAULT_WEB_STATUS_PORT);
				systemStstusPortInt = OcmConfig.DEFAULT_WEB_STATUS_PORT;
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		// Yields 0 when the INI cannot be read or the value is not a number. A missing key gives
		// the default status port.
		try {
			systemStstusPortInt = Integer.parseInt(systemStstusPort);
		}catch (NumberFormatException e) { 
			systemStstusPortInt =0;
		}
		return systemStstusPortInt;
	}
	
	
	/** ( Web status port )
	 * @Description: Check Web service exist or not.
	 * @return boolean
	 * @throws:
	 */
	private boolean isWebServerServiceRunning() {
		// The service list result is not used; the status port decides.
		isServiceRunning(OcmConfig.OCM_SERVICE_TOKEN + "&&" + OcmConfig.WEB_SERVICE_NAME_TOKEN);

		// The web server is never reported running while the DB is down.
		if (false == isDatabaseServerStarted()) {
			return false;
		}
		// Check socket connect:
		// If socket can connect, the web server is started.
		int statusPort = getSystemStstusPort();
		if(!this.isInitialMonitorPort) {
			LazyLog.info(this, "Monitor web status port is "+ String.valueOf(statusPort));
			this.isInitialMonitorPort = true;
		}
		Socket sck = new Socket();
		try {
			if (sck == null || sck.isClosed()) {
				return false;
			} else {
				// The connect timeout equals checkInterval, so one pass can take up to twice that
				// interval.
				sck.connect(new InetSocketAddress(MonitorService.forOnCellIp, statusPort), checkInterval);
				LazyLog.trace(this,"isWebServerServiceRunning connect socket success.");
				return true;
			}
		} catch (Exception e) {
			LazyLog.trace(this,"isWebServerServiceRunning connect socket fail.");
			return false;
		} finally {
			try {
				if (sck != null && !sck.isClosed()) {
					sck.close();
				}
			} catch (IOException e) {
				LazyLog.trace(this,"isWebServerServiceRunning close socket fail.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @Description: 重新请求配置文件到变量中更新
	 * @return true if loading successfully.
	 * @throws:
	 */
	public static boolean loadIniToVariable() {
		String iniValuePort;
		Ini ini = new Ini();
		File path = new File(".");
		try {

			File file = new File(path.getCanonicalPath() + "/" + OcmConfig.INI_FILE_NAME_STR);
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = ini.get(OcmConfig.INI_SERVER_SECTION_STR);
			fis.close();
			// A missing section returns false and leaves all current values unchanged.
			if (sec == null) {
				return false;
			}

			iniValuePort = sec.get(OcmConfig.INI_WEB_STATUS_PORT_STR);
			if (iniValuePort == null) {
				webPort = OcmConfig.DEFAULT_WEB_STATUS_PORT;
			} else {
				int webP = Integer.parseInt(iniValuePort);
				if (webP != webPort) {
					webPort = Integer.parseInt(iniValuePort);
				}
			}

			iniValuePort = sec.get(OcmConfig.INI_DB_STATUS_PORT_STR);
			if (iniValuePort == null) {
				dbPort = OcmConfig.DEFAULT_DB_STATUS_PORT;
			} else {
				int dbP = Integer.parseInt(iniValuePort);
				if (dbP != dbPort) {
					dbPort = Integer.parseInt(iniValuePort);
				}
			}

			String forOnCell = sec.get(OcmConfig.INI_SERVER_IP_ONCELL_STR);
			if (forOnCell == null) {
				forOnCellIp = OcmConfig.DEFAULT_LOCAL_IP;
			} else {
				if (!forOnCellIp.toString().equals(forOnCell.toString())) {
					forOnCellIp = forOnCell;
				}
			}

		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		} catch (NumberFormatException e2) {
			e2.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @Description: Check the running services listed by 'net start' to determine service exist or not.
	 * @param serviceName
	 * @return
	 * @throws:
	 */
	public static boolean isServiceRunning(String serviceName) {
		List<String> processes = MonitorService.listRunningService();
		// An empty list, from a failed command or no services, always means not running.
		if (processes.size() <= 0) {
			return false;
		}
		for (Iterator<String> it = processes.iterator(); it.hasNext();) {
			String nowStr = it.next().trim();

			// IF contain token "&&", divide string and search one by one.
			boolean isFindProcess = true;
			// All "&&"-separated tokens must appear in the same line. For example, "A&&B" matches
			// "x A y B" but not two lines each holding one token.
			String[] servNameArr = serviceName.trim().split("&&");
			for (String tkn : servNameArr) {
				if (!nowStr.contains(tkn)) {
					isFindProcess = false;
					break;
				}
			}

			if (isFindProcess) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @Description: Load all services on windows platform.
	 * @return
	 * @throws:
	 */
	public static List<String> listRunningService() {
		List<String> processes = new ArrayList<String>();
		try {
			// Uses the Windows "net start" command. On failure, whatever lines were read so far
			// are returned, possibly none.
			String[] cmd = new String[] { "cmd", "/c", "net start" };
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = input.readLine()) != null) {
				if (!line.trim().equals("")) {
					processes.add(line.trim());
				}
			}
			input.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
		return processes;
	}

	public boolean isServerStarted() {
		return serverStarted;
	}

	public void setServerStarted(boolean serverStarted) {
		this.serverStarted = serverStarted;
	}

	public boolean isWebServerStarted() {
		return webServerStarted;
	}

	public void setWebServerStarted(boolean webServerStarted) {
		this.webServerStarted = webServerStarted;
	}

	public boolean isTermination() {
		return Termination;
	}

	public void setTermination(boolean termination) {
		Termination = termination;
	}

	public boolean isStopFlag() {
		synchronized (StopFlagLocker) {
			return this.stopFlag;
		}
	}

	public void setStopFlag(boolean stopFlag) {
		synchronized (StopFlagLocker) {
			this.stopFlag = stopFlag;
		}
	}

	public boolean isDatabaseServerStarted() {
		return DatabaseServerStarted;
	}

	public void setDatabaseServerStarted(boolean databaseServerStarted) {
		DatabaseServerStarted = databaseServerStarted;
	}

}
