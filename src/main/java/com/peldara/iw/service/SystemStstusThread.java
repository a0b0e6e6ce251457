/*
 * Listening thread that binds a server socket to the status port on the address from
 * PacketUtil.getIP(1). It accepts one client at a time and reads and discards whatever the client
 * sends until it disconnects. The one-second accept timeout lets the loop check the stop flag,
 * which setStop changes from another thread. Its run logic matches SystemStatusThread's line for
 * line.
 */
package com.peldara.iw.service;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

public class SystemStstusThread extends Thread {
    private int kind = 0;
    private int serverPort;
    public boolean stop = false;

    SystemStstusThread(int port, int kind) {
        serverPort = port;
        this.kind = kind;
    }

    SystemStstusThread() {
    }

    private int SocketIndex;
    private HashMap<String, SocketChannel> onCellSocket = new HashMap<String, SocketChannel>();

    public void run() {
        ServerSocket server;
        Socket client;
        byte buffTmp[] = new byte[512];

        try {
            // The port comes from PacketUtil, not from serverPort.
            int servicePort = PacketUtil.getSystemStstusPort();

            String ip = PacketUtil.getIP(1);
            ip = ip.trim();
            InetAddress lh = InetAddress.getByName(ip);

            server = new ServerSocket(servicePort, 50, lh);
            // With no client, accept throws a timeout each second, which is caught so the loop
            // rechecks stop. A connected client keeps the thread in read, so stop takes effect
            // only after that client sends data or closes.
            server.setSoTimeout(1000);
            LazyLog.config(this, "System status monitor " + servicePort + " is opened!");
            client = null;

            /* accept clients and drain each one until it disconnects */
            while (!stop) {
                try {
                    client = server.accept();
                    int len;
                    DataInputStream dis = new DataInputStream(client.getInputStream());
                    for (;;) {
                        len = 0;
                        try {
                            // End of stream (-1) or a read error ends the client, and the socket
                            // is then closed.
                            len = dis.read(buffTmp);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                        if (len < 0)
                            break;
                    }
                    client.close();
                } catch (Exception e) {

                }
            }

            /* stop now */
            server.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

}
