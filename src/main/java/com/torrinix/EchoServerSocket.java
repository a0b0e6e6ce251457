/*
 * Connects out to ip:port, sends the optional mac bytes as a greeting, then writes back every
 * chunk it reads until the peer closes or a socket error occurs. While alive is true, the outer
 * loop reconnects after each connection ends, unless reconnect is false.
 */
package com.torrinix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.SocketException;

public class EchoServerSocket extends Thread{
	public int port;	
	public boolean alive = true;
	public boolean sockAlive = true;
	public boolean reconnect = true; // false: one connection only (the console channel)
	

	public byte[] mac = null;
	Socket client;
	public String ip = null;

	byte [] inBuf = new byte[2048];
	byte [] outBuf = new byte[2048];
	
	
	public int scoketNumber;
	
	public int tryCount = 0;
	@Override
	public void run() {
		if (ip == null) return;
		try{
			while(alive){				
				try{
					try {
						client = new Socket(ip, port);
					} catch (Exception e) {
						System.out.println("can't open ServiceFording Socket number "+this.scoketNumber);
						// tryCount is never reset after a good connect, so six failed connects
						// over the thread's whole life end it.
						if(tryCount < 5)
							tryCount++;
						else
							return;
						continue;
					}
					client.setSoTimeout(5000);
					DataInputStream dis = new DataInputStream(client.getInputStream());
					DataOutputStream dos = new DataOutputStream(client.getOutputStream());
					if (mac!=null) dos.write(mac);
					int inLen ;
					
					sockAlive = true;
					while(sockAlive && alive){
						try{
							// A return of -1 at end of stream ends this connection; the 5000 ms
							// timeout throws a non-socket exception that is ignored, so alive is
							// rechecked about every 5 s.
							inLen = dis.read(inBuf);
							if (inLen > 0){
								dos.write(inBuf,0,inLen);
							}
							if (inLen > 0) continue;
							else sockAlive = false;
						}catch(Exception e){
							// only a socket error ends this connection; timeouts keep reading
							if (e instanceof SocketException){
								sockAlive = false;
								break;
							}
						}						
					}
					client.close();
					if (!reconnect) return;
				}catch(Exception e2){
				}
			}
		}catch(Exception e){
		}
		
	}
	
	
}
