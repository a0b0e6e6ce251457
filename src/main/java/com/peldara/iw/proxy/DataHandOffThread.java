/*
 * Copies bytes both ways between one user socket and the device socket for a single session, and
 * updates DeviceStore status and sends commands through the device's ProcessThreadUDP at the start
 * and end. run sets 100 ms read timeouts so that each pass polls user-to-device and then
 * device-to-user without blocking long. The loop ends when either side closes, when setStop is
 * called, or when no data flows for the configured idle timeout. On exit it closes only the user
 * socket, because the device socket belongs to ClientAcceptWorkThread, and threadStop is set last
 * for isThreadStoped to report.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.service.BlockAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public class DataHandOffThread extends Thread {

    /**
     * Set by the owner through setStop, and also by run itself when either side closes; the owner
     * checks it before stopping this thread again.
     */
    public boolean isStop = false;
    private Socket userSocket = null;
    private Socket deviceSocket = null;

    String connectionIdKey = "";

    int kind = 0;

    ClientAcceptWorkThread acceptWorker = null;

    boolean threadStop = false;//this property will be true once run() has finished

    /**
     * Each read waits at most 100 ms, so one silent pass over both directions takes about 200 ms.
     */
    int blockingTimeout = 100;


    DataHandOffThread(int kind,
                      String threadId,
                      Socket userSocket,
                      Socket deviceSocket) {
        this.kind = kind;
        this.connectionIdKey = threadId;
        this.userSocket = userSocket;
        this.deviceSocket = deviceSocket;
    }

    @Override
    public void run() {
        try {
            userSocket.setSoTimeout(blockingTimeout);
            deviceSocket.setSoTimeout(blockingTimeout);
            // Closing the user socket may block up to 2 s while unsent data drains.
            userSocket.setSoLinger(true, 2);

            DataOutputStream userOut =
                    new DataOutputStream(userSocket.getOutputStream());
            DataInputStream userIn =
                    new DataInputStream(userSocket.getInputStream());
            DataOutputStream oncellOut =
                    new DataOutputStream(deviceSocket.getOutputStream());
            DataInputStream oncellIn =
                    new DataInputStream(deviceSocket.getInputStream());

            String exceptionString = "";
            // The configured value is in seconds; for example, 300 becomes 300000 ms. 0 disables
            // the idle check.
            long transferTimeout = OcmConfig.getDataConnectionIdleTimeout() * 1000;  /* Unit =  Sec*/

            long timeStart = System.currentTimeMillis();

            int retRW = 0;
            long timeoutValue = 0;
            // One 256-byte buffer serves both directions, so each pass moves at most 256 bytes
            // each way.
            byte[] buffer = new byte[256];

            //update the service table , set this service status is connect
            if (updateStartService2memoryStore() == true) {
                LazyLog.debug(this,
                        "Data handoff thread start, kind: " +
                                ServerConfig.getKindStr(kind) + ",mac: " + connectionIdKey);
            } else {
                exceptionString =
                        "Data handoff thread initial failed, kind: " +
                                ServerConfig.getKindStr(kind) + ",mac: " + connectionIdKey;
                LazyLog.debug(this, exceptionString);
                throw new Exception(exceptionString);
            }

            while (this.isStop == false) {
                boolean checkTimeout = true;// this flag for transfer timeout
                // dataHandOff returns above 0 for bytes copied, 0 for a timeout or empty read, and
                // -1 when that side closed.
                retRW = this.dataHandOff(userIn, oncellOut, buffer);
                if (retRW == -1) {
                    LazyLog.config(this, "Close by User");
                    isStop = true;
                    break;
                }
                if (retRW > 0) {
                    checkTimeout = false;
                }

                retRW = this.dataHandOff(oncellIn, userOut, buffer);
                if (retRW == -1) {
                    LazyLog.config(this, "Close by OnCell");
                    isStop = true;
                    break;
                }
                if (retRW > 0) {
                    checkTimeout = false;
                }

                if (transferTimeout == 0) {
                    continue;
                }
                // Any traffic in either direction resets the idle clock.
                if (checkTimeout != true) {
                    timeStart = System.currentTimeMillis();
                    continue;
                }
                // Example: with transferTimeout 60000, a session whose last traffic was at
                // timeStart ends on the first silent pass at least 60000 ms later.
                timeoutValue = System.currentTimeMillis() - timeStart;

                if (timeoutValue >= transferTimeout) {
                    LazyLog.debug(this,
                            "ReadWriteThread session timeout, timeout: " +
                                    transferTimeout + " msec, kind: " +
                                    ServerConfig.getKindStr(kind) + ",id: " + connectionIdKey);
                    // This break leaves isStop false, so ClientAcceptWorkThread's cleanup will
                    // still call setStop and join this thread.
                    break;
                }
            }
        } catch (IOException e) {

            e.printStackTrace();
            LazyLog.warning(this,
                    "Data handoff thread error, connection type:" +
                            ServerConfig.getKindStr(kind) +
                            ",e = " + e.getMessage());
        } catch (Exception e) {
            LazyLog.warning(this, e.getMessage());
        }

        // The socket is removed from BlockAction's records before it is closed.
        try {
            if (userSocket != null && !userSocket.isClosed()) {
                BlockAction.getInstance().eraseSocket(userSocket);
                userSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        userSocket = null;

        // stop session, and update the status of map table.
        this.updateStopService2memoryStore();
        LazyLog.debug(this,
                "Data handoff thread stop, kind: " +
                        ServerConfig.getKindStr(kind) + ",mac: " + connectionIdKey);
        threadStop = true;
    }

    /**
     * Same contract as ClientAcceptWorkThread.readWrite: a read timeout is not a SocketException,
     * so it returns 0 and counts as idle.
     */
    private int dataHandOff(DataInputStream dis,
                            DataOutputStream dos, byte[] buffer) {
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

    /**
     * For kinds 1 and 2, a command goes through the device's UDP thread: opmodeCmdPool when the
     * serial port is above 0, cmdPoolAccess otherwise. The status is then set back to 1. Any
     * failure, including a missing record, is caught and printed. All other kinds only reset the
     * forwarding status to 1 if a record exists.
     */
    public void updateStopService2memoryStore() {
        DeviceService devServ;
        ServiceForwarding serviceForwarding;
        if ((kind == 1) ||
                (kind == 2)) {
            try {
                devServ = DeviceStore.getInstance().getDeviceServiceFromMemory(connectionIdKey);
                ProcessThreadUDP ptu = DeviceStore.getInstance()
                        .getUDPThread(devServ.getMacAddress());
                if (devServ.getSerialPortNumber() > 0) {
                    ptu.opmodeCmdPool(devServ.getSerialPortNumber(),
                            21,
                            false);
                } else {
                    ptu.cmdPoolAccess(14);
                }
                devServ.setStatus(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            serviceForwarding = DeviceStore.getInstance().getServiceForwardingFromFordingMap(connectionIdKey);
            if (serviceForwarding != null) {
                serviceForwarding.setStatus(1);
            }
        }
    }

    public void setStop(boolean b) {
        this.isStop = b;
    }

    /**
     * True only after run has closed the user socket and called the stop hook.
     */
    public boolean isThreadStoped() {
        return threadStop;
    }

    /**
     * update the status of connection to
     * processThreadUDP and service memory store MAP table
     *
     * @return true if update success
     */
    private boolean updateStartService2memoryStore() {

        ServiceForwarding serviceForwarding;
        // Kind 3 requires a forwarding record; the UDP thread gets its unique id before the
        // command is queued, and the status becomes 2. Kinds 1 and 2 require a DeviceService,
        // queue one command plus an opmode command when the serial port is above 0, and also set
        // status 2. Any other kind returns true with nothing changed.
        if (kind == 3) {
            serviceForwarding = DeviceStore.getInstance().getServiceForwardingFromFordingMap(connectionIdKey);
            if (serviceForwarding == null) {
                return false;
            }

            // open CONNECT TO DEVICE by UDP protocol
            try {
                ProcessThreadUDP ptu = DeviceStore.getInstance()
                        .getUDPThread(serviceForwarding.getMacAddress());
                ptu.setUid(serviceForwarding.getUniqueId());
                ptu.cmdPoolAccess(15);
                serviceForwarding.setStatus(2);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            serviceForwarding.setStatus(2);
        } else if ((kind == 1) ||
                (kind == 2)) {
            DeviceService devServ = null;
            try {
                devServ = DeviceStore.getInstance().getDeviceServiceFromMemory(connectionIdKey);
                if (devServ != null) {
                    ProcessThreadUDP ptu = DeviceStore.getInstance()
                            .getUDPThread(devServ.getMacAddress());
                    ptu.cmdPoolAccess(13);
                    if (devServ.getSerialPortNumber() > 0) {
                        ptu.opmodeCmdPool(devServ.getSerialPortNumber(),
                                20, false);
                    }
                    devServ.setStatus(2);
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

}
