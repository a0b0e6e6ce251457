/*
 * Listens like AcceptThread, but waits for connections with an NIO selector instead of a timed
 * blocking accept, and sets isNioThread true. Each new channel is switched to blocking mode, given
 * keep-alive and handed to an AcceptWorker through its clientChannel field. run only calls listen.
 * The listen loop checks stop at least every 500 ms; once stopped, it flags the workers in
 * readWritethreadMap and closes the server channel.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.packet.PacketUtil;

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

public class AcceptThreadNIO extends AcceptThread  {
	
	AcceptThreadNIO(int port,int kind) {
		super(port,kind);
		isNioThread = true;
	}
	
	/**
	 * Returns 1 after a normal stop and -1 when any exception ends listening; run discards this
	 * value.
	 */
	public int listen() throws IOException {
		try	{				
			String ip=PacketUtil.getIP(1);
			if (ip==null) ip="0.0.0.0";  
			
			ip=ip.trim();
			ServerSocketChannel serverChannel = ServerSocketChannel.open();
			// The channel must be in non-blocking mode before it can be registered with a
			// selector; registration fails otherwise.
			serverChannel.configureBlocking(false);
			
			Selector acceptSelector = SelectorProvider.provider().openSelector();
			
			
			InetAddress lh = InetAddress.getByName(ip);		
	        InetSocketAddress isa = new InetSocketAddress(lh, serverPort);
			serverChannel.socket().bind(isa);
			LazyLog.config(this, "Port "+ serverPort + " is opened!");

			SocketChannel OnCellChannel=null;
			//wait for accept event
			serverChannel.register(acceptSelector, SelectionKey.OP_ACCEPT);
			int keysAdded = 0;
			while(this.stop==false) {
				// Wait for an event
				if( (keysAdded = acceptSelector.select(500) ) <= 0 )
				{
					// select(500) returns 0 on timeout, so this path goes back to checking stop at
					// least twice a second.
					continue;
				}
				
				// Iterate over the set of keys for which events are available
		        Set<SelectionKey> readyKeys = acceptSelector.selectedKeys();
		        Iterator<SelectionKey> i = readyKeys.iterator();
		        while (i.hasNext()) {
		        	SelectionKey sk = (SelectionKey) i.next();
	
		        	ServerSocketChannel nextReady=null;
		        	
		        	// Keys that are not ready to accept are dropped from the selected set and
		        	// skipped.
		        	if (sk.isAcceptable() ==false ) {
		        		i.remove();
		        		continue;	
		        	} else {
		        		nextReady = (ServerSocketChannel) sk.channel();
		        	}
	
		            // Accept the new connection and set it blocking
		            OnCellChannel = nextReady.accept();
		            // The accepted channel is put back in blocking mode before hand-off and is
		            // never registered with the selector.
		            OnCellChannel.configureBlocking( true );		 
		            if (serverPort!=63211)
		            	LazyLog.debug(this, "client "+OnCellChannel.socket().getRemoteSocketAddress().toString()+ " is accepted, at "+serverPort);
	
		            OnCellChannel.socket().setKeepAlive(true);		            
		            // Hand the new channel to a worker
		            AcceptWorker worker= new AcceptWorker(this);
		    		worker.kind=kind;
		    		worker.clientChannel=OnCellChannel;
		    		// The selector does not clear its selected-key set by itself, so the key is
		    		// removed after hand-off; otherwise the next pass would handle it again.
		    		worker.start();
		    		
		            // Remove the key
		            i.remove();
		            
		        }
		        
			}
					
			//stop all read thread
			Set key=readWritethreadMap.keySet();
			// Same shutdown as AcceptThread: flag each non-null worker without the lock, then
			// close the server channel.
			Iterator iter= key.iterator();
			ClientAcceptWorkThread rwt=null;
			while(iter.hasNext()) {
				rwt=readWritethreadMap.get(iter.next());
				if(rwt!=null)
					rwt.setStop(true);				
			}		
			
			serverChannel.close();
			return 1;
		} 
		catch (Exception e2) 
		{
			// Any failure, including a bind error, ends up here and makes listen return -1.
			e2.printStackTrace();
		}
		return -1;
	}
	

	public void run() {
		try {
			this.listen();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
