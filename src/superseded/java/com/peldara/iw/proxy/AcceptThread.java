/*
 * Listens on one port for one connection kind. It binds a ServerSocket to a configured local
 * address, accepts clients and hands each socket to a new AcceptWorker together with its kind. A
 * 500 ms accept timeout lets the loop notice the public stop flag even when no client connects.
 * Long-lived ClientAcceptWorkThread objects are kept in a map keyed by connection id and guarded
 * by threadMaplock. When the loop ends, every thread in that map is told to stop and the listening
 * socket is closed.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <P>Description: Domain: Proxy,  Role: server accept thread, one type connection on one AcceptThread.class.
 */
public class AcceptThread extends Thread {
    protected int serverPort;
    protected int kind = 0;
    /**
     * Polled by run between accepts; setting it to true ends the accept loop within about one 500
     * ms timeout.
     */
    public boolean stop = false;
    public boolean isNioThread = false;
    /**
     * Held by getThreadsMap and stopAllReadWriteThread while they touch readWritethreadMap.
     */
    protected Lock threadMaplock = new ReentrantLock();
    /**
     * Keyed by connection id key; AcceptWorker looks keys up here to stop an older thread serving
     * the same key.
     */
    protected HashMap<String, ClientAcceptWorkThread> readWritethreadMap = new HashMap<String, ClientAcceptWorkThread>();
    protected HashMap<String, SocketChannel> onCellSocket = new HashMap<String, SocketChannel>();

    /**
     * Returns the map itself, not a copy; the lock is held only while the reference is read.
     */
    public HashMap<String, ClientAcceptWorkThread> getThreadsMap() {
        HashMap<String, ClientAcceptWorkThread> rMap = null;
        threadMaplock.lock();
        rMap = readWritethreadMap;
        threadMaplock.unlock();
        return rMap;
    }

    AcceptThread(int port, int kind) {
        serverPort = port;
        this.kind = kind;
    }

    /**
     * Asks each non-null worker to stop without waiting for it. The finally block releases the
     * lock on every path, including the early return for an empty map.
     */
    public void stopAllReadWriteThread() {
        try {
            threadMaplock.lock();
            if (readWritethreadMap.size() == 0)
                return;
            for (Map.Entry<String, ClientAcceptWorkThread> entry : readWritethreadMap.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                entry.getValue().setStop(true);
            }
        } finally {
            threadMaplock.unlock();
        }
    }

    private ServerSocket server = null;

    public void run() {

        try {
            // Chooses the bind address through PacketUtil.getIP(1); when that yields null, the
            // wildcard address makes the server listen on every interface.
            String ip = PacketUtil.getIP(1);
            if (ip == null) {
                ip = "0.0.0.0";
            }
            ip = ip.trim();
            InetAddress lh = InetAddress.getByName(ip);
            // Allows a backlog of 50 pending connections.
            server = new ServerSocket(serverPort, 50, lh);
            server.setSoTimeout(500);
            LazyLog.config(this, "Port: " + serverPort + " is opened. (Listened.)");
            while (!stop) {
                Socket client = null;

                // A timeout is the normal way back to the stop check, while other accept errors
                // are logged and the loop carries on.
                try {
                    client = server.accept();
                    LazyLog.info(this, "[AcceptThread] Client " + client.getRemoteSocketAddress().toString() + " is accepted, at " + serverPort);
                    // From here the worker owns the socket, and this thread keeps no reference to
                    // it.
                    AcceptWorker worker = new AcceptWorker(this, kind, client);
                    worker.start();
                    client = null;
                } catch (SocketTimeoutException timeout) {

                } catch (Exception e) {
                    e.printStackTrace();
                    LazyLog.warning(this, "[AcceptThread] Accept fail: " + e.getMessage());
                    continue;
                }
            }
            // kill all readwrite threads before quit.
            Set<String> key = readWritethreadMap.keySet();
            // Runs only after the loop ends, so connections registered with this listener are
            // asked to stop when it does.
            for (Iterator<String> iter = key.iterator(); iter.hasNext(); ) {
                String str = iter.next();
                ClientAcceptWorkThread rwt = readWritethreadMap.get(str);
                if (rwt != null) {
                    rwt.setStop(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LazyLog.warning(this, "[AcceptThread] Something exception: " + e.getMessage());
        } finally {
            try {
                // Reached on normal exit and on failure alike, so the port is released whichever
                // way run ends.
                if (server != null) {
                    server.close();
                    LazyLog.config(this, "Port " + serverPort + " is close!");
                }
            } catch (IOException e) {
                e.printStackTrace();
                LazyLog.warning(this, "[AcceptThread] Close server fail, port: " + serverPort + "," + e.getMessage());
            }
        }
    }

}
