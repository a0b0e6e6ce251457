/*
 * Holds configuration constants: INI file, section and key names, service name tokens, default
 * ports, and script and process names. On class load it makes sure a per-user directory under
 * APPDATA (or user.home) exists. It copies settings.ini from the working directory into that
 * directory when no copy is present there. The read and write helpers open files in the current
 * working directory, either settings.ini or settings.ini.old for getIniData_OLD, and load the
 * whole file on each call. Debug switches are read from the DEBUG section once and cached.
 */
package com.peldara.iw;

import com.peldara.iw.LazyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.EnumSet;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 *
 * @ClassName: OcmConfig
 * @Description: All system configuration token or value.
 *               For example: token of INI file, bat file name, service name,
 *               default status port.
 */

public final class OcmConfig {

	/**
	 * Matched as substrings of the lines that 'net start' prints, joined with the DB or web token
	 * by &&, so a matching line must contain both parts.
	 */
	public final static String OCM_SERVICE_TOKEN = "OnCell Central Manager service";
	public final static String DB_SERVICE_NAME_TOKEN = "(Database)";
	public final static String WEB_SERVICE_NAME_TOKEN = "(Web Server)";
	/**
	 * Used when the INI file has no web_status_port or db_status_port entry.
	 */
	public final static int DEFAULT_WEB_STATUS_PORT = 63206;
	public final static int DEFAULT_DB_STATUS_PORT = 63207;
	public final static int DEFAULT_SERVER_CMD_PORT = 63210;
	public final static int DEFAULT_DB_PORT = 1527;
	public final static int TOMCAT_RESTART_PORT = 8005;
	public final static int TOMCAT_WEB_SERVER_PORT = 8080;
	public final static int TOMCAT_WEB_REDIRECT_PORT = 8443;
	public final static int TOMCAT_WEB_AJP_PORT = 8009;
	public final static String TOCMCAT_SERVER_CONFIG_FILE = "server.xml";
	public final static String DEFAULT_LOCAL_IP = "127.0.0.1";
	public final static String DEFAULT_RESTART_FLAG = "-1";

	public final static String INI_LOG_SECTION = "LOG";
	public final static String INI_LOG_FILE_SIZE_STR = "log_file_size_Mbyte";

	public final static String INI_FILE_NAME_STR = "settings.ini";
	public final static String INI_SERVER_SECTION_STR = "SERVER";

	public final static String INI_OCM_VERSION_STR = "version";

	public final static String INI_RESTART_FLAG_STR = "restart_flag";
	public final static String INI_WEB_STATUS_PORT_STR = "web_status_port";
	public final static String INI_DB_STATUS_PORT_STR = "db_status_port";
	public final static String INI_SERVER_CMD_PORT_STR = "server_cmd_port";
	public final static String INI_SERVER_IP_ONCELL_STR = "server_ip_oncell";
	public final static String INI_NI_MAC_ONCELL_STR = "net_interface_oncell";
	public final static String INI_SERVER_IP_USR_STR = "server_ip_user";
	public final static String INI_NI_MAC_USR_STR = "net_interface_user";
	public final static String INI_SERVER_WAIT_START_TIME= "server_wait_start_time";
	public final static String INI_LOG_CONTENT_LEVEL = "log_level";
	public final static String INI_LOG_FILE_COUNT_STR = "log_file_count";

	public final static String SH_STOP_ALL_SERVICE = "StopService-NT.bat";
	public final static String SH_STOP_DB_SERVICE = "StopServiceDB-NT.bat";
	public final static String SH_STOP_WEB_SERVICE = "StopServiceWEB-NT.bat";

	public final static String SH_START_ALL_SERVICE = "StartService-NT.bat";
	public final static String SH_START_DB_SERVICE = "StartDbService-NT.bat";
	public final static String SH_START_WEB_SERVICE = "StartService-NT.bat";

	public final static String SH_SHUTDOWN_WEB_SERVER = "StopServer.bat";
	public final static String SH_UP_WEB_SERVER = "StartServer.bat";

	public final static String PROC_TOMCAT_X86 = "central_tomcat.exe";
	public final static String PROC_TOMCAT_X64 = "central_tomcat_x64.exe";
	public final static String PROC_DB_X86 = "central_service.exe";
	public final static String PROC_DB_X64 = "central_service_x64.exe";

	public final static String TEMP_FILE_PATH = (System.getenv("APPDATA") != null ? System.getenv("APPDATA") : System.getProperty("user.home"))
			+ File.separator + "acmecorp" + File.separator + "OCM" + File.separator;

	/**
	 * Assigned in the static block, which is why it is final without an initializer.
	 */
	public final static String INI_FILE_PATH;

	public final static String EXE_KILL_PROC = "central_cleanup.exe";

	public final static String INI_OLD_FILE_NAME_STR = "settings.ini.old";
	public final static String INI_DEBUG_SECTION = "DEBUG";
	public final static String INI_DATA_CONN_IDLE_TIMEOUT_STR = "data_connection_idle_timeout";

	public final static boolean ENABLE_SYNC_DEVICE_INFO = true;
	public final static boolean ENABLE_SYNC_DEVICE_SERV_INFO = true;
	public final static boolean ENABLE_SYNC_FORWARD_INFO = true;

	/**
	 * Debug switches, [DEBUG] section of the INI file, key = lower case name, 1 = on.
	 */
	public enum RD_DEBUG {
		/**
		 * The lower-case name of each constant is its INI key; for example, RD_DEBUG_SQL is read
		 * from rd_debug_sql.
		 */
		RD_DEBUG_MEM_TO_DB, RD_DEBUG_SQL, RD_DEBUG_DB_CONN_POOL, RD_DEBUG_DSCI, RD_DEBUG_DSCI_TCP, RD_DEBUG_DSCI_UDP,
		RD_DEBUG_UDP_ACCEPT, RD_DEBUG_TCP_ACCEPT, RD_DEBUG_PROXY_CONN, RD_DEBUG_DB_SERVICE
	}

	/**
	 * Null until the first isEnableDebug call fills it; after that, changes to the INI file are
	 * not seen.
	 */
	private static EnumSet<RD_DEBUG> debugEnabled = null;

	static {
		File tmp_filePath = new File(TEMP_FILE_PATH);
		if (!tmp_filePath.exists()) {
			// A failed mkdirs is only logged, and the copy below is then skipped because the
			// directory check fails.
			if (!tmp_filePath.mkdirs()) {
				LazyLog.warning("[APP][OCM]", "Can not create dir:" + TEMP_FILE_PATH);
			}
		}
		INI_FILE_PATH = TEMP_FILE_PATH + "/" + INI_FILE_NAME_STR;
		File ini_file_path = new File(INI_FILE_PATH);
		// Copy the INI file from the working directory when none exists yet.
		if (!ini_file_path.exists()) {
			if (tmp_filePath.exists()) {
				File currentPath = new File(".");
				File file_system = null;
				try {
					file_system = new File(currentPath.getCanonicalPath() + "/" + INI_FILE_NAME_STR);
					if (file_system != null && file_system.exists()) {
						// Files.copy without options throws if the target exists, which the exists
						// check above avoids.
						Files.copy(file_system.toPath(), ini_file_path.toPath());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}


	/**
	 *
	 * @Description: Read INI file by section token and item token.
	 * @param section
	 * @param item
	 * @return
	 * @throws:
	 */
	public static String getIniData(String section, String item) {
		// A missing file or section leads to an exception that is printed, and the method then
		// returns an empty string; a missing item inside an existing section returns null.
		String intStr = "";
		try {
			Ini ini = new Ini();
			File path = new File(".");
			File file = new File(path.getCanonicalPath() + "/" + OcmConfig.INI_FILE_NAME_STR);
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = ini.get(section);
			intStr = sec.get(item);
			if (fis != null) {
				fis.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return intStr;
	}
	/**
	 * Read the INI file left by the previous installation; "" when the item is missing.
	 */
	public static String getIniData_OLD(String section, String item) {
		String intStr = "";
		try {
			Ini ini = new Ini();
			File path = new File(".");
			File file = new File(path.getCanonicalPath() + "/" + OcmConfig.INI_OLD_FILE_NAME_STR);
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			fis.close();
			Profile.Section sec = ini.get(section);
			// Unlike getIniData, a missing section or item yields an empty string instead of null.
			if (sec != null && sec.get(item) != null) {
				intStr = sec.get(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intStr;
	}

	/**
	 * Write one item to the INI file (section is created when missing).
	 */
	public static synchronized boolean setIniData(String section, String item, String value) {
		// Synchronized so that concurrent writers do not interleave the read-modify-write of the
		// whole file.
		try {
			Ini ini = new Ini();
			File path = new File(".");
			File file = new File(path.getCanonicalPath() + "/" + OcmConfig.INI_FILE_NAME_STR);
			// When the file is absent, a new one is written that holds only this item.
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				ini.load(fis);
				fis.close();
			}
			// ini.put creates the section if needed, and a null value is stored as an empty
			// string.
			ini.put(section, item, value == null ? "" : value);
			FileOutputStream fos = new FileOutputStream(file);
			ini.store(fos);
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Follows getIniData: null when the version key is missing, and an empty string when the file
	 * or section cannot be read.
	 */
	public static String getOcmVersion() {
		return getIniData(INI_SERVER_SECTION_STR, INI_OCM_VERSION_STR);
	}

	/**
	 * Idle timeout of user data connections in seconds, 0 = no timeout.
	 */
	public static int getDataConnectionIdleTimeout() {
		try {
			// trim accepts values such as ' 300 '; a null from a missing item, an empty string or
			// a non-number throws and gives 0.
			return Integer.parseInt(getIniData(INI_SERVER_SECTION_STR, INI_DATA_CONN_IDLE_TIMEOUT_STR).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean setDataConnectionIdleTimeout(int timeout) {
		return setIniData(INI_SERVER_SECTION_STR, INI_DATA_CONN_IDLE_TIMEOUT_STR, String.valueOf(timeout));
	}

	/**
	 * The first call reads each of the ten switches from the DEBUG section, loading the file once
	 * per switch; only an exact "1" turns a switch on, so "true" or "2" leave it off.
	 */
	public static boolean isEnableDebug(RD_DEBUG item) {
		if (debugEnabled == null) {
			EnumSet<RD_DEBUG> set = EnumSet.noneOf(RD_DEBUG.class);
			for (RD_DEBUG d : RD_DEBUG.values()) {
				if ("1".equals(getIniData(INI_DEBUG_SECTION, d.name().toLowerCase()))) {
					set.add(d);
				}
			}
			// Cached even when empty, so later calls never reread the file.
			debugEnabled = set;
		}
		return debugEnabled.contains(item);
	}
}
