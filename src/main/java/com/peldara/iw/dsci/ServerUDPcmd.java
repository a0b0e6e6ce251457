/*
 * Accepts TLS connections on a configured address and port and hands each one to the shared
 * DeviceStore once its handshake completes. run calls listen, which loops on a non-blocking accept
 * selector until serverDown is set. Each accepted socket is wrapped in a ServerTlsChannel built
 * from one SSLContext and passed to a new thread, which drives the handshake with its own
 * selector. The accept loop and the handshake threads share only the serverDown flag, which also
 * aborts handshakes in progress.
 */
package com.peldara.iw.dsci;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.proxy.Constants;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.security.GeneralSecurityException;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import tlschannel.NeedsReadException;
import tlschannel.NeedsWriteException;
import tlschannel.ServerTlsChannel;
import tlschannel.TlsChannel;

public class ServerUDPcmd extends Thread {

	protected int port = Constants.PROXY_DSCI_UDP_PORT;
	protected String ip = "localhost";
	/**
	 * Polled by the accept loop and by every handshake thread; setting it stops accepting within
	 * about 500 ms and aborts pending handshakes.
	 */
	protected boolean serverDown = false;
	/**
	 * Counts accepted keys for debug logging and is only incremented while DSCI debugging is
	 * enabled.
	 */
	private int acceptSize = 0;

	public ServerUDPcmd() {}
	
	public ServerUDPcmd( String ip, int port ) {
		this.port = port;
		this.ip = ip;
	}
	
	public boolean isServerDown() {
		return serverDown;
	}
	
	public void setServerDown( boolean serverDown ) {
		this.serverDown = serverDown;
	}
	
	/**
	 * Returns 1 after a normal shutdown; failures to build the SSL context or to open or bind the
	 * channel surface as IOException.
	 */
	public int listen() throws IOException {
		SSLContext sslContext = null;
		
		try {
			// Built once per listen call and shared by every connection accepted afterwards.
			sslContext = SimpleBlockingServer.authenticatedContext ("TLSv1.2");
			SSLEngine engine = sslContext.createSSLEngine();
			engine.setUseClientMode(false);
			engine.setNeedClientAuth(false);
			engine.setWantClientAuth(false);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();;
			throw new IOException(e);
		}
		
		ServerSocketChannel ssc = ServerSocketChannel.open(); 
		if (ssc == null)
			throw new IOException ("Open Socket channel failed in ServerUDPcmd!");
		
		ssc.configureBlocking(false);

		InetAddress lh = InetAddress.getByName(ip);
		
		InetSocketAddress  isa = new InetSocketAddress (
				lh, this.port);
		
		ssc.socket().bind( isa );
		
		Selector acceptSelector = SelectorProvider.provider().openSelector();
		SelectionKey acceptKey = ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);
		
		while (!serverDown) {
			// The 500 ms timeout bounds how long a set serverDown goes unnoticed when no client
			// connects.
			int n = acceptSelector.select(500); //Timeout 500ms
			if (n <= 0) 
				continue;
			
			LazyLog.trace(this, "[UDP/TCP][CMD] accept ");
			Iterator it = acceptSelector.selectedKeys().iterator();
			while (it.hasNext()) {
				if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI)) {
					acceptSize++;
					if (port == Constants.PROXY_DSCI_TCP_PORT) {
						if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_TCP))
							LazyLog.warning(this, "[TCP][CMD] accept[" + acceptSize + "]");
					}
					else {
						if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DSCI_UDP))
							LazyLog.warning(this, "[UDP][CMD] accept[" + acceptSize + "]");
					}
				}
				
				SelectionKey sk = (SelectionKey)it.next();
				// The key must be removed from the selected set, otherwise the selector reports it
				// again on the next select.
				it.remove();

				if (sk.isAcceptable()) {
					/* SSL during handshake activities:
					 * 2 channels are kept, 1 is the raw channel from NIO, 1 is the TLS channel on top of it
					 */
					ServerSocketChannel nextReady = (ServerSocketChannel)sk.channel();
		            SocketChannel rawChannel = nextReady.accept();
		            rawChannel.configureBlocking(false);
		            rawChannel.socket().setKeepAlive(true);
		            
					ServerTlsChannel.Builder builder = ServerTlsChannel.newBuilder(rawChannel, sslContext);
					TlsChannel tlsChannel = builder.build();
					TlsChannelObject tmp = new TlsChannelObject(builder, tlsChannel, rawChannel);
					Runnable handshakeRunnable = createRunnable(tmp);
					// Handshakes run off the accept thread so a slow or silent client does not
					// hold up further accepts.
					new Thread(handshakeRunnable).start();  //Handshake runs on its own thread
				}
			}
		}

		if (acceptKey!=null) { 	acceptKey.cancel(); 	acceptKey = null;}
		if (acceptSelector!=null) { acceptSelector.close(); acceptSelector = null; }
		if (ssc!=null) { ssc.close(); }
		
		return 1;
	}

	/**
	 * Builds the per-connection handshake task. It closes both channels on end of stream, on any
	 * unexpected read error or on server shutdown, and passes the connection to handleSocket once
	 * the step count reaches 2.
	 */
	private Runnable createRunnable(TlsChannelObject tlsObject) {

		Runnable aRunnable = new Runnable() {
			public void run() {	
				doHandShake(tlsObject);
			}
			
			private void doHandShake (TlsChannelObject tmp) {
				Selector handshakeSelector = null;
				SelectionKey handshakeKey = null;
				try {
					LazyLog.trace(this, "[UDP/TCP][CMD] Start handshake " + tmp.getRawChannel().getRemoteAddress() );
					SocketChannel rawChannel = tmp.getRawChannel();
					TlsChannel tlsChannel = tmp.getTlsChannel();
					
					handshakeSelector = SelectorProvider.provider().openSelector();
					handshakeKey = rawChannel.register(handshakeSelector, SelectionKey.OP_READ);
					
					int status = 0;
					// status counts handshake steps. Each readable event adds 1, whether the read
					// returned data or signalled NeedsRead or NeedsWrite, and -99 marks failure.
					// With one registered key at most one step is added per select: a first event
					// throwing NeedsReadException gives 1, and a second gives 2, which registers
					// the device and ends the loop because 2 is above 1.
					while (status <= 1) {
						handshakeSelector.select(500); //Timeout 500ms
						Iterator<SelectionKey> iterator = handshakeSelector.selectedKeys().iterator();
						while (iterator.hasNext()) {
							SelectionKey sk = iterator.next();
							iterator.remove();
							if (sk.isReadable() || sk.isWritable()) {
								ByteBuffer buffer = ByteBuffer.allocate(10000);
								try {
									int c = tlsChannel.read(buffer);
									
									if (c > 0) 
										buffer.flip();
									// A negative count means the peer closed the stream during the
									// handshake.
									if (c < 0) {
										status = -99;
										break;
									}
									
								} catch (NeedsReadException e) {
									// The TLS layer reports which readiness it is waiting for, so
									// the interest set is switched to wake the next select for it.
									sk.interestOps(SelectionKey.OP_READ);
								} catch (NeedsWriteException e) {				
									sk.interestOps(SelectionKey.OP_WRITE);
								} catch (Exception e) {
									LazyLog.warning(this, "[UDP][CMD] Unssl socket connect." );
									status = -99;
									break;
								}
								status++;
							}
						}//End of while handshake
						
						// Checked after every select, so a shutdown aborts a stalled handshake
						// within about 500 ms.
						if (serverDown)
							status = -99;
						
						if (status == -99) {
							try { tlsChannel.close(); } catch (IOException ce) {}
							try { rawChannel.close(); } catch (IOException ce) {}
							break;
						}
						
						if (status == 2) {
							// Successful handshake after read/write 2 times
							handleSocket(tmp);
							LazyLog.warning(this, "[UDP][CMD] Finish handskake accept " + tmp.getRawChannel().getRemoteAddress());
						}
					} //End of while select handshake
				} catch (Exception e) {}

				
				// Runs after the loop on success, failure and swallowed exceptions alike,
				// releasing the handshake key and selector.
				if (handshakeKey!= null) { 
					handshakeKey.cancel(); 
					handshakeKey = null;
				}
				
				if (handshakeSelector != null) {
					try {
						handshakeSelector.close();
					} catch (IOException e) {
						e.printStackTrace(); 
					}
					handshakeSelector = null;
				}
			}//End of dohandshake
		};

		return aRunnable;
	}
	/**
	 * Registers a connection whose handshake has completed; it is called from the handshake
	 * thread, not from the accept thread.
	 */
	public void handleSocket (TlsChannelObject sock) {
		DeviceStore.getInstance().addConnectedDevice(sock);
	}

	/**
	 * Errors from listen are printed and end the thread; the server is not restarted.
	 */
	public void run() {
		try {
			this.listen();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
