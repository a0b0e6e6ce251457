/*
 * Supplies the server SSLContext used by the TLS listeners. It also has a standalone main that
 * accepts a single blocking TLS connection and prints whatever the client sends as UTF-8 until the
 * client closes. authenticatedContext loads one JKS keystore and uses it both for the server's own
 * key and for the trusted certificates.
 */
package com.peldara.iw.dsci;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import tlschannel.ServerTlsChannel;
import tlschannel.TlsChannel;

public class SimpleBlockingServer {

	/**
	 * Static lock so that concurrent callers build their contexts one at a time.
	 */
	private static Object lockSslContext = new Object();
	private static final Charset utf8 = StandardCharsets.UTF_8;

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		// Create SSLContext.
		SSLContext sslContext = authenticatedContext ("TLSv1.2");
		try (ServerSocketChannel serverSocket = ServerSocketChannel.open()) {
			// Address and port come from the central.ip and central.port system properties,
			// defaulting to all interfaces on port 10000.
			InetSocketAddress sad = new InetSocketAddress(System.getProperty("central.ip", "0.0.0.0"), Integer.getInteger("central.port", 10000));
			serverSocket.socket().bind(sad);
			System.out.println("Waiting for connection...");
			try (SocketChannel rawChannel = serverSocket.accept()) {
				// create a TLS layer on top of the connected socket
				ServerTlsChannel.Builder builder = ServerTlsChannel.newBuilder(rawChannel, sslContext);
				try (TlsChannel tlsChannel = builder.build()) {
					ByteBuffer res = ByteBuffer.allocate(10000);
					// read some bytes from socket
					while (tlsChannel.read(res) != -1) {
						res.flip();
						System.out.print(utf8.decode(res).toString());
						// compact keeps any bytes left undecoded and readies the buffer for the
						// next read.
						res.compact();
					}
				}
			}
		}
	}

	/**
	 * Returns a new, initialized context on each call; any keystore or factory failure is rethrown
	 * to the caller.
	 */
	public static SSLContext authenticatedContext (String protocol) throws GeneralSecurityException, IOException {
		synchronized (lockSslContext) {
			SSLContext sslContext = SSLContext.getInstance(protocol);
			KeyStore keyStore = KeyStore.getInstance("JKS");

			// create key manager
			try {
				File serverCer = null;
				String serverCerPwd = "CHANGE_ME";
				String serverKeyPwd = "CHANGE_ME";
				
				try {
					File currentPath = new File ("."); 
					// The keystore file is resolved against the process's current working
					// directory, so the working directory decides which key is served.
					serverCer = new File (currentPath.getCanonicalPath() + "/moxa_cert");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				// If the canonical path lookup failed, serverCer is still null and this load
				// throws, which reaches the caller.
				keyStore.load(new FileInputStream(serverCer), serverCerPwd.toCharArray());

				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(keyStore);

				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, serverKeyPwd.toCharArray());
				
				// A null SecureRandom makes JSSE use its default source.
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

				return sslContext;
			} catch (Exception e) {
				throw e;
			}
		}
	}
}
