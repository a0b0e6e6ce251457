/*
 * Handles the first message on a newly accepted connection and turns it into a long-lived relay
 * thread. run reads one packet of up to 512 bytes and decodes it into a ServiceForwarding for kind
 * 3 or a DeviceService for other kinds. It then checks the address prefix and the connection key,
 * waits for the device's UDP thread in DeviceStore, and takes a server port from the stored object
 * or from ServerConfig. With a port, it records it, stops any older ClientAcceptWorkThread under
 * the same key and starts a new one that takes over the socket. On failure paths the socket is
 * closed in finally.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.parser.ServiceForwardingParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * <P>Description: Domain: Proxy,  Role: server accept thread, this is real work thread will to accept connection from client.
 */
public class AcceptWorker extends Thread {
    /**
     * Blocking socket used for all reads; when the worker was built from a channel,
     * transferNioSocket fills it in.
     */
    private Socket client = null;
    public SocketChannel clientChannel = null;
    private int kind = 0;
    private AcceptThread acceptThread = null;
    private byte serviceUniqueId = -1;
    /**
     * Server port for this connection, taken from the parsed or cached object or else reserved
     * from ServerConfig; 0 means none could be had.
     */
    private int dsport = 0;
    private String macAddress = "";
    /**
     * Length of a colon-separated MAC text such as "aa:bb:cc:dd:ee:ff"; a connection key shorter
     * than this is rejected.
     */
    private final int MAC_LENGTH = 17;
    private String connectionIdKey = "";
    private ServiceForwarding serviceForwardingObj = null;
    private DeviceService deviceServiceObj = null;
    /**
     * Holds the first packet received. The parse methods read fixed offsets from it, so
     * receiveDataFromSocket2Buffer must fill it before they run.
     */
    byte[] buffer = new byte[512];
    public int serialPortNumber = 0;

    public boolean isNioSocket() {
        return (clientChannel == null) ? true : false;
    }

    AcceptWorker(AcceptThread acceptThread, int kind, Socket client) {
        this.acceptThread = acceptThread;
        this.kind = kind;
        this.client = client;
    }

    AcceptWorker(AcceptThread acceptThread, int kind, SocketChannel clientChannel) {
        this.acceptThread = acceptThread;
        this.kind = kind;
        this.clientChannel = clientChannel;

    }

    /**
     * Kind 1 gives the device's command port and kind 2 its data port, both at index 0; any other
     * kind, or a null device, gives 0.
     */
    public int getPortByKind(int kind, Device device) {
        int dsport = 0;
        if (device == null) {
            return 0;
        }
        switch (kind) {
            case 1:
                dsport = device.getCmdPort(0);
                break;
            case 2:
                dsport = device.getDataPort(0);
                break;
            default:
                dsport = 0;
                break;
        }
        return dsport;
    }

    /*
     * Checks whether the UDP thread of this device exists; waits up to 10 sec for it.
     * */
    private boolean isProcessUdpAlive() {
        // If the thread turns up during polling the result is true. An interrupted sleep is logged
        // and ends the wait with false.
        if (DeviceStore.getInstance().getUDPThread(macAddress) == null) {
            boolean found = false;
            try {
                int tryTime = 0;
                for (; ; ) {
                    if (tryTime++ >= 10) {
                        return found;
                    }
                    Thread.sleep(1000);
                    if (DeviceStore.getInstance().getUDPThread(macAddress) != null) {
                        found = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LazyLog.warning(this, "[AcceptWorker] Get UDP thread fail, mac: " + macAddress + " , " + e.getMessage());

            }
            return found;
        }
        return true;
    }

    /**
     * Skips the first six bytes of the packet and hands the rest to ServiceForwardingParser; for
     * example, a 40-byte read gives a 34-byte record. A forwarding already held in DeviceStore
     * under the same port identity is returned in preference to the fresh parse, and a failed
     * parse returns null.
     */
    public ServiceForwarding parseServiceForwardInfo(int readLen) {
        ServiceForwarding servForwarding = null;
        ServiceForwarding servFromMemory = null;
        ServiceForwardingParser serForParser = new ServiceForwardingParser();
        // readLen must be at least 6 here, which run checks before this is reached.
        byte[] data = new byte[readLen - 6];
        System.arraycopy(buffer, 6, data, 0, readLen - 6);
        servForwarding = serForParser.parser(data);
        if (servForwarding != null) {
            servFromMemory = DeviceStore.getInstance().getServiceForwardingFromFordingMap(servForwarding.getPortIdentify());
            if (servFromMemory != null) {
                return servFromMemory; // return cache obj;
            }
        }
        return servForwarding;
    }

    /**
     * Bytes 0 to 5 of the packet form the MAC, and byte 7 is the serial port number read unsigned,
     * so 0xFF gives port 255. A DeviceService already stored under the resulting port identity
     * wins. Otherwise the new one is registered in DeviceStore so later connections find it.
     */
    public DeviceService parseDeviceServiceInfo() {
        byte[] mac = new byte[6];
        String portNumber = "";
        System.arraycopy(buffer, 0, mac, 0, 6);
        String macAddress = PacketUtil.getMac(mac);

        DeviceService devServ = null;
        if (buffer.length >= 8) {
            byte[] portNumerByte = new byte[1];
            System.arraycopy(buffer, 7, portNumerByte, 0, 1);
            portNumber = String.valueOf((int) (portNumerByte[0] & 0xff));
            devServ = new DeviceService(macAddress, kind, Integer.valueOf(portNumber), 0);
        } else {
            devServ = new DeviceService(macAddress, kind, 0, 0);
        }

        DeviceService devServMem = DeviceStore.getInstance().getDeviceServiceFromMemory(devServ.getPortIdentify());
        if (devServMem != null) {
            return devServMem;
        } else {
            DeviceStore.getInstance().setDeviceService2ServiceMap(devServ);
            return devServ;
        }
    }

    /**
     * Switches a channel-based worker to blocking mode and takes its socket, so the rest of run
     * uses the same stream code as for a plain socket. With no channel, or a channel that is
     * already blocking, nothing changes.
     */
    private void transferNioSocket() {
        if (this.clientChannel == null) {
            return;
        }
        if (this.clientChannel.isBlocking()) {
            return;
        }
        try {
            this.clientChannel.configureBlocking(true);
            this.client = clientChannel.socket();
            // Keep-alive is enabled for the long-lived relay that follows.
            this.client.setKeepAlive(true);
        } catch (IOException e) {
            e.printStackTrace();
            LazyLog.warning(this, "Transfer to NIO failed, " + e.toString());
        }
    }

    public void run() {
        // Set on every failure path. The finally block closes the socket only then, because on
        // success the socket belongs to ClientAcceptWorkThread and must stay open.
        boolean needCloseSocket = false;
        try {
            transferNioSocket();
            int readLen = 0;
            try {
                // A client that sends nothing within 20 seconds makes the read fail, and the
                // connection is dropped.
                client.setSoTimeout(20000);
            } catch (Exception e) {
                e.printStackTrace();
                LazyLog.warning(this, "[AcceptWorker] Set timeout fail: " + e.getMessage());
                needCloseSocket = true;
                return;
            }

            try {
                readLen = this.receiveDataFromSocket2Buffer();
                // End of stream (-1), a read error (0) or any packet under six bytes cannot hold
                // the header either parser expects.
                if (readLen < 6) {
                    needCloseSocket = true;
                    return;
                }

                if (!initAcceptWorkerVar(readLen)) {
                    LazyLog.warning(this, "[AcceptWorker] Init acceptWorker thread fail.");
                    needCloseSocket = true;
                    return;
                }

                if (!this.isProcessUdpAlive()) {
                    LazyLog.warning(this, "[AcceptWorker] UDP thread is not found, mac: " + macAddress);
                    needCloseSocket = true;
                    return;
                }

                // set device service object opmode into object
                if (kind != 3) {
                    // Kind 3 has no DeviceService, so this step applies only to other kinds; the
                    // op mode comes from the UDP thread for the device's serial port.
                    ProcessThreadUDP procUdpThread = DeviceStore.getInstance().getUDPThread(deviceServiceObj.getMacAddress());
                    if (procUdpThread == null) {
                        LazyLog.warning(this, "Cannot access UDP theread mac=" + deviceServiceObj.getMacAddress());
                    } else {
                        int opmode = procUdpThread.getOpmodeValue(deviceServiceObj.getSerialPortNumber());
                        deviceServiceObj.setOpMode(opmode);
                    }
                }

                // Called for every kind, but it acts only for kinds 1 and 2.
                this.FixChtSimBugMethoad(macAddress);

                // The port is recorded in ServerConfig under the connection key before any relay
                // thread exists.
                if (dsport > 0) {
                    if (kind == 3) {
                        ServerConfig.getInstance().markPort(serviceForwardingObj.getPortIdentify(), dsport, kind);
                    } else {
                        ServerConfig.getInstance().markPort(deviceServiceObj.getPortIdentify(), dsport, kind);
                    }

                    if (kind == 3) {
                        serviceForwardingObj.setServerPort(dsport);
                        // Caches the forwarding in DeviceStore, so a later connection with the
                        // same identity reuses this port through parseServiceForwardInfo.
                        DeviceStore.getInstance().setServiceForwarding2FordingMap(serviceForwardingObj);
                    } else {
                        deviceServiceObj.setServerPort(dsport);
                    }

                    if (dsport > 0) {
                        // If the older thread for this key is not confirmed dead, no new relay
                        // thread is started.
                        boolean killRet = killsameKeyThread();

                        if (killRet) {
                            ClientAcceptWorkThread clientAcceptWorkThread;
                            // The new thread receives the socket and the server port, and from
                            // here on it owns the connection.
                            clientAcceptWorkThread = new ClientAcceptWorkThread(acceptThread, client, dsport);

                            if (kind == 3) {
                                // Mode 1 and the unique id apply only to forwarding connections.
                                clientAcceptWorkThread.setMode(1);
                                clientAcceptWorkThread.setUniqueId(serviceUniqueId);
                            }
                            clientAcceptWorkThread.setKind(kind);
                            clientAcceptWorkThread.setConnectionIdKey(this.connectionIdKey);
                            clientAcceptWorkThread.start();
                        }
                    }
                    return;
                } else {
                    // dsport is 0 only when neither the stored object nor ServerConfig.requirePort
                    // supplied a port.
                    LazyLog.warning(this, "Can't get free port for connection, key=" + connectionIdKey + ", kind=" + ServerConfig.getKindStr(kind));
                    needCloseSocket = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                needCloseSocket = true;
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            needCloseSocket = true;
            return;
        } finally {
            if (needCloseSocket) {
                this.closeClientSocket();
            }
        }
    }

    /**
     * Fills macAddress, connectionIdKey and dsport from whichever object the kind calls for; run
     * relies on all three afterwards. An exception raised here propagates to run's catch, which
     * closes the socket.
     */
    private boolean initAcceptWorkerVar(int readLen) {
        if (kind == 3) {
            serviceForwardingObj = this.parseServiceForwardInfo(readLen);
            macAddress = serviceForwardingObj.getMacAddress();
            connectionIdKey = serviceForwardingObj.getPortIdentify();
            dsport = serviceForwardingObj.getServerPort();
        } else {
            deviceServiceObj = this.parseDeviceServiceInfo();
            macAddress = deviceServiceObj.getMacAddress();
            connectionIdKey = deviceServiceObj.getPortIdentify();
            serialPortNumber = deviceServiceObj.getSerialPortNumber();
            dsport = deviceServiceObj.getServerPort();
        }
        // The MAC text must start with this fixed prefix; substring(0, 8) covers the first three
        // octets and their colons.
        if (!this.macAddress.substring(0, 8).equals("00:90:e8")) {
            LazyLog.warning(this, "[AcceptWorker] Unknown device. " + macAddress);
            return false;
        }

        // A key shorter than 17 characters cannot contain a full MAC text.
        if (this.connectionIdKey.length() < MAC_LENGTH) {
            LazyLog.warning(this, "[AcceptWorker] MultiPortKey error1. " + this.connectionIdKey);
            return false;
        }

        if (dsport == 0) {
            // Reserves a port for this key and kind only when the stored object had none.
            dsport = ServerConfig.getInstance().requirePort(this.connectionIdKey, this.kind);
        }
        LazyLog.debug(this, "[AcceptWorker] New connection ip=" + macAddress + ", kind: " + ServerConfig.getKindStr(this.kind) + ", identify: " + this.connectionIdKey);
        return true;
    }

    /**
     * Returns true when no thread is registered under the key, or when the registered one reports
     * dead within about five seconds (ten checks 500 ms apart). It returns false on timeout or an
     * interrupted sleep.
     */
    private boolean killsameKeyThread() {
        // stop an existing worker thread with the same connection key, if any
        if (!acceptThread.getThreadsMap().containsKey(this.connectionIdKey)) {
            return true;
        }
        LazyLog.debug(this, "[AcceptWorker] Find same key happen, kind: " + ServerConfig.getKindStr(this.kind) + " mac: " + this.connectionIdKey);
        ClientAcceptWorkThread clientAcceptWorkThread = acceptThread.getThreadsMap().get(this.connectionIdKey);
        if (clientAcceptWorkThread == null) {
            return true;
        }
        clientAcceptWorkThread.setStop(true);
        int tryTime = 0;
        for (; ; ) {
            if (tryTime++ >= 10) {
                break;
            }
            if (clientAcceptWorkThread.dead) {
                clientAcceptWorkThread = null;
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        if (tryTime >= 10) {
            LazyLog.warning(this, "[AcceptWorker]  kill acceptThread failed, kind: " + ServerConfig.getKindStr(this.kind) + " mac: " + this.connectionIdKey);
        }
        return false;
    }

    /**
     * Makes a single read of up to 512 bytes, so the whole first message must arrive in that one
     * read. It returns -1 at end of stream and 0 after a read error.
     */
    private int receiveDataFromSocket2Buffer() throws IOException {
        DataInputStream dis = new DataInputStream(client.getInputStream());
        int readLen = 0;
        try {
            readLen = dis.read(buffer);
        } catch (Exception e) {
            LazyLog.warning(this, "[AcceptWorker] AcceptWorker read data exception: " + e.toString());
            try {
                // Turns off linger before closing the input stream after a failed read.
                client.setSoLinger(false, 0);
                dis.close();
                dis = null;
            } catch (Exception ee) {
                ee.printStackTrace();
                LazyLog.warning(this, "[AcceptWorker] Close DataInputStream fail: " + ee.toString());
            }
            return 0;
        }
        return readLen;
    }

    /**
     * Closes whichever of the socket and the channel is set and clears the reference, so a second
     * call does nothing.
     */
    private void closeClientSocket() {
        try {
            if (client != null) {
                client.close();
                LazyLog.warning(this, "[AcceptWorker] Close socket: " + client.getPort());
                client = null;
            }
            if (clientChannel != null) {
                clientChannel.close();
                clientChannel = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            LazyLog.warning(this, "[AcceptWorker] Close socket fail: " + e.toString());
        }
    }

    /**
     * Sends command 16 for kind 1 and 17 for kind 2 to the device's UDP thread through
     * cmdPoolAccess. Any exception, including one from a missing thread, is swallowed, and other
     * kinds do nothing.
     */
    private void FixChtSimBugMethoad(String keyMac) {
        switch (this.kind) {
            case 1:
                try {
                    DeviceStore.getInstance().getUDPThread(keyMac).cmdPoolAccess(16);
                } catch (Exception ex) {
                }
                break;

            case 2:
                try {
                    DeviceStore.getInstance().getUDPThread(keyMac).cmdPoolAccess(17);
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }

    }


}
