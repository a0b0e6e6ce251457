/*
 * Runs a Derby network server on its own thread at the host and port from the SString settings,
 * then waits until it answers a ping, tunes it and idles until the public stop flag is set. After
 * that it shuts the server down and sets dead. isStarted lets another thread poll the same address
 * with plain TCP connects.
 */
package com.peldara.iw.windowsService;

import com.peldara.iw.LazyLog;
import com.iw.tool.SString;

import java.net.InetAddress;
import java.net.Socket;

import org.apache.derby.drda.NetworkServerControl;

public class InvokeDerby extends Thread {
    private int port = SString.INT("DB_PORT");
    private String dbHost = SString.STR("DB_HOST");
    public boolean stop = false;
    public boolean dead = false;
    private NetworkServerControl serverControl;

    {
        serverControl = null;
    }

    public void run() {
        try {
            LazyLog.warning(this, "NetworkServerControl, host=" + InetAddress.getByName(dbHost) + "port=" + String.valueOf(port));
            serverControl = new NetworkServerControl(InetAddress.getByName(dbHost), port);
            serverControl.start(null);
            // The loop makes up to 60 pings 500 ms apart, so it waits about 30 seconds at most. If
            // no ping succeeds, the loop simply ends and setup continues.
            for (int i = 0; i < 60; i++) { // start() returns before the server answers
                try {
                    serverControl.ping();
                    break;
                } catch (Exception e) {
                    Thread.sleep(500);
                }
            }
            serverControl.setMaxThreads(3000);
            serverControl.logConnections(true);
            LazyLog.info(this, serverControl.getSysinfo());
            // stop is checked once a second, so shutdown can start up to a second after the flag
            // is set.
            while (!this.stop) {

                Thread.sleep(1000);
            }
            serverControl.shutdown();
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        }
        // This is reached after a normal shutdown and also after any exception, so dead means the
        // thread has ended, not that it ended cleanly.
        this.dead = true;
    }

    /**
     * Sleeps 1 s before each connect. For example, nTry=3 takes at least 3 s before it returns
     * false, and nTry<=0 returns false at once.
     */
    public boolean isStarted(int nTry) {
        while (nTry-- > 0) {
            try {
                Thread.sleep(1000);
                Socket sck = new Socket(this.dbHost, this.port);
                sck.close();
                return true;
            } catch (Exception e) {
                LazyLog.warning(this, e.toString());
            }
        }
        return false;
    }
}
