/*
 * Servlet that starts the server's background services when it is initialised and stops them when
 * it is destroyed. init loads the database into memory first, then starts the DSCI TCP and UDP
 * reverse servers, the proxy data server, the telnet proxy, the behind-proxy handler, the periodic
 * update thread and the system status listener. The services are held in static fields, so
 * stopAllService and the static getters can reach them. stopAllService flags each service to stop
 * and gathers its threads, then waits up to 5 s on each before shutting down the connection pool.
 */
package com.peldara.iw.service;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.proxy.Constants;
import com.peldara.iw.proxy.DSCIReverseServer;
import com.peldara.iw.proxy.DataServer;
import com.peldara.iw.proxy.DeviceBehindProxy;
import com.peldara.iw.proxy.TelnetProxyServer;

import java.net.Socket;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.logicalcobwebs.proxool.ProxoolFacade;

public class SocketStart extends HttpServlet implements Servlet {

    static final long serialVersionUID = 1L;
    private static DSCIReverseServer server;
    private static DataServer dataServer;
    private static TelnetProxyServer telnetServer;
    private static DeviceBehindProxy behindProxy;
    private static UpdateDataThread updateData;
    private static SystemStatusThread webStatusServer;
    private static DatabaseMemoryControl dbMemCtrl;
    private boolean TOMCAT_DESYORY_FLAG = false;
    private int port = 1527;
    private String dbHost = "127.0.0.1";

    public static DataServer getDataServer() {
        return dataServer;
    }

    /**
     * Makes at most one attempt, whatever nTry is. For example, nTry 3 sleeps 1 s, tries one TCP
     * connect to dbHost:port and returns false if it fails. nTry 0 or less returns false at once.
     */
    public boolean isDatabaseAviable(int nTry) {
        if (nTry-- > 0) {
            Socket sck;
            try {
                Thread.sleep(1000);
                sck = new Socket(dbHost, port);
                sck.close();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Converts free and total heap to whole MiB by truncating, so 100.9 MiB free shows as "100M".
     */
    public static class TestMemory {
        public static String toMemoryInfo() {
            Runtime currRuntime = Runtime.getRuntime();
            int nFreeMemory = (int) (currRuntime.freeMemory() / 1024 / 1024);
            int nTotalMemory = (int) (currRuntime.totalMemory() / 1024 / 1024);
            return nFreeMemory + "M/" + nTotalMemory + "M(free/total)";
        }
    }

    @Override
    public void init() throws ServletException {
        super.init();

        LazyLog.config(this, TestMemory.toMemoryInfo());
        // Obtains the DeviceStore singleton before any service starts.
        DeviceStore.getInstance().dummy();

        dbMemCtrl = new DatabaseMemoryControl();
        // The memory copy is loaded before any server starts accepting connections.
        dbMemCtrl.loadDatabase2Memory();

        server = new DSCIReverseServer();
        server.dsciTCPServer();
        server.dsciUDPServer();

        dataServer = new DataServer(Constants.PROXY_CMD_PORT, Constants.PROXY_DATA_PORT);
        dataServer.start();

        telnetServer = new TelnetProxyServer();
        telnetServer.start();
        behindProxy = new DeviceBehindProxy();
        behindProxy.start();
        updateData = new UpdateDataThread();
        updateData.start();

        webStatusServer = new SystemStatusThread();
        webStatusServer.start();
    }

    /**
     * Each field is set to null once handled, so a second call skips that service.
     */
    public static void stopAllService() {
        java.util.List<Thread> stopping = new java.util.ArrayList<Thread>(); // listeners close before Tomcat unloads the classes
        try {
            if (server != null) {
                server.shutdown();
                stopping.add(server.getServerForUDPCmd());
                stopping.add(server.getServerForTCPCmd());
                server = null;
            }
            if (dataServer != null) {
                dataServer.setStop(true);
                stopping.add(dataServer);
                stopping.add(dataServer.getAcceptData());
                stopping.add(dataServer.getAcceptCmd());
                dataServer = null;
            }
            if (telnetServer != null) {
                telnetServer.setStop(true);
                stopping.add(telnetServer);
                telnetServer = null;
            }
            if (behindProxy != null) {
                behindProxy.getAcceptThread().stop = true;
                stopping.add(behindProxy.getAcceptThread());
                behindProxy = null;
            }
            if (updateData != null) {
                updateData.setStop(true);
                // The update thread is not joined. Cancelling its timer stops the scheduled tasks,
                // and its loop ends when it next sees the flag.
                updateData.scheduleTimer.cancel();
                updateData = null;
            }
            if (webStatusServer != null) {
                webStatusServer.setStop(true);
                stopping.add(webStatusServer);
                webStatusServer = null;
            }
            // Each join waits at most 5 s. Null entries are skipped because the getters may return
            // null. An exception from any earlier step skips the rest, including the pool
            // shutdown.
            for (Thread t : stopping)
                if (t != null)
                    t.join(5000);

            ProxoolFacade.removeConnectionPool("central");
            ProxoolFacade.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Services are stopped before LazyLog is torn down, so they can still log while shutting down.
     */
    @Override
    public void destroy() {

        super.destroy();
        TOMCAT_DESYORY_FLAG = true;
        this.stopAllService();
        LazyLog.destroy();

    }

    /**
     * Returns null before init and after stopAllService.
     */
    public static DeviceBehindProxy getBehindProxy() {
        return behindProxy;
    }

    public static TelnetProxyServer getTelnetServer() {
        return telnetServer;
    }

    public static void setTelnetServer(TelnetProxyServer telnetServer) {
        SocketStart.telnetServer = telnetServer;
    }
}
