/*
 * Accepts TCP connections on a non-blocking ServerSocketChannel bound to ip and port, which
 * default to localhost and PROXY_DSCI_UDP_PORT. Each accepted channel is handed to DeviceStore's
 * device queue. listen runs on this thread and waits on a selector with a 500 ms timeout, so
 * serverDown is rechecked about every half second. Once serverDown is set, it cancels the key and
 * closes the selector and the channel.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.proxy.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;

public class ServerUDPcmd extends Thread {
	protected int port = Constants.PROXY_DSCI_UDP_PORT;
	protected String ip = "localhost";
	protected boolean serverDown = false;
	private int acceptSize = 0;

	public ServerUDPcmd()
	{
	}

	public ServerUDPcmd( String ip, int port ) 
	{
		this.port = port;
		this.ip = ip;
	}	
	public boolean isServerDown() {	return serverDown; }
	public void setServerDown(boolean serverDown) {this.serverDown = serverDown;}

	public int listen() throws IOException
	{
		// initialize nio connection channel		
		ServerSocketChannel ssc = null;
		Selector acceptSelector = null;
		SelectionKey acceptKey = null;
		ssc = ServerSocketChannel.open();
		if ( ssc == null )
		{
			throw( new IOException("Open Socket channel failed in ServerUDPcmd!") );
		}		
		ssc.configureBlocking(false);
		acceptSelector = SelectorProvider.provider().openSelector();
		InetAddress lh = InetAddress.getByName(ip);
		InetSocketAddress isa = new InetSocketAddress(lh, port);
		// Binding throws an IOException if the address cannot be bound; run then prints the
		// exception and the thread ends.
		ssc.socket().bind(isa);
		acceptKey = ssc.register( acceptSelector, SelectionKey.OP_ACCEPT );

		int keysAdded = 0;	
		while ( !serverDown )
		{
			// wait connections
			if ( (keysAdded = acceptSelector.select( 500 )) > 0 )
			{
				Set readyKeys = acceptSelector.selectedKeys();
				Iterator i = readyKeys.iterator();
				while ( i.hasNext() ) 
				{
					// Counts accepted keys only while DSCI debugging is on; the log label follows
					// the port, and each label has its own debug switch.
					if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI)) {
						acceptSize++;
						if (port == Constants.PROXY_DSCI_TCP_PORT) {
							if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP)) 
								LazyLog.warning(this, 
										"[TCP][CMD] accept["+acceptSize+"]");
						} else {
							if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_UDP)) 
								LazyLog.warning(this, 
									"[UDP][CMD] accept["+acceptSize+"]");
						}
					}
					SelectionKey sk = (SelectionKey) i.next();
					// The selector never removes keys from the selected set by itself, so without
					// this the same key would be handled again after the next select.
					i.remove();
					ServerSocketChannel nextReady = (ServerSocketChannel) sk.channel();
					// Accept the connection
					SocketChannel sc = nextReady.accept();
					handleSocket(sc);
				}
			}
		}
		if ( acceptKey != null )
		{
			acceptKey.cancel();
			acceptKey = null;
		}
		if ( acceptSelector != null )
		{
			acceptSelector.close();
			acceptSelector = null;
		}
		if ( ssc != null )
		{
			ssc.close();
		}
		// Reaches this return only after serverDown has stopped the loop, and always returns 1.
		return 1;
	}	

	public void handleSocket(SocketChannel sock)
	{    	
		DeviceStore.getInstance().addConnectedDevice(sock);
	}

	public void run() {
		try {
			listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
