package com.peldara.iw.dsci;

/**
 * TLS listener of the DSCI control port (TCP); same accept and handshake as ServerUDPcmd,
 * the channel goes to the TCP queue which PickTCPThread serves.
 */
public class ServerTCPcmd extends ServerUDPcmd {

	public ServerTCPcmd( String ip, int port ) {
		super(ip, port);
	}

	/**
	 * Hands finished handshakes to the TCP queue instead of the connected device list.
	 */
	@Override
	public void handleSocket (TlsChannelObject sock) {
		DeviceStore.getInstance().addTlsChannelObject(sock);
	}
}
