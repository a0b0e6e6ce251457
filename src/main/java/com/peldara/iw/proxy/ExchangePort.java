/*
 * Relays one telnet session between a device socket handed in at construction and the first
 * non-blocked user who connects to a per-device listening port. run waits for that user while
 * keeping the device link alive, sets the device's service status to 2, then copies bytes both
 * ways until either side ends or stop is set. On exit it closes the sockets, turns telnet off on
 * the device's TCP thread, removes the device from TelnetProxyServer.connectionMap and sets the
 * status to 0.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.service.BlockAction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;

public class ExchangePort extends Thread {
	private Socket oncellClient = null;
	public int proxyPort = 0;
	ServerSocket proxyServer = null;
	private String mac;
	private boolean stop = false;
	/**
	 * Set true again at the very end of run, after cleanup and the status reset.
	 */
	public boolean dead = true;
	private boolean userConnected = false;
	
	public boolean isUserConnected() {
		return userConnected;
	}

	public ExchangePort(Socket client, int proxyPort,String mac) {
		this.oncellClient = client;
		this.proxyPort = proxyPort;
		this.mac = mac;
	}

	public void run() {
		LazyLog.info(this, "One Telnet Port: " + proxyPort + " is Started " + mac);
		Socket hostClient = null;
		try {
			String ip = PacketUtil.getIP(2);
			if(ip == null) {
				ip = "0.0.0.0";
			}
			ip = ip.trim();
			InetAddress lh = InetAddress.getByName(ip);
			proxyServer = new ServerSocket(proxyPort, 50, lh);
			// accept waits at most 500 ms, so the loop can recheck stop and count idle rounds.
			proxyServer.setSoTimeout(500);
			if(oncellClient==null)
			{
				LazyLog.warning(this, "OnCell Clinet is empty" + mac);
				// Returning here still runs the finally cleanup but skips the status reset after
				// it.
				return;
			}
			byte[] inBuffer = new byte[512];
			byte[] outBuffer = new byte[512];
			
			oncellClient.setSoTimeout(100);
			DataOutputStream onCellOut = new DataOutputStream(oncellClient.getOutputStream());
			DataInputStream onCellIn = new DataInputStream(oncellClient.getInputStream());
			byte[] esc = { 0x1b };
			int idxTestAlive=0;
			boolean oncellConnected = true;
			while (!stop) {				
				try {					
					hostClient = proxyServer.accept();
					
					boolean isAccept = BlockAction.getInstance().filterBlockClient(hostClient.getInetAddress().toString());
					
					// A blocked address is closed and the loop keeps waiting for another user.
					if(!isAccept) {
					    LazyLog.warning(this, "Blocklist IP:" + hostClient.getInetAddress().toString()
						        + "TimeStamp = " + new Timestamp(System.currentTimeMillis())	);
						hostClient.close();
						hostClient = null;
					} else {
						BlockAction.getInstance().addAccessClient(hostClient.getInetAddress().toString(), hostClient);
					
						userConnected = true;
						// Only the first accepted user is relayed; accept is not called again.
						break;
					}
				} catch (Exception e) {
					// keep the device link alive while no user is connected
					if(++idxTestAlive>60)
					{
						try {
							onCellOut.write(esc);
							idxTestAlive = 0;
						} catch (Exception eee) {
							oncellConnected = false;
							break;
						}
					}
				}				
			}
			
			if (oncellConnected&&(hostClient != null)) {
				hostClient.setSoTimeout(100);
				DataOutputStream hostOut = new DataOutputStream(hostClient.getOutputStream());
				DataInputStream hostIn = new DataInputStream(hostClient.getInputStream());
				// The service map stays locked while the service identified by mac, 0 and -1 is
				// looked up and set to status 2.
				DeviceStore.getInstance().lockDevServMap();				
				String portIdentify = DeviceService.generateIdentify(mac, 0, -1);
				DeviceService devServMem = DeviceStore.getInstance().getDeviceServiceFromMemory(portIdentify);
				if (devServMem!=null)
					devServMem.setStatus(2);
				DeviceStore.getInstance().unlockDevServMap();	
				
				while (!stop) {
					int hostInLen, onCellInLen;
					try {
						// Each read waits up to 100 ms; a timeout moves on to the other direction,
						// while end of stream or any other exception ends the session.
						hostInLen = hostIn.read(inBuffer);
						
						if (hostInLen > 0)
							onCellOut.write(inBuffer, 0, hostInLen);
						else
							break;
					} catch (Exception e) {
						if (!(e instanceof SocketTimeoutException))
							break;
						
					}
					try {
						onCellInLen = onCellIn.read(outBuffer);
						
						if (onCellInLen > 0)
							hostOut.write(outBuffer, 0, onCellInLen);
						else
							break;
					} catch (Exception e) {
						if (!(e instanceof SocketTimeoutException))
							break;
						
					}
				
				}
				
			}
			if(hostClient != null) {
				BlockAction.getInstance().eraseSocket(hostClient);
				hostClient.close();
			}
			if(oncellClient != null) {
				oncellClient.close();
			}
			proxyServer.close();
			LazyLog.info(this, "Telnet End " + mac);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Repeats the close steps so sockets are released even when an exception skipped
				// them above.
				if(hostClient != null) {
					BlockAction.getInstance().eraseSocket(hostClient);
					hostClient.close();
				}
				if(proxyServer != null) {
					proxyServer.close();
				}
				if(oncellClient != null) {
					oncellClient.close();
				}
			} catch (IOException e) {
			}
			// Runs on every exit path, including the early return and caught exceptions.
			ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
			if(pt!=null)
			{
				pt.setTelnetEnable(false);
			}
			TelnetProxyServer.connectionMap.remove(mac);
		}
		DeviceStore.getInstance().lockDevServMap();
		String portIdentify = DeviceService.generateIdentify(mac, 0, -1);
		DeviceService devServMem = DeviceStore.getInstance().getDeviceServiceFromMemory(portIdentify);
		if (devServMem!=null)
			devServMem.setStatus(0);
		DeviceStore.getInstance().unlockDevServMap();
		dead = true;
	}
	
	public boolean isStop(){
		return stop;
	}
	
	/**
	 * Both loops in run check this flag, so setting it ends waiting or relaying within about one
	 * socket timeout.
	 */
	public void setStop(boolean _s){
		stop=_s;
	}
}
