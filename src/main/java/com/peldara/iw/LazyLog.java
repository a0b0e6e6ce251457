/*
 * Routes the application's java.util.logging output into one shared rotating log file plus a
 * console handler per logger, with level, file size and file count read from the LOG section of
 * the configuration. init() must run before getLogger() so the shared FileHandler exists; each
 * log(...) call runs it itself, and after the first success the isInit check returns at once.
 * Loggers are cached by name in logerMap, and the level wrappers at the end all reach log(String,
 * String, Level).
 */
package com.peldara.iw;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LazyLog {
	private static boolean isInit = false;
	private static FileHandler fh = null;
	/**
	 * Default threshold until loadLogfileLevel() replaces it; it is applied to the file handler
	 * and to each logger built by getLogger().
	 */
	private static Level logLevel = Level.WARNING;
	public static ConcurrentHashMap<String, Logger> logerMap = new ConcurrentHashMap<String, Logger>();
	public static Object Loggerlock = new Object();
	public static final int LOG_LEVEL_SEVERE = 0;
	public static final int LOG_LEVEL_WARNING = 1;
	public static final int LOG_LEVEL_CONFIG = 2;
	public static final int LOG_LEVEL_INFO = 3;
	public static final int LOG_LEVEL_DEBUG = 4;
	public static final int LOG_LEVEL_TRACE = 5;
	public static final int DEFAULT_LOG_LEVEL = 1;
	public static final int DEFAULT_LOG_SIZE_M_BYTE = 256;
	public static final int DEFAULT_LOG_FILE_COUNT = 5;
	public static final String LOG_FILE_NAME = "oncell_central.log";
	
  public static String CURRENT_FILE_PATH="";
  
	private static final Object currentPathLock = new Object();
	private static final Object initLock = new Object();
	public static final String LOG_FORMAT_DSCI_TCP="[D-TCP]";
	public static final String LOG_FORMAT_DSCI_UDP="[D-UDP]";
	public static final String LOG_FORMAT_SERVICE_FORWARD= "[SFR]";
	public static final String LOG_FORMAT_OPMODE= "[OPMODE]";
	public static final String LOG_FORMAT_TELNET = "[TELNET]";
	public static final String LOG_FORMAT_CONNECTION = "[conn]";
	public static final String LOG_FORMAT_PROTOCOL = "[proto]";
	
	private LazyLog(){
		
	}
	
	public static void destroy() {
	    if (fh != null) {
	      fh.close();
	    }
	  }
	/**
	 * Resolves the logs directory under the working directory once and creates it if absent; the
	 * unlocked check is a fast path, and the check inside the lock stops a second thread from
	 * building it again.
	 */
	public static String getCurPath(){
	    if (CURRENT_FILE_PATH.length() > 0) {
	      return CURRENT_FILE_PATH;
	    }
	    String path = "";
	    synchronized (currentPathLock) {
	      if (CURRENT_FILE_PATH.length() > 0) {
	        return CURRENT_FILE_PATH;
	      }
	      try {
	        File curDir = new File(".");
	        path = curDir.getCanonicalPath();
	        if (path != null) {
	          path = path + "/logs/";
	        } else {
	          path = "./";
	        }
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	      // When the try block failed, path is still empty here, and getAbsolutePath() resolves an
	      // empty path to the working directory itself.
	      File curDir = new File(path);

	      if (!curDir.exists()) {
	        curDir.mkdir();
	      }
	      CURRENT_FILE_PATH = curDir.getAbsolutePath();
	    }
	    return CURRENT_FILE_PATH;
	}

	/**
	 * Gives the per-file size limit in megabytes: empty gives 256, unparsable text keeps 256, and
	 * anything below 5 is raised to 5, so "2" yields 5.
	 */
	public static int getLogFileSizeMbytes() {
		String value = OcmConfig.getIniData("LOG", "log_file_size_Mbyte");
		int retunVal = DEFAULT_LOG_SIZE_M_BYTE;
		if (value.length() <= 0) {
			return DEFAULT_LOG_SIZE_M_BYTE;
		}
		try {
			retunVal = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (retunVal < 5) {
			retunVal = 5;
		}
		return retunVal;
	}

	/**
	 * Same parsing as the size limit but with no lower bound; empty or unparsable gives 5.
	 */
	public static int getLogfileCount() {
		String value = OcmConfig.getIniData("LOG", "log_file_count");
		int retunVal = DEFAULT_LOG_FILE_COUNT;
		if (value.length() <= 0) {
			return DEFAULT_LOG_FILE_COUNT;
		}
		try {
			retunVal = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return retunVal;
	}
	/**
	 * Stores the matching Level in logLevel and returns the parsed number: "4" sets FINE, "5" sets
	 * ALL, and "9" falls to the default branch and sets WARNING while still returning 9.
	 * Unparsable text returns 1.
	 */
	public static int loadLogfileLevel() {
		String value = OcmConfig.getIniData("LOG", "log_level");
		int retunVal = DEFAULT_LOG_LEVEL;
		if (value.length() <= 0) {
			return DEFAULT_LOG_LEVEL;
		}
		try {
			retunVal = Integer.parseInt(value);

		} catch (NumberFormatException e) {
			e.printStackTrace();
			retunVal = DEFAULT_LOG_LEVEL;
		}
		switch (retunVal) {
		case LOG_LEVEL_SEVERE:
			logLevel = Level.SEVERE;
			break;
		case LOG_LEVEL_WARNING:
			logLevel = Level.WARNING;
			break;
		case LOG_LEVEL_CONFIG:
			logLevel = Level.CONFIG;
			break;
		case LOG_LEVEL_INFO:
			logLevel = Level.INFO;
			break;
		case LOG_LEVEL_DEBUG:
			logLevel=Level.FINE;
			break;
		case LOG_LEVEL_TRACE:
			logLevel=Level.ALL;
			break;
		default:
			logLevel = Level.WARNING;
			break;
		}
		return retunVal;
	}

	
	/**
	 * Builds the shared FileHandler once. The level is loaded before the handler is configured,
	 * and isInit is set last, after fh is configured.
	 */
	public static void init() {
		if (isInit != false) {
			return;
		}
		synchronized (initLock) {// make sure init only once time

			if (isInit != false) {
				return;
			}

			ResourceBundle res = null;
			String file = null;

			file  = getCurPath()+"/"+LOG_FILE_NAME;

			File f = new File(file);
			// ensure the directory exists
			File parent = f.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs())
					throw new IllegalStateException("Couldn't create dir: "
							+ parent);
			}
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			loadLogfileLevel();
			int limitM = getLogFileSizeMbytes();
			// The factor is 1,000,000, so the default 256 gives 256,000,000 bytes per file.
			int limit = limitM * 1000000;
			int fileCount = getLogfileCount();

			try {

				// With a count above one and no %g in the name, FileHandler appends a dot and a
				// generation number, so a count of 5 rotates through five numbered files. On
				// failure fh stays null and loggers get no handlers.
				fh = new FileHandler(file, limit, fileCount, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With the root handlers removed, records that propagate up from named loggers are
			// written only by the handlers getLogger() attaches, not also by the root's default
			// console handler.
			Logger rootLogger = Logger.getLogger("");// root logger

			Handler[] rootHandlers = rootLogger.getHandlers();
			for (Handler handler : rootHandlers) {
				rootLogger.removeHandler(handler);
			}
			OneLineFormatter formater = new OneLineFormatter();
			if (fh != null) {
				fh.setFormatter(formater);
				fh.setLevel(logLevel);
			}

			// the set isInit is end of this synchronized block and end of init
			isInit = true;
			return;
		}
	}


	/**
	 * Returns the cached logger for a name or creates one. Handlers are attached only when the
	 * logger has none yet and fh exists, so a logger created while fh is null is cached without
	 * handlers.
	 */
	public static  Logger getLogger(String className) {
		if (logerMap == null) {
			return null;
		}
		Logger logger = logerMap.get(className);
		if (logger != null) {
			return logger;
		}

		synchronized (Loggerlock) {
			logger = logerMap.get(className);
			if (logger != null) {
				return logger;
			}
			logger = Logger.getLogger(className);

			if ((logger.getHandlers().length == 0) && (fh != null)) {
				logger.addHandler(fh);
				fh.setLevel(logLevel);
				ConsoleHandler consoleHandler = new ConsoleHandler ();
				consoleHandler.setLevel(logLevel);
				logger.addHandler(consoleHandler);
				logger.setLevel(logLevel);
			}
			logerMap.put(className, logger);
			return logger;
		}
	}

	public static void log(String className, String msg, Level level) {

		init();
		Logger logger = getLogger(className);
		if (logger == null) {
			return;
		}
		logger.log(level, msg);
	}
	/**
	 * A String argument becomes the logger name itself, and any other object is logged under its
	 * class name, so info(this, ...) and info("Db", ...) go to different loggers.
	 */
	public static void log(Object obj, String msg, Level lv){
		init();
		if(obj.getClass().getName().equals(String.class.getName()))
		{
			log(obj.toString(), msg, lv);
		}
		else
		{
			log(obj.getClass().getName(), msg, lv);
		}
	}
	public static void info(Object obj, String msg) {
		log(obj, msg, Level.INFO);
	}

	public static void warning(Object obj, String msg) {
		log(obj, msg, Level.WARNING);
	}
	public static void warning(String obj, String msg) 
	{
		log(obj, msg, Level.WARNING);
	}

	public static void severe(Object obj, String msg) {
		log(obj, msg, Level.SEVERE);
	}

	public static void severe(String objStr, String msg) {
		log(objStr, msg, Level.SEVERE);
	}

	public static void debug(Object obj, String msg) {
		log(obj, msg, Level.FINE);
	}

	public static void debug(String objStr, String msg) {
		log(objStr, msg, Level.FINE);
	}
	
	public static void config(Object obj, String msg) {
		log(obj, msg, Level.CONFIG);
	}

	public static void config(String objStr, String msg) {
		log(objStr, msg, Level.CONFIG);
	}
	/**
	 * FINER passes only at log_level 5 (ALL); level 4 sets FINE, which filters trace out but keeps
	 * debug.
	 */
	public static void trace(Object obj, String msg) {
		log(obj, msg, Level.FINER);
	}

	public static void trace(String objStr, String msg) {
		log(objStr, msg, Level.FINER);
	}
}
