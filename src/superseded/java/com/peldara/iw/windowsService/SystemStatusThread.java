/*
 * Runs a loopback-only TCP listener that accepts one client at a time, reads it until it closes,
 * and disconnects it without replying. The port comes from the "db_status_port" setting, or 63207
 * when that setting is empty. The loop ends once setStop(true) is called, and the server socket is
 * then closed.
 */
package com.peldara.iw.windowsService;

import com.peldara.iw.utility.LazyLog;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.HashMap;

public class SystemStatusThread extends Thread {

	
	private int kind=0;
	
	private int serverPort;
	public  boolean stop = false;
	private int SocketIndex;
	private HashMap<String,SocketChannel> onCellSocket = new HashMap<String, SocketChannel>();
	
	
	SystemStatusThread(int port,int kind){
		this.serverPort = port;
		this.kind=kind;
	}
	SystemStatusThread(){
		
	}
    @Override
	public void run() {
		
        ServerSocket server;
        byte[] buffer = new byte[256];
        try {
        	String bindIP = "127.0.0.1";
            bindIP = bindIP.trim();
            InetAddress bindAddr = InetAddress.getByName(bindIP);
            String TcpPort = CentralMainService.getIniString("db_status_port");
            if (TcpPort.length() <= 0) {
            	TcpPort = "63207";
            }
            // A non-numeric setting throws here, which ends run before any socket is opened.
            int nprt = Integer.parseInt(TcpPort);
            server = new ServerSocket(nprt, 50, bindAddr);
            // With the one-second accept timeout, accept throws periodically, so the loop rechecks
            // stop. The empty catch below swallows that timeout.
            server.setSoTimeout(1000);
            LazyLog.info(this, "System status monitor "+nprt+ " is opened!");            

            Socket clientSocket = null;
            int max_len;
            byte[] l_inbuf = new byte[512];
            DataInputStream in;
            while (!stop) {
                try {
                	
                	// Only one client is served at a time, so other clients wait in the backlog of
                	// 50 while this one is drained.
                	clientSocket =server.accept();
                	
             	    in = new DataInputStream(clientSocket.getInputStream());
              	
                	max_len = 0;
                	// drain the client's input until EOF or a read error, then close
                    while (true) {
                    	max_len = 0;
                    	try{
                    		// read returns -1 at end of stream, which ends the drain. The bytes
                    		// read are discarded.
                    		max_len = in.read(l_inbuf);
                            if (max_len < 0) {
                                break;
                            }

                    	}catch(Exception ex){
                    		ex.printStackTrace();
                    		break;
                    	}
                    }
                	
                    clientSocket.close();
                } catch (Exception e) {
                }
            }
            server.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            
        }
	
	}
	
	

    public boolean isStop() {
		return stop;
	}
	/**
	 * Setting true makes run exit within about a second, once any current client has disconnected.
	 */
	public void setStop(boolean stop) {
		this.stop = stop;
	}

    
}
