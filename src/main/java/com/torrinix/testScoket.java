/*
 * Listens on one TCP port and accepts clients, checking a stop flag about every 500 ms, in either
 * of two ways. listen, also called on the caller's thread by runBack, uses a non-blocking
 * ServerSocketChannel with a Selector and passes each accepted channel to handleSocket. run, used
 * when the object is started as a thread, uses a blocking ServerSocket with an accept timeout and
 * only logs each client. A null address means all interfaces.
 */
package com.torrinix;

import com.peldara.iw.LazyLog;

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
	private int serverPort;
	public boolean stop = false;
	private String ip;
	private HashMap<String, SocketChannel> onCellSocket = new HashMap<String, SocketChannel>();

	testScoket(int port, String ip) {
		this.serverPort = port;
		this.ip = ip;
	}

	/**
	 * Returns 1 after stop is set and the channel is closed, or -1 if any exception occurs. A
	 * select(500) that returns 0 just rechecks stop.
	 */
	public int listen() throws IOException {
		try {
			if (ip == null)
				ip = "0.0.0.0";
			ip = ip.trim();

			ServerSocketChannel ssc = ServerSocketChannel.open();
			ssc.configureBlocking(false);
			Selector acceptSelector = SelectorProvider.provider().openSelector();

			InetAddress lh = InetAddress.getByName(ip);
			InetSocketAddress isa = new InetSocketAddress(lh, serverPort);
			ssc.socket().bind(isa);
			ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);

			while (!stop) {
				int selectKey = acceptSelector.select(500);
				if (selectKey <= 0) {
					continue;
				}

				Set<SelectionKey> readyKeys;
				SelectionKey sk = null;

				readyKeys = acceptSelector.selectedKeys();
				for (Iterator<SelectionKey> i = readyKeys.iterator(); i
						.hasNext();) {
					sk = i.next();
					// Each selected key is removed from the set before handling, so the next
					// select does not report it again.
					i.remove();
					if (sk.isAcceptable()) {
						handleSocket(((ServerSocketChannel) sk.channel()).accept());
					}
				}
			}

			ssc.close();
			return 1;
		} catch (Exception e) {

			e.printStackTrace();
		}
		return -1;
	}

	public void handleSocket(SocketChannel sock) {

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

			ServerSocket server = new ServerSocket(serverPort, 50, lh);
			System.out.println("");
			// The 500 ms timeout makes accept throw SocketTimeoutException regularly; the catch
			// ignores it, so stop is rechecked at least twice a second.
			server.setSoTimeout(500);
			LazyLog.config(this, "Port " + serverPort + " is opened!");
			while (!stop) {
				try {
					Socket client = server.accept();
					LazyLog.warning(this, "client " + client.getRemoteSocketAddress().toString()
							+ " is accepted, at " + serverPort);
					client = null;

				} catch (Exception ex) {
					// accept timeout, keep polling
				}
			}
			server.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
