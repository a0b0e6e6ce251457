/*
 * Accepts TCP connections on an operating-system-chosen port of the configured address, in one of
 * two ways. listen(), reached through runBack(), uses a non-blocking channel and selector and
 * passes each accepted channel to the DeviceStore singleton. run(), used when the thread is
 * started, uses a blocking ServerSocket and only logs each client. Both loops wait at most 500 ms
 * per pass, so setting stop ends them within about half a second, after which the server socket is
 * closed.
 */
package com.torrinix;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.DeviceStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class testScoket extends Thread {

	private int kind = 0;
	private int serverPort;
	/**
	 * Checked once per loop pass by both listen() and run().
	 */
	public boolean stop = false;
	private String ip;
	private HashMap<String, SocketChannel> onCellSocket = new HashMap<String, SocketChannel>();
	private int SocketIndex;

	testScoket(int port, String ip) {
		serverPort = port;
		this.ip = "192.168.40.207";
	}

	public int listen() throws IOException {
		try {

			if (ip == null)
				ip = "0.0.0.0";
			ip = ip.trim();

			// Create a new non-blocking server socket channel
			ServerSocketChannel ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			Selector acceptSelector = SelectorProvider.provider().openSelector();

			// Bind the server socket to the specified address on an ephemeral port
			InetAddress lh = InetAddress.getByName(ip);
			InetSocketAddress isa = new InetSocketAddress(lh, 0);
			// Port 0 lets the system pick a free port, so serverPort appears only in log text.
			ssc.socket().bind(isa);
			ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);

			int keysAdded = 0;
			while (!stop) {
				// Wait for an event one of the registered channels
				{
					keysAdded = acceptSelector.select(500);// 0.5 second
					// A timeout returns 0, so the loop goes back and re-checks stop.
					if (keysAdded <= 0)
						continue;
				}
				Set readyKeys = acceptSelector.selectedKeys();
				Iterator i = readyKeys.iterator();
				while (i.hasNext()) {
					
					SelectionKey sk = (SelectionKey) i.next();
					// The selector never clears its selected set, so without this removal the key
					// would be handled again after the next select.
					i.remove();

					if (sk.isAcceptable()) {
						ServerSocketChannel channel1 = (ServerSocketChannel) sk.channel();
						SocketChannel sc = channel1.accept();
						// On a non-blocking channel, accept returns null when no connection is
						// actually pending.
						if (sc != null)
							handleSocket(sc);
					}
				
				}
			}
			ssc.close();
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns -1 after any exception and 1 after a normal stop.
		return -1;
	}
  
  public void handleSocket(SocketChannel sock) {
    // After this call, the accepted channel is managed by DeviceStore.
    DeviceStore.getInstance().addConnectedDevice(sock);
  }

	public void runBack() {
		try {
			listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

  @Override
  public void run() {
    try {

      if (ip == null)
        ip = "0.0.0.0";
      ip = ip.trim();


      InetAddress lh = InetAddress.getByName(ip);
      ServerSocket server = new ServerSocket(0, 50, lh);
      {
        System.out.println("");
      }

      // Each accept then throws SocketTimeoutException after 500 ms. The empty catch below
      // swallows it, so stop is checked again.
      server.setSoTimeout(500);// 0.5 second
      LazyLog.config(this, "Port " + serverPort + " is opened!");

      while (!stop) {
        Socket client = null;
        try {
          client = server.accept();
          LazyLog.warning(this, "client " + client.getRemoteSocketAddress().toString()
            + " is accepted, at " + serverPort);
          client = null;
        } catch (Exception e) {}
      }
      server.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
