/*
 * Serves one proxied port. It binds a listening socket on serverPort at the address from
 * PacketUtil.getIP and stops any earlier worker holding connectionIdKey in the owning
 * AcceptThread's threads map. It then registers itself under that key, accepts user connections
 * and hands each one, paired with the device socket, to a new DataHandOffThread. When found, the
 * matching DeviceService or ServiceForwarding gets status 1 while the port is open and 0 when the
 * accept loop ends. setConnectionIdKey and setKind must be called before start(), because run
 * reads both to pick and look up the service record. Other threads end a worker through setStop,
 * and the dead flag tells them its cleanup has finished.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.service.BlockAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Timestamp;

public class ClientAcceptWorkThread extends Thread {

    /**
     * Device-side connection given at construction. It is shared with every DataHandOffThread this
     * worker creates, and it is closed and nulled only in run's cleanup, never by the handoff
     * threads.
     */
    private Socket socketFromDevice;
    public int serverPort;

    private AcceptThread acceptThread = null;

    public static final int MODE_Server = 2;
    public static final int MODE_AcceptOnceClient = 1;
    /**
     * Defaults to MODE_Server; in this class it is only stored and returned through getMode and
     * setMode.
     */
    private int mode = MODE_Server;

    private DataHandOffThread dataHandOffThread = null;
    private String connectionIdKey = null;
    /**
     * Package-visible and 0 by default. With 0, no case of the switch in run matches, so no
     * service record is touched, yet the accept loop still runs with an empty connectionIdentify.
     */
    int kind = 0;
    /**
     * Stays -1 until run parses connectionIdKey for kinds 1 and 2. It is set to 0 when parsing
     * fails, and 0 also makes run update the Device node's port.
     */
    private int serialPortNumber = -1;
    private String macAddress = "";

    boolean isNio = false;

    private boolean isStop = false;

    /**
     * Set true as the very last step of run; killSameKeyThread running in another worker polls
     * this flag to learn that the old holder has finished cleanup.
     */
    public boolean dead = false;

    private byte uniqueId = -1;

    public byte getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(byte uniqueId) {
        this.uniqueId = uniqueId;
    }

    public boolean isStop() {
        return isStop;
    }

    public void setStop(boolean stop) {
        this.isStop = stop;
    }

    /**
     * Shared constructor body: stores the owning AcceptThread, the device socket and the port that
     * run later binds its ServerSocket to.
     */
    private void newReadWriteThread(AcceptThread acceptThread,
                                    Socket sck,
                                    int sport, boolean isNio) {
        setAcceptThread(acceptThread);
        socketFromDevice = sck;
        serverPort = sport;
        this.isNio = isNio;
    }

    ClientAcceptWorkThread(AcceptThread acceptT, Socket s, int sport) {
        newReadWriteThread(acceptT, s, sport, false);
    }

    ClientAcceptWorkThread(AcceptThread acceptThread,
                           Socket sck,
                           int sport,
                           boolean isNio) {
        this.newReadWriteThread(acceptThread, sck, sport, false);
    }

    /**
     * Copies at most one buffer of data. It returns the byte count, 0 for an empty read or a read
     * timeout (SocketTimeoutException is not a SocketException, so len stays 0), and -1 on end of
     * stream or any SocketException.
     */
    private int readWrite(DataInputStream dis, DataOutputStream dos,
                          byte[] buffer) {

        int len = 0;
        try {
            len = dis.read(buffer);
            if (len > 0) {
                dos.write(buffer, 0, len);
            } else if (len >= 0) {
                return len;
            } else {
                return -1;
            }
        } catch (Exception e) {
            if (e instanceof SocketException) {
                return -1;
            }
            return len;
        }

        return len;

    }

    /*
     * @param mapKey the key of current binding thread
     * @return true if no thread holds the key or the holding thread was
     * stopped, false if there is no accept thread or the holder could not
     * be stopped
     */
    private boolean killSameKeyThread(String mapKey) throws Exception {
        // Without an AcceptThread there is no map to register in, so the caller treats false as
        // failure and closes the newly bound port.
        if (null == acceptThread) {
            LazyLog.warning(this, "[ClientAcceptWork] null acceptThread, kind: "
                    + ServerConfig.getKindStr(kind) + " port: " + mapKey);
            return false;
        }

        if (!getAcceptThread().getThreadsMap().containsKey(mapKey)) {
            return true;
        }

        ClientAcceptWorkThread clientAcceptWorkThread =
                (ClientAcceptWorkThread) this.getAcceptThread()
                        .getThreadsMap()
                        .get(mapKey);
        if (clientAcceptWorkThread == null) {
            return true;
        } else {
            LazyLog.warning(this, "[ClientAcceptWork]Conflic happen, kind: "
                    + ServerConfig.getKindStr(kind) + " port: " + mapKey);
        }

        // The holder is asked to stop and then polled up to 10 times, 500 ms apart (about 5 s),
        // until its map entry is gone or it reports dead.
        clientAcceptWorkThread.setStop(true);
        int tryTime = 0;
        while (tryTime++ < 10) {
            // The lookup uses this.connectionIdKey rather than mapKey; both call sites in run pass
            // connectionIdKey, so the two are equal there.
            clientAcceptWorkThread = (ClientAcceptWorkThread) this.getAcceptThread()
                    .getThreadsMap()
                    .get(this.connectionIdKey);
            if (clientAcceptWorkThread == null) {
                return true;
            } else {
                clientAcceptWorkThread.setStop(true);
            }

            if (clientAcceptWorkThread.dead == true) {
                clientAcceptWorkThread = null;
                return true;
            }

            // If this worker is itself stopped while waiting, it throws, and run then closes its
            // socket and leaves the bind loop instead of registering.
            if (isStop()) {
                throw new Exception("[ClientAcceptWork]Conflic happen, kind: "
                        + ServerConfig.getKindStr(kind) + " port: " + mapKey);
            }

            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // The while loop exits only after its 10th failed check, when tryTime has reached 11, so
        // this warning is always logged before returning false.
        if (tryTime >= 10) {
            LazyLog.warning(this,
                    "[AcceptWork] kill acceptThread failed, kind: "
                            + ServerConfig.getKindStr(kind) + " port: " + mapKey);
        }
        return false;
    }

    @Override
    public void run() {
        try {
            // The 100 ms read timeout and keep-alive apply to the device socket; DataHandOffThread
            // later sets the same 100 ms timeout again.
            socketFromDevice.setSoTimeout(100);
            socketFromDevice.setKeepAlive(true);
        } catch (SocketException e2) {
            e2.printStackTrace();
        }

        ServerSocket server = null;
        // Post-decrement with >= 0 allows three bind attempts: openPortTime passes at 2, 1 and 0,
        // then fails at -1.
        int openPortTime = 2;
        boolean openPortResult = false;
        // With no configured address it falls back to 0.0.0.0. If name lookup fails, lh stays
        // null, and ServerSocket then binds the wildcard address.
        String web_ip = PacketUtil.getIP(2);
        if (web_ip == null) {
            web_ip = "0.0.0.0";
        }
        InetAddress lh = null;
        try {
            lh = InetAddress.getByName(web_ip);
        } catch (UnknownHostException e2) {
            e2.printStackTrace();
        }
        while ((openPortTime--) >= 0 && !isStop) {
            try {
                // A backlog of 1 lets only one pending user connection queue while earlier ones
                // are being handed off.
                server = new ServerSocket(serverPort, 1, lh);

                boolean killRet = false;
                try {
                    // The old holder of the key is stopped only once this port is bound. If
                    // stopping fails, the new socket is closed and openPortResult stays false.
                    killRet = killSameKeyThread(connectionIdKey);
                } catch (Exception eStopThread) {
                    eStopThread.printStackTrace();
                    server.close();
                    break;
                }
                if (killRet == false) {
                    server.close();
                } else {
                    this.getAcceptThread()
                            .getThreadsMap()
                            .put(connectionIdKey, this);
                    LazyLog.debug(this,
                            "Open mapping port identify: " + connectionIdKey + ", port=" + serverPort);
                    openPortResult = true;
                }
                // Any successful bind ends the loop here, whether or not registration worked. The
                // code below runs only when the ServerSocket constructor threw, for example while
                // the port is still in use.
                break;
            } catch (Exception e) {
                e.printStackTrace();
                LazyLog.warning(this, "Open Port error: " + serverPort);
            }

            // check connection are exist
            ClientAcceptWorkThread clientRwThread = null;

            // If no worker is registered under the key, the bind is retried after 500 ms;
            // otherwise the registered worker is stopped and, on success, the bind is retried at
            // once.
            clientRwThread = (ClientAcceptWorkThread) this.getAcceptThread().getThreadsMap().get(this.connectionIdKey);
            if (clientRwThread == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }

            boolean killRet = false;
            try {
                killRet = killSameKeyThread(connectionIdKey);
            } catch (Exception eStopThread) {
                eStopThread.printStackTrace();
                break;
            }

            if (killRet == true) {
                continue;
            } else if (killRet == false) {
                if (isStop() == true) {
                    break;
                }
            }

            // Reached when the registered holder could not be stopped and this worker is not
            // stopped; the loop then binds again if attempts remain.
            LazyLog.warning(this, "Close connection failed: port(" +
                    serverPort + "): " +
                    connectionIdKey);

        }

        DeviceService devServ = null;
        ServiceForwarding serviceForwarding = null;

        // kinds 1 and 2 are device services, kind 3 is a service forwarding
        if ((kind == 1) ||
                (kind == 2)) {
            // On a parse failure, the whole key is used as the MAC with serial port 0.
            devServ = new DeviceService();
            if (devServ.setInfoByIdentifyStr(connectionIdKey)) {
                serialPortNumber = devServ.getSerialPortNumber();
                macAddress = devServ.getMacAddress();
            } else {
                serialPortNumber = 0;
                macAddress = connectionIdKey;
            }
        }


        Socket userSock;
        String connectionIdentify = "";


        if (openPortResult == true) {
            switch (kind) {
                case 1:
                case 2:
                    // For serial port 0, the Device node records this port for the kind. If the
                    // node is missing, the stop flag is set and the switch exits, so the accept
                    // loop never runs and cleanup follows at once.
                    if (serialPortNumber == 0) {
                        Device devNode = DeviceStore.getInstance().getDeviceNodeFromMemory(macAddress);
                        if (devNode != null) {
                            devNode.setPort(kind, serverPort, serialPortNumber);
                        } else {
                            setStop(true);
                            LazyLog.info(this, "Device Node is empty " + macAddress);
                            break;
                        }
                    }

                    // connectionIdentify is rebuilt from the parsed MAC, kind and serial port. It
                    // is the key each DataHandOffThread uses to look up the same DeviceService.
                    connectionIdentify = DeviceService.generateIdentify(macAddress, kind, serialPortNumber);
                    devServ = DeviceStore.getInstance().getDeviceServiceFromMemory(connectionIdentify);
                    if (devServ != null) {
                        devServ.setServerPort(serverPort);
                        devServ.setStatus(1);
                    }

                    break;

                case 3:
                    // For forwardings the raw key is the lookup key, and the record's parent MAC
                    // replaces macAddress.
                    connectionIdentify = connectionIdKey;

                    serviceForwarding =
                            DeviceStore.getInstance().getServiceForwardingFromFordingMap(connectionIdentify);
                    if (serviceForwarding != null) {
                        macAddress = serviceForwarding.getParentMac();
                        serviceForwarding.setStatus(1);
                    } else {
                        LazyLog.warning(this,
                                "Connection is not found: " + connectionIdentify);
                    }
                    break;
            }

            try {
                // The 500 ms accept timeout lets the loop re-check isStop and the device socket at
                // least twice per second.
                server.setSoTimeout(500);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }

            userSock = null;
            while (this.isStop() == false) {
                try {
                    userSock = server.accept();

                    // A false result rejects the client: its socket is closed and never handed
                    // off. Accepted clients are recorded with addAccessClient, and
                    // DataHandOffThread removes them again with eraseSocket when it closes the
                    // socket.
                    boolean isAccept =
                            BlockAction.getInstance().filterBlockClient(userSock.getInetAddress().toString());
                    if (!isAccept) {
                        LazyLog.warning(this, "Blocklist IP:" +
                                userSock.getInetAddress().toString() +
                                "TimeStamp = " +
                                new Timestamp(System.currentTimeMillis()));
                        userSock.close();
                        continue;
                    } else {
                        BlockAction.getInstance().addAccessClient(userSock.getInetAddress()
                                .toString(),
                                userSock);
                    }

                } catch (SocketTimeoutException e) {
                    // Timeouts keep the loop running only while the device connection is open. A
                    // closed or null device socket ends the accept loop and leads to cleanup.
                    if (null != socketFromDevice &&
                            (socketFromDevice.isConnected() && !socketFromDevice.isClosed())) {
                        continue;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    LazyLog.warning(this,
                            "ClientAccept work thread error, connection type:" +
                                    ServerConfig.getKindStr(kind) +
                                    ",e = " + e.getMessage());
                    // Other accept errors are logged and retried; only a dead device socket or
                    // isStop leaves the loop.
                    continue;
                }

                if (userSock != null &&
                        (userSock.isClosed() || !userSock.isConnected())) {
                    continue;
                }

                // A new user replaces the current one. The running handoff thread is asked to stop
                // and joined for up to 5 s before the new one starts on the same device socket.
                if (socketFromDevice == null
                        || (socketFromDevice.isConnected() && !socketFromDevice.isClosed())) {
                    LazyLog.debug(this,
                            "Client accept, kind: " +
                                    ServerConfig.getKindStr(kind) + ",mac: " + connectionIdKey);
                    if (dataHandOffThread != null) {
                        dataHandOffThread.setStop(true);
                        try {
                            dataHandOffThread.join(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    dataHandOffThread = new DataHandOffThread(kind,
                            connectionIdentify,
                            userSock,
                            socketFromDevice);
                    dataHandOffThread.start();
                } else {
                    break;
                }
            }
            // Status 0 is written only to the records found at startup; a missing record is
            // skipped.
            if (kind == 1 ||
                    kind == 2) {
                if (devServ != null) {
                    devServ.setStatus(0);
                }
            } else if (serviceForwarding != null) {
                serviceForwarding.setStatus(0);
            }

            // The last handoff thread is stopped unless it already set isStop itself after a side
            // closed.
            if (dataHandOffThread != null && !dataHandOffThread.isStop) {
                dataHandOffThread.setStop(true);
                try {
                    dataHandOffThread.join(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                // The device socket is closed here, after the handoff thread has been stopped,
                // because DataHandOffThread closes only the user socket.
                if (socketFromDevice != null && !socketFromDevice.isClosed()) {
                    socketFromDevice.close();
                    socketFromDevice = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LazyLog.warning(this, "[PROXY] Close device connection failed, key:" +
                        connectionIdentify);
            }

            // The worker unregisters before it closes the listening port. removeSelf removes
            // whatever entry sits under the key without checking that the entry is this thread.
            this.removeSelf();

            try {
                if (server != null && !server.isClosed()) {
                    server.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LazyLog.warning(this, "[PROXY] Close user connection failed, key:" + connectionIdentify);
            }
        } else {
            try {
                if (socketFromDevice != null && !socketFromDevice.isClosed()) {
                    socketFromDevice.close();
                    socketFromDevice = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LazyLog.warning(this, "[PROXY] Close device connection failed, key:" +
                        connectionIdKey);
            }
        }
        // Set after all cleanup, so a killSameKeyThread poll that sees dead can safely treat the
        // key as free.
        this.dead = true;
        LazyLog.info(this,
                "ClientAcceptThread dead, kind: " +
                        ServerConfig.getKindStr(kind) + ",mac: " + connectionIdKey);
    }

    private void removeSelf() {
        ClientAcceptWorkThread rwt = null;
        if (this.getAcceptThread().getThreadsMap().containsKey(connectionIdKey)) {
            rwt = (ClientAcceptWorkThread) this.getAcceptThread().getThreadsMap().get(connectionIdKey);
            this.getAcceptThread().getThreadsMap().remove(connectionIdKey);
            if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_PROXY_CONN)) {
                LazyLog.config(this, "[PROXY][CONN]remove proxy thread from map: " + connectionIdKey);
            }
        } else {
            if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_PROXY_CONN)) {
                LazyLog.warning(this, "[PROXY] Not found proxy thread in map: " + connectionIdKey);
            }
            LazyLog.warning(this, "[PROXY] Stop un-management connection: " + connectionIdKey);
        }
    }

    public void setConnectionIdKey(String key) {
        this.connectionIdKey = key;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public static int getMODE_Server() {
        return MODE_Server;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    /**
     * True while a handoff thread exists and its run has not reached its final step.
     */
    public boolean isUserConnected() {
        if (dataHandOffThread == null) {
            return false;
        }
        if (dataHandOffThread.isThreadStoped()) {
            return false;
        }
        return true;
    }

    public int getServerPort() {
        return serverPort;
    }

    public AcceptThread getAcceptThread() {
        return acceptThread;
    }

    public void setAcceptThread(AcceptThread acceptThread) {
        this.acceptThread = acceptThread;
    }
}
