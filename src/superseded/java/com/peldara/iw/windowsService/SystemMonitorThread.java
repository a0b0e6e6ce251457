/*
 * Watches the network setup and the web server from a background thread. Every 15 seconds run
 * checks that the configured user and OnCell server IPs still match a local network card. If
 * either does not, it stops the web service, waits until neither the service list nor a connection
 * to port 63201 shows it running, reloads the network cards and starts the service again. Separate
 * methods handle a restart requested through restart_flag in settings.ini: stop the web server
 * process, call stopDB and startDerby, wait for the database port, then wait for port 8080.
 * setStop and the end of run both reset restart_flag to -1.
 */
package com.peldara.iw.windowsService;

import com.peldara.iw.utility.LazyLog;
import com.peldara.iw.utility.SString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * One thread for monitoring Web server and DB statuses.
 * 
 *
 */
public class SystemMonitorThread extends Thread {

	public boolean stop = false;
	/**
	 * Set to true only as run's last step, after restart_flag has been reset, so another thread
	 * can poll it to know the loop has fully ended.
	 */
	public boolean terrminate = false;
	
	public static int stopRunTimes = 0;
	private CentralMainService motherClass;
	
	public SystemMonitorThread(CentralMainService motherClass) {
		 this.motherClass = motherClass;
	}
	
	public void run() {
			LazyLog.debug(this, SString.STR("run monitor thread."));
			long threadCheckTime = 15000;// ms
			long preTime = System.currentTimeMillis();
			while (isStop() == false)
			{			
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The loop sleeps a second at a time and runs the check only once 15000 ms have
				// passed since the last one, so a stop request is noticed within about a second.
				if (System.currentTimeMillis() - preTime < threadCheckTime) {
					continue;
				}
				preTime = System.currentTimeMillis();

				// get configured IPs forUser ..
				String forUser = CentralMainService.getIniString("server_ip_user");
				String forOnCell = CentralMainService.getIniString("server_ip_oncell");
				
				LazyLog.trace(
						this,
						SString.STR("server_ip_user=" + forUser
								+ ",server_ip_oncell=" + forOnCell));
				
				//is matched to our cards
				int forUserIpIndex = motherClass.inNetworkCardIndex(forUser);
				int forOnCellIndex = motherClass.inNetworkCardIndex(forOnCell);
				
				if(forUserIpIndex < 0 || forOnCellIndex < 0)
				{
					LazyLog.warning(this, SString.STR("IP address have Changed or Interface down/up!!!"));
					LazyLog.warning(this, SString.STR("STR_RESTART_WEB_SERVICE"));
					CentralMainService.stopWebService();
					// This wait has no time limit and does not check the stop flag; it ends only
					// when isWebServerServiceRunning reports false.
					while(true)
					{
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(false == isWebServerServiceRunning())
						{
							break;							
						}
					}					
					
					// The web service is started again only if loadNetworkCard succeeds; otherwise
					// it is left stopped.
					boolean ret = motherClass.loadNetworkCard(true);
					LazyLog.warning(this, "ALDEN SYSTEM INTI");
					if(ret)
					{
						CentralMainService.startWebService();
						LazyLog.warning(this, SString.STR("STR_RESTART_SERVER_SUCCESS"));
					}
					else
					{
						LazyLog.warning(this, SString.STR("STR_RESTART_SERVER_FAIL"));
					}					
					
				}				
			}
			
			LazyLog.debug(this, SString.STR("stop watch dog."));
			setRestartFlag("-1");
			terrminate = true;

	}
	
	private boolean isWebServerServiceRunning()
	{
		//Tomcat 
		boolean serverRunning = this.isServiceRunning(SString.STR("WEB_SERVICE_NAME"));
		if(serverRunning){
			return true;
		}
		
		String forOnCellIp =  getForOnCellIp();
		//try connect the web server
		try{
			Socket sck = new Socket(forOnCellIp,63201);
			sck.close();
		}catch(Exception e)
		{
			return false;
		}
		return true;
	}
	
	private String getForOnCellIp()
	{
		String forOnCellIp = CentralMainService.getIniString("server_ip_oncell");
		if(forOnCellIp.length() <= 0){
			forOnCellIp  = "127.0.0.1";
		}
		return forOnCellIp;
	}
	
	public static boolean isServiceRunning(String serviceName) {
		  List<String> processes = listRunningService();
		  if(processes.size() <= 0){
			  return false;
		  }
		  for (Iterator<String> it = processes.iterator(); it.hasNext();) {
			  String nowStr = it.next();
			  nowStr = nowStr.trim();
			  // Trimmed names are compared exactly and case-sensitively, so the service name must
			  // match a whole output line.
			  serviceName = serviceName.trim();
			  if(serviceName.equals(nowStr)){
				  return true;
			  }
		  }
		  return false;
	}

	public static List<String> listRunningService() {
		  List<String> processes = new ArrayList<String>();
		  try {
		      // Runs net start through cmd and keeps each non-blank output line, trimmed; if the
		      // command cannot run, the list is empty and isServiceRunning returns false.
		      String[] cmd = { "cmd", "/c", "net start" };
		      Process p = Runtime.getRuntime().exec(cmd);
		      String line;
		      BufferedReader input = new BufferedReader(new InputStreamReader(p
		          .getInputStream()));
		      while ((line = input.readLine()) != null) {
		    	  if(line.trim().equals("")){
		    		  continue;
		    	  }
		          processes.add(line.trim());
		      }
		      input.close();
		    } catch (Exception err) {
		      err.printStackTrace();
		    }

		    return processes;

	}
	/**
	 * Check restart flag in settings.ini.
	 * @return
	 */
	public boolean checkRestartFlag(){
		Ini ini = new Ini();
		File path = new File(".");
		String restartKey = "restart_flag";
		try {			
			// settings.ini is resolved against the process's current directory.
			File file = new File(path.getCanonicalPath() + "/settings.ini");
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = (Profile.Section) ini.get("SERVER");
			fis.close();
			// No SERVER section gives false; a missing or empty restart_flag gives true without
			// restarting; 1 or true runs doRestartProcess and resets the flag to -1 on success;
			// any other value returns true unchanged. A failed restart returns false and leaves
			// the flag set, so the next call tries again.
			if(sec == null){
				return false;
			}
			if(sec.containsKey(restartKey))
			{
				String restartFlag =  (String)sec.get(restartKey);
				if(restartFlag.length() <= 0){
					return true;
				}else
				{
					if(restartFlag.equals("1") || restartFlag.equals("true"))
					{
						boolean flag = doRestartProcess();
						if(flag== false){
							return false;
						}else{
							LazyLog.info(this, SString.STR("STR_RESTART_SERVER_SUCCESS"));
						}
						setRestartFlag("-1");
					}
				}
			}else{
				return true;
			}
				
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean isDataBaseStart(int nTry)
	{
		int port = SString.INT("DB_PORT");
		String dbHost = SString.STR("DB_HOST");
		// Sleeps a second before each connect, so isDataBaseStart(20) waits about 20 seconds at
		// most plus connect time; a set stop flag ends the wait early with false.
		while (nTry-- > 0) {
			if(isStop() == true){
				break;
			}
			try {
				Thread.sleep(1000);
				Socket sck = new Socket(dbHost ,port);
				sck.close();
				return true;
			} catch (Exception e) {		
				LazyLog.warning(this, e.toString());
			}
		}
		return false;
	}
	
	public boolean setRestartFlag(String flag)
	{
		Ini ini = new Ini();
		File path = new File(".");
		try{
			File file = new File(path.getCanonicalPath() + "/settings.ini");
			FileInputStream fis = new FileInputStream(file);
			ini.load(fis);
			Profile.Section sec = (Profile.Section) ini.get("SERVER");
			// While stopping, the flag is forced to -1 whatever value was passed; the whole file
			// is then written back from the loaded ini.
			if(this.stop == true){
				sec.put("restart_flag", "-1");
			}else
			{
				sec.put("restart_flag", flag);
			}
			FileOutputStream fos = new FileOutputStream(file);
			ini.store(fos);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
		
	}
	
	public boolean doRestartProcess()
	{
		try {
			
			
			// Falls back to killing the process when the orderly stop does not confirm shutdown.
			boolean tomcatStop = stopTomcatProcess();
			if (tomcatStop == false) {
				tomcatStop = killTomcatProcess();
			}

			if(tomcatStop == false) {
				LazyLog.warning(this, SString.STR("STR_INITIAL_SYSTEM_ERROR"));
				return false;
			}			
			
			LazyLog.warning(this, SString.STR("STR_STOP_SERVER_SUCCESS"));
			CentralMainService.stopDB();//stop
			CentralMainService.startDerby();//start db.
			// The web server is started only after the database port accepts a connection within
			// 20 one-second attempts.
			if(isDataBaseStart(20) == false){
				LazyLog.warning(this, SString.STR("STR_RESTART_DB_FAILED"));
				return false;
			}
			if(startTomcatProcess() == false){
				LazyLog.warning(this, SString.STR("STR_START_SERVER_FAIL"));
				return false;
			}else{
				LazyLog.info(this, SString.STR("STR_START_SERVER_SUCCESS"));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}		
		
		return true;		
		
	}
	
	public boolean stopTomcatProcess()
	{
		 Process proc = CentralMainService.stopTomcatProc();

		Socket socket = null;
		int retryTimes = 60;
		int procExitValue = -1;
		InetSocketAddress isa = new InetSocketAddress("localhost", 8080);
		int tryTime = 0;

		// If nothing accepts on port 8080 within 300 ms, the server is taken as already down: any
		// leftover central_tomcat.exe is killed and true is returned at once.
		try {
			socket = new Socket();
			socket.connect(isa, 300);
			socket.close();
		} catch (Exception err) {
			try {
				if (CentralMainService.isProcessRunning("central_tomcat.exe")) {
					CentralMainService.killTomcat();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}

		// Otherwise it polls up to 60 times, killing any central_tomcat.exe on each pass, until a
		// connect fails and breaks the loop.
		while (tryTime++ < retryTimes) {
			try {
				try {
				procExitValue = proc.exitValue();
				} catch (Exception e) {
				
				}
				
				//If there aren't running services but there are still tomcat processes.
				if (CentralMainService.isProcessRunning("central_tomcat.exe")) {
					CentralMainService.killTomcat();
				}

				socket = new Socket();
				socket.connect(isa, 300);
				socket.close();
				try {
					socket.close();
					Thread.sleep(1000);
				} catch (Exception e) {
				
				}
			} catch (Exception err) {
				break;
			}
		}

		// Success needs both a loop exit before the retries run out and a stop process that has
		// exited with code 0. After 60 passes the failing test leaves tryTime at 61, above
		// retryTimes; a stop process still running when last checked leaves procExitValue at -1;
		// either gives false.
		if (tryTime > retryTimes || !(procExitValue == 0)) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean startTomcatProcess()
	{
		CentralMainService.startTomcatProc();

		Socket socket = null;
		int tryTime = 0;
		final int retryTimes = 60;
		boolean runSucc = false;
		//wait for service started
		InetSocketAddress isa = new InetSocketAddress("localhost", 8080);

		// Polls port 8080 up to 60 times, about a second apart, and gives up early with false once
		// the stop flag is set.
		while ((tryTime++ < retryTimes) && (this.isStop() == false)) {
			try {
				socket = new Socket();
				socket.connect(isa, 300);
				socket.close();
				runSucc = true;
				break;
			} catch (Exception err) {
				try {
					socket.close();
					Thread.sleep(1000);
				} catch (Exception d) {
				
				}
				continue;
			}
		}
		return runSucc;		
	}
	
	public boolean killTomcatProcess()
	{
		try {
			if (CentralMainService.isProcessRunning("central_tomcat.exe")) {
				CentralMainService.killTomcat();
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			}

		return true;
	}
	
	public void setStop(boolean stop){
		// setRestartFlag forces -1 only when stop is already true, so here the value passed
		// decides.
		setRestartFlag("-1");
		this.stop = stop;
	}
	public boolean isStop(){
		return this.stop;
	}

}
