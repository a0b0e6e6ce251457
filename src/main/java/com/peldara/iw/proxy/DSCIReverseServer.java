/*
 * Starts and stops the DSCI command servers: a UDP listener and a TCP listener, each paired with
 * its own pick thread. shutdown only sets stop flags on the four objects, so both start methods
 * must have run first; otherwise it dereferences null fields. locateDevice sets state 6 on the UDP
 * process thread registered for a MAC address.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.PickTCPThread;
import com.peldara.iw.dsci.PickUDPThread;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.dsci.ServerTCPcmd;
import com.peldara.iw.dsci.ServerUDPcmd;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.util.HashMap;

public class DSCIReverseServer {
	ServerUDPcmd serverForUDPCmd = null;
	ServerTCPcmd serverForTCPCmd = null;
	PickUDPThread pickUDP = null;
	PickTCPThread pickTCP = null;

	public void shutdown()
	{
		serverForUDPCmd.setServerDown(true);
		serverForTCPCmd.setServerDown(true);
		pickUDP.setShutdown(true);
		pickTCP.setShutdown(true);
	}

	public void dsciUDPServer() {
		String	ip = PacketUtil.getIP(1);
		// With no address from PacketUtil.getIP(1), the wildcard address binds the listener on
		// every local interface.
		if ( ip == null )
			ip = "0.0.0.0";
		serverForUDPCmd = new ServerUDPcmd(ip, Constants.PROXY_DSCI_UDP_PORT);
		serverForUDPCmd.start();
		pickUDP = new PickUDPThread();
		pickUDP.start();
	}

	public void dsciTCPServer() {
		String	ip = PacketUtil.getIP(1);
		if ( ip == null )
			ip = "0.0.0.0";
		serverForTCPCmd = new ServerTCPcmd(ip, Constants.PROXY_DSCI_TCP_PORT);
		serverForTCPCmd.start();
		pickTCP = new PickTCPThread();
		pickTCP.start();
	}

	/**
	 * A MAC with no entry in the device store's thread map is ignored.
	 */
	public void locateDevice(String macAddress){
		System.out.println("locateDevice");
		HashMap<String, ProcessThreadUDP> map = DeviceStore.getInstance().getThreadMap();

		ProcessThreadUDP oneThread = map.get(macAddress);
		if (oneThread != null) {
			oneThread.setThreadState(6);
		}
	}

	public ServerUDPcmd getServerForUDPCmd() {
		return serverForUDPCmd;
	}

	public ServerTCPcmd getServerForTCPCmd() {
		return serverForTCPCmd;
	}

	public PickUDPThread getPickUDP() {
		return pickUDP;
	}

	public PickTCPThread getPickTCP() {
		return pickTCP;
	}
}
