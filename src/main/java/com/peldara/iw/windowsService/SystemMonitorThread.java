/*
 * A watchdog thread owned by a CentralMainService that runs one round of checks every 15 seconds.
 * Each round acts on a restart_flag request in settings.ini, then checks that the configured user
 * and oncell server IPs still belong to a network card. If either IP is missing, it stops the web
 * service, waits until it is down, reinitialises the IP and starts it again. A restart request
 * drives doRestartProcess: stop or kill Tomcat, restart Derby, wait for the DB port, then start
 * Tomcat and wait for port 8080. stop is the shared control flag; terrminate is set once run has
 * finished.
 */
package com.peldara.iw.windowsService;

import com.peldara.iw.LazyLog;
import com.iw.tool.SString;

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

public class SystemMonitorThread extends Thread {
    /**
     * Set by startTomcatProcess to whether Tomcat accepted a connection on port 8080.
     */
    private boolean serverStart = false;
    public boolean stop = false;
    public boolean terrminate = false;
    public static int stopRunTimes = 0;
    private CentralMainService motherClass;

    public SystemMonitorThread(CentralMainService motherClass) {
        this.motherClass = motherClass;
    }

    public void run() {

        LazyLog.debug(this, SString.STR("run monitor thread."));
        // The loop sleeps 1 s and skips work until 15 s have passed since preTime. So stop is
        // noticed within about a second, while the checks run at most every 15 s.
        long threadCheckTime = 15 * 1000;
        long preTime = System.currentTimeMillis();
        while (!isStop()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // only check every threadCheckTime milliseconds
            if ((System.currentTimeMillis() - preTime) < threadCheckTime) {
                continue;
            }
            // preTime is reset before the checks run, so the next interval is measured from the
            // start of this round.
            preTime = System.currentTimeMillis();
            this.checkRestartFlag(); // restart_flag=1 set by the webapp's restartCentralManager
            // The network card list is refreshed first, so addresses assigned since the last round
            // are found by inNetworkCardIndex.
            this.motherClass.loadNetworkCard();
            // check server ip setting is valid
            String forUser = CentralMainService.getIniString("server_ip_user");
            String forOnCell = CentralMainService.getIniString("server_ip_oncell");
            LazyLog.trace(this, SString.STR("server_ip_user=" + forUser + ",server_ip_oncell=" + forOnCell));
            // system self check workable
            int forUserIpIndex = this.motherClass.inNetworkCardIndex(forUser);
            int forOnCellIndex = this.motherClass.inNetworkCardIndex(forOnCell);
            // A negative index means the address is on no current card. The restart below is
            // skipped only when both addresses are found.
            if ((forUserIpIndex >= 0) && (forOnCellIndex >= 0)) {
                continue;
            }
			
			
			/* IP address have changed */
            LazyLog.warning(this, SString.STR("IP address have Changed!!!"));
            LazyLog.warning(this, SString.STR("STR_RESTART_WEB_SERVICE"));
            CentralMainService.stopWebService();
            // Polls every second until isWebServerServiceRunning reports false. Only then does it
            // reinitialise the IP and start the service, so the new start never overlaps the
            // running instance.
            while (true) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (true != isWebServerServiceRunning()) {
                    this.motherClass.initialCentralManageIp();
                    CentralMainService.startWebService();
                    LazyLog.warning(this, SString.STR("STR_RESTART_SERVER_SUCCESS"));
                    break;
                }
            }
        }
        LazyLog.debug(this, SString.STR("stop watch dog."));
        // The flag is reset to -1 before terrminate is set, so a thread waiting on terrminate
        // finds the INI already reset.
        this.setRestartFlag("-1");
        this.terrminate = true;
    }


    /**
     * Counts the server as running if the web service name appears in the net start output.
     * Failing that, it counts as running if a TCP connect to the oncell IP on port 63201 succeeds.
     */
    private boolean isWebServerServiceRunning() {
        boolean serverRunning = this.isServiceRunning(SString.STR("WEB_SERVICE_NAME"));
        if (serverRunning) {
            return true;
        }
        String forOnCellIp = this.getForOnCellIp();
        try {
            Socket sck = new Socket(forOnCellIp, 63201);
            sck.close();
            serverRunning = true;
        } catch (Exception e) {
            serverRunning = false;
        }
        return serverRunning;
    }

    private String getForOnCellIp() {
        String forOnCellIp = CentralMainService.getIniString("server_ip_oncell");
        if (forOnCellIp.length() <= 0) {
            forOnCellIp = "127.0.0.1";
        }
        return forOnCellIp;
    }

    /**
     * Trims both sides and compares exactly, so case matters. For example, "  Apache Tomcat "
     * matches a listed "Apache Tomcat", but "apache tomcat" does not. An empty list returns false.
     */
    public static boolean isServiceRunning(String serviceName) {
        List<String> processes = listRunningService();
        int i = 0;
        if (processes.size() <= 0) {
            return false;
        }

        for (Iterator<String> it = processes.iterator(); it.hasNext(); ) {
            String nowStr = (String) it.next();
            nowStr = nowStr.trim();
            if (serviceName.trim().equals(nowStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs "cmd /c net start" and keeps every non-blank output line, trimmed. If the command
     * fails, it returns whatever was collected so far, which may be empty.
     */
    public static List<String> listRunningService() {
        List<String> processes = new ArrayList<String>();
        try {
            String[] cmd = new String[]{"cmd", "/c", "net start"};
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

    /**
     * Reads section SERVER of settings.ini from the working directory. It returns false when the
     * section is missing, on an IOException or when the restart fails. It returns true when no
     * restart is requested (key absent, empty, or neither "1" nor "true") and after a successful
     * restart, which also writes -1.
     */
    public boolean checkRestartFlag() {

        Ini ini = new Ini();
        File path = new File(".");
        String restartKey = "restart_flag";
        try {
            File file = new File(path.getCanonicalPath() + "/settings.ini");
            FileInputStream fis = new FileInputStream(file);
            ini.load(fis);
            Profile.Section sec = ini.get("SERVER");
            fis.close();
            if (sec == null) {
                return false;
            }
            if (!sec.containsKey(restartKey)) {
                return true;
            }
            String restartFlag = sec.get(restartKey);
            if (restartFlag.length() <= 0) {
                return true;
            }
            if (!restartFlag.equals("1") && !restartFlag.equals("true")) {
                return true;
            }

            if (!doRestartProcess()) {
                return false;
            }

            LazyLog.info(this, SString.STR("STR_RESTART_SERVER_SUCCESS"));
            setRestartFlag("-1");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the DB host and port fresh on each call. Each try sleeps 1 s, then opens and closes a
     * socket, and the loop ends early once stop is set. doRestartProcess passes 20, so it waits
     * about 20 s at least before giving up.
     */
    public boolean isDataBaseStart(int nTry) {
        int port = SString.INT("DB_PORT");
        String dbHost = SString.STR("DB_HOST");
        while ((nTry-- > 0) && !isStop()) {
            try {
                Thread.sleep(1000);
                Socket sck = new Socket(dbHost, port);
                sck.close();
                return true;
            } catch (Exception e) {
                LazyLog.warning(this, e.toString());
            }
        }
        return false;
    }

    /**
     * Loads the whole INI and writes it back through ini4j with the one key changed. While stop is
     * set, -1 is written whatever flag was passed.
     */
    public boolean setRestartFlag(String flag) {
        try {
            Ini ini = new Ini();
            File path = new File(".");
            File file = new File(path.getCanonicalPath() + "/settings.ini");
            FileInputStream fis = new FileInputStream(file);
            ini.load(fis);
            Profile.Section sec = ini.get("SERVER");
            if (this.stop) {
                sec.put("restart_flag", "-1");
            } else {
                sec.put("restart_flag", flag);
            }
            ini.store(new FileOutputStream(file));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tomcat is stopped before the database is restarted, and Tomcat is started only after the DB
     * port answers. Each failed step logs a message and returns false, and any exception also
     * gives false.
     */
    public boolean doRestartProcess() {
        try {
            // When the graceful stop reports failure, this falls back to killing the
            // central_tomcat.exe process.
            if (!this.stopTomcatProcess()) {
                if (!this.killTomcatProcess()) {
                    LazyLog.warning(this, SString.STR("STR_INITIAL_SYSTEM_ERROR"));
                    return false;
                }

            }
            LazyLog.warning(this, SString.STR("STR_STOP_SERVER_SUCCESS"));
            CentralMainService.stopDB();
            CentralMainService.startDerby();
            if (!this.isDataBaseStart(20)) {
                LazyLog.warning(this, SString.STR("STR_RESTART_DB_FAILED"));
                return false;
            }
            if (!this.startTomcatProcess()) {
                LazyLog.warning(this, SString.STR("STR_START_SERVER_FAIL"));
                return false;
            }
            LazyLog.info(this, SString.STR("STR_START_SERVER_SUCCESS"));
            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the stop command, then probes localhost:8080 with a 300 ms timeout. If nothing
     * answers, it kills any leftover central_tomcat.exe and returns true. Otherwise it runs up to
     * 60 rounds: record the stop process exit code, kill the process if it is still running, and
     * probe again; a failed probe ends the loop.
     */
    public boolean stopTomcatProcess() {
        Process proc = CentralMainService.stopTomcatProc();
        Socket socket = null;
        int retryTimes = 60;
        int procExitValue = -1;
        InetSocketAddress isa = new InetSocketAddress("localhost", 8080);
        int tryTime = 0;
        /* can't connect to tomcated server, return true */
        try {
            socket = new Socket();
            socket.connect(isa, 300);
            socket.close();
        } catch (Exception e1) {
            /* can't connect just return true */
            try {
                if (CentralMainService.isProcessRunning("central_tomcat.exe")) {
                    CentralMainService.killTomcat();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        //stop retry times;
        while (tryTime++ < retryTimes) {
            try {
                try {
                    // exitValue throws while the stop process is still running, so procExitValue
                    // keeps its previous value, -1 at first.
                    procExitValue = proc.exitValue();
                } catch (Exception e) {
                }
                if (CentralMainService.isProcessRunning("central_tomcat.exe")) {
                    CentralMainService.killTomcat();
                }
                /* test tomcated is dead or not */
                socket = new Socket();
                socket.connect(isa, 300);
                socket.close();
                try {
                    socket.close();
                    Thread.sleep(1000);
                } catch (Exception e) {
                    //do nothing
                }
            } catch (Exception e) {
                break;
            }
        }
        // If the port still answers after 60 rounds, tryTime ends at 61, which is greater than 60,
        // so the result is false. If the probe fails in round 3, tryTime is 3, and the result then
        // depends only on whether the stop process exited with 0.
        if ((tryTime > retryTimes) || (procExitValue != 0)) {
            return false;
        }
        return true;
    }

    /**
     * Launches Tomcat and tries localhost:8080 up to 60 times with a 300 ms timeout, sleeping 1 s
     * after each failure. It gives up early once stop is set, and the outcome is also stored in
     * serverStart.
     */
    public boolean startTomcatProcess() {
        CentralMainService.startTomcatProc();
        Socket socket = null;
        int tryTime = 0;
        int retryTimes = 60;
        boolean runSucc = false;
        InetSocketAddress isa = new InetSocketAddress("localhost", 8080);

        // retry until tomcat accepts connections
        while ((tryTime++ < retryTimes) && !isStop()) {
            try {
                socket = new Socket();
                socket.connect(isa, 300);
                socket.close();
                runSucc = true;
            } catch (Exception e) {
                try {
                    socket.close();
                    Thread.sleep(1000);
                } catch (Exception exceptEE) {
                    //do nothing
                }
                continue;
            }
            break;
        }
        this.serverStart = runSucc;
        return runSucc;
    }

    /**
     * Kills central_tomcat.exe if it is running, then sleeps 1 s so it has time to exit. It
     * returns true whether or not a kill happened or succeeded.
     */
    public boolean killTomcatProcess() {
        try {
            if (CentralMainService.isProcessRunning("central_tomcat.exe")) {
                CentralMainService.killTomcat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Thread.sleep((1000));
        } catch (Exception ee) {
        }
        return true;
    }

    /**
     * The flag is written while stop still holds its old value, so the argument -1 itself is what
     * gets stored.
     */
    public void setStop(boolean stop) {
        this.setRestartFlag("-1");
        this.stop = stop;
    }

    public boolean isStop() {
        return this.stop;
    }


}
