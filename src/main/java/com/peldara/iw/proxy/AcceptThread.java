/*
 * Runs a blocking TCP listener on serverPort and starts one AcceptWorker thread for each accepted
 * socket, passing it this listener and the kind value. readWritethreadMap holds
 * ClientAcceptWorkThread entries by key, guarded by threadMaplock. Setting stop ends the accept
 * loop, after which every non-null entry is flagged to stop and the server socket is closed.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AcceptThread extends Thread{
	protected int kind=0;
	protected int serverPort;
	public boolean stop=false; //listener stop
	public boolean isNioThread = false;
	
	protected Lock threadMaplock = new ReentrantLock();
	protected HashMap<String,ClientAcceptWorkThread> readWritethreadMap = new HashMap<String,ClientAcceptWorkThread>();
	protected HashMap<String,SocketChannel> onCellSocket = new HashMap<String,SocketChannel>();
	/**
	 * Returns the live map, not a copy. The lock covers only reading the reference, so the
	 * caller's later use of the map runs without it.
	 */
	public HashMap<String,ClientAcceptWorkThread> getThreadsMap() {
		HashMap<String,ClientAcceptWorkThread> hashMap = null;
		this.threadMaplock.lock();
		hashMap = this.readWritethreadMap;
		this.threadMaplock.unlock();
		
		return hashMap;
		
	}
	
	AcceptThread(int port,int kind) {
		this.serverPort=port;
		this.kind=kind;
	}
	
	/**
	 * Flags each non-null worker to stop without waiting for it to finish. The empty check runs
	 * before the lock is taken.
	 */
	public void stopAllReadWriteThread() {
		if (readWritethreadMap.size()==0) return ;
		this.threadMaplock.lock();
		Set<Map.Entry<String,ClientAcceptWorkThread>> entrySet = readWritethreadMap.entrySet();
		Iterator<Map.Entry<String,ClientAcceptWorkThread>> iter = entrySet.iterator();
		while (iter.hasNext()) {
			Map.Entry<String,ClientAcceptWorkThread> entry =iter.next(); 
			if (entry.getValue()==null) continue;
			entry.getValue().setStop(true);
		}
		this.threadMaplock.unlock();
	}
	

	@Override
	public void run() {
		try {
			String ip=PacketUtil.getIP(1);
			if (ip==null) ip="0.0.0.0";  
			
			ip=ip.trim();
			InetAddress lh = InetAddress.getByName(ip);
			ServerSocket server = new ServerSocket(serverPort,50,lh);		
			// The 500 ms timeout makes accept throw regularly so the loop can see stop. The catch
			// below swallows that timeout along with any other accept error.
			server.setSoTimeout(500);
			LazyLog.config(this, "Port "+ serverPort + " is opened!");			
			
			while(!stop) {
				try {
					Socket client = server.accept();
					if (serverPort!=63211) 
						LazyLog.debug(this, "client "+client.getRemoteSocketAddress().toString()+ " is accepted, at "+serverPort);
					
					// Each connection gets its own worker thread, so the loop goes back to accept
					// at once.
					AcceptWorker worker= new AcceptWorker(this);
					worker.kind=kind;
					worker.client=client;
					worker.start();
					client=null;
				}
				catch(Exception e1) {}
			}		
			
			
			//stop all read thread
			Set<String> key=readWritethreadMap.keySet();
			// Once stopped, workers are flagged without taking threadMaplock and without waiting
			// for them. The server socket is closed only after that.
			Iterator<String> iter= key.iterator();
			ClientAcceptWorkThread rwt=null;
			while(iter.hasNext()) {
				rwt=readWritethreadMap.get(iter.next());
				if(rwt!=null)
					rwt.setStop(true);
				
			}				
			server.close();
					
			
		}			
		catch (Exception e)
		{
			// Reached when resolving or binding the address fails, which ends the thread with no
			// retry.
			System.out.print(e.getMessage());
			e.printStackTrace();
		};	
	}
	
}
