/*
 * Relays bytes between device-side socket channels and host connections accepted on per-port
 * listening channels, with one selector driving everything in run. openHostServerSocket records
 * the device channel under its key, opens or reuses a non-blocking listener for the port,
 * registers it for accepts with the key attached, stores a mapping keyed by the device channel's
 * hash code, and then writes the port through updatePortToDB. When a host connects, run pairs the
 * two channels in exchangeSocket with one mapping per direction, signals the device's UDP thread
 * and registers both channels for reads; each read is copied to the mapped target. socketSelector
 * stays null until run has slept one second and opened it, so openHostServerSocket and
 * processOnCellReConnectiion depend on that having happened.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.service.SocketStart;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ReadWriteThreadNIO extends Thread{
	/**
	 * Read only by run's closing log and removeOneConnection; there 1 and 2 pick the command and
	 * data accept threads.
	 */
	int kind = 0x00;
	Socket oncell;
	private int serverPort;
	boolean userConnected = false;

	public static final int MODE_AcceptOnceClient = 1;
	public static final int MODE_Server = 2;

	/**
	 * With MODE_AcceptOnceClient, run leaves its outer loop after the first batch of ready keys
	 * and then tears everything down.
	 */
	private int mode = MODE_Server;
	private String mac = null;
	private boolean isStop = false;
	public boolean dead = false;
	/**
	 * Stays -1 until openHostServerSocket stores the caller's id; that value is copied into each
	 * new mapping.
	 */
	private byte uniqueId = -1; 

    public byte getUniqueId() {
    	return uniqueId;
    }

    public void setUniqueId(byte uniqueId) {
    	this.uniqueId = uniqueId;
    }

    public boolean isStop() {
    	return isStop;
    }

    public void setStop(boolean isStop) {
    	LazyLog.warning(this,"============read-write thread stop");
    	this.isStop = isStop;
    }

	/**
	 * Opened inside run, not in the constructor.
	 */
	public Selector socketSelector;
	private ServerSocketChannel server = null;
	/**
	 * Keyed by the port number as a decimal string, with one listener per port, so a later call
	 * for the same port reuses the listener instead of binding again.
	 */
	private HashMap <String,ServerSocketChannel> hostPortOpenedMap = new HashMap <String,ServerSocketChannel>(); 
	/**
	 * Keyed by the device key; the accept handler uses the listener's attachment to find the
	 * device channel here.
	 */
	private HashMap <String,SocketChannel> onCellSockets = new HashMap <String,SocketChannel>();

	/**
	 * Keyed by Integer.toString(channel.hashCode()); the value holds the target channel that bytes
	 * read from that channel are written to.
	 */
	private HashMap <String,socketMappingStruct> exchangeSocket = new HashMap <String,socketMappingStruct>(); 
	
	
    /**
     * Performs one read of up to buffer.length bytes and writes them on. It returns the byte
     * count, or -1 at end of stream or on a SocketException; any other exception returns whatever
     * len held, which is 0 if the read itself failed.
     */
    private int readWrite(DataInputStream dis, DataOutputStream dos, byte[]  buffer){
        int len = 0;
		try {
        if((len = dis.read(buffer)) > 0){
			dos.write(buffer, 0, len);
			return len;
        }else if (len < 0){
			return -1;
		}
        } catch (Exception e) {
        	if (e instanceof SocketException){
        		return -1;
        	}
        }
		return len;
    }
    
 
    /**
     * Kind 1 stores the port in the CMD_PORT column and kind 2 in DATA_PORT. Kind 3 needs mac as
     * four comma-separated fields: "a,7,b,9" calls updateServerPort(port, "a", "b", 9, 7). Any
     * other field count is skipped silently, parse errors are printed, and other kinds do nothing.
     */
    private void updatePortToDB(int kind , int serverPort ,String mac ){
        switch(kind){
            case MODE_AcceptOnceClient:
                DeviceDAO ddao = new DeviceDAO();
                ddao.updatePort("CMD_PORT", mac, serverPort);
                break;
            case MODE_Server:
                DeviceDAO dataDao = new DeviceDAO();
                dataDao.updatePort("DATA_PORT", mac, serverPort);
                break;
            case 3:
                ServiceForwardingDAO dao = new ServiceForwardingDAO();
                try {
					String[] arr = mac.split(",");
					if(arr.length == 4) {
						dao.updateServerPort(serverPort, arr[0], arr[2], Integer.parseInt(arr[3]), Integer.parseInt(arr[1]));
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				} 
                break;
        }
    }
    
    
	/**
	 * The 200 ms select timeout makes the stop flag get rechecked at least that often, even when
	 * no channel is ready. Exceptions inside one pass are printed and the loop continues.
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(1 * 1000);
			int keysAdded=0;
			
			// One 1024-byte buffer is shared by every channel, so a single read moves at most 1024
			// bytes, and the buffer is drained to the target before the next key is handled.
			ByteBuffer SwapBuffer = ByteBuffer.allocate(1024); 
			socketSelector = Selector.open();

			while(!isStop){
				try {
					if((keysAdded = socketSelector.select(200))<=0){
						continue;
					}
					{
						Set <SelectionKey> readyKeys = socketSelector.selectedKeys();
						Iterator <SelectionKey> i =  readyKeys.iterator();
						
						while(i.hasNext()){
							SelectionKey sk = (SelectionKey)i.next();
							// The selector never clears its selected set by itself, so without
							// this removal the same key would be handled again on the next pass.
							i.remove();
							if(sk.isAcceptable()){ 		
									ServerSocketChannel server = (ServerSocketChannel)sk.channel();
									SocketChannel HostChannel = server.accept();
									HostChannel.socket().setKeepAlive(true);
									HostChannel.configureBlocking(false);
									// This is the device key that openHostServerSocket attached
									// when it registered the listener.
									String mapKey = (String)sk.attachment();
									SocketChannel OnCellChannel = (SocketChannel)getOnCellSockets().get(mapKey);
									
									LazyLog.warning(this,"******Host accept a connectiion for "+mapKey);
									// Without a device mapping nothing is paired or registered,
									// and the loop moves on to the next key.
									socketMappingStruct OnCellMappingHostObj = exchangeSocket.get(Integer.toString(OnCellChannel.hashCode()));
									if(OnCellMappingHostObj == null){
										continue;
									}else{
										if(OnCellMappingHostObj != null)
											LazyLog.warning(this,"socket is not the same");
											OnCellMappingHostObj.getTargetSocket();
										
									}
									// The device mapping now targets the newest host channel, so
									// device reads go to that host.
									OnCellMappingHostObj.setTargetSocket(HostChannel);
									OnCellMappingHostObj.setSourceSocket(OnCellChannel);
									
									
									exchangeSocket.put(Integer.toString(OnCellChannel.hashCode()), OnCellMappingHostObj);
									
									// The reverse mapping, from host to device, copies the service
									// type, key and id from the device mapping.
									socketMappingStruct hostMapintgOnCellObj = new socketMappingStruct(OnCellMappingHostObj.getServiceType() , OnCellMappingHostObj.getMac() , OnCellMappingHostObj.getUniqueId(), HostChannel, OnCellChannel);
									// 1 marks the mapping of a connection accepted from the host side
									hostMapintgOnCellObj.setConnectionFrom(1);
									
									exchangeSocket.put(Integer.toString(HostChannel.hashCode()), hostMapintgOnCellObj);
									
									// The UDP thread is notified before either channel is
									// registered for reads.
									sendEnableOnCellConnect(OnCellMappingHostObj.getServiceType(),OnCellMappingHostObj.getMac(), OnCellMappingHostObj.getUniqueId());
									
									HostChannel.register(socketSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
									OnCellChannel.register(socketSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
								}
							
							
							
							if (sk.isReadable())
							{
								
								
								SocketChannel sourceChannel = (SocketChannel)sk.channel();
								
								SwapBuffer.clear();
								
								int count;
								// 0 means nothing arrived and -1 means the peer closed its side.
								count = sourceChannel.read(SwapBuffer);
								if (count > 0)
								{
									
									socketMappingStruct mappingObj = exchangeSocket.get(Integer.toString(sourceChannel.hashCode()));
									SocketChannel targetSock = mappingObj.getTargetSocket();
									// The target is null once the peer has closed, because the
									// close branch below clears it; the bytes just read are then
									// dropped.
									if (targetSock == null) {
										continue;
									}
									
									socketMappingStruct reverseMappingObj = exchangeSocket.get(Integer.toString(targetSock.hashCode()));
									
									SwapBuffer.flip();
									
									
									// For host-side mappings, the device mapping is pointed back
									// at whichever host last sent data. Example: hosts A and B are
									// accepted for one device and the device mapping targets B;
									// when A sends, it is switched to A, so the device's replies
									// reach A.
									if(mappingObj.getConnectionFrom() == 1 && sourceChannel.hashCode() !=reverseMappingObj.getTargetSocket().hashCode() ){
										
										reverseMappingObj.setTargetSocket(sourceChannel);
										exchangeSocket.put(Integer.toString(targetSock.hashCode()), reverseMappingObj);
									}
									// A non-blocking write may take only part of the buffer, so it
									// repeats until every byte is gone.
									while (SwapBuffer.hasRemaining()) {
										mappingObj.getTargetSocket().write(SwapBuffer);
									}
								}
								// At end of stream, the peer's mapping loses its target so its
								// later reads are dropped, this channel's own entry is removed,
								// and closing the channel cancels its selector key.
								if (count <= -1)
								{
									SocketChannel closeChannel = (SocketChannel)sk.channel();									
									
									socketMappingStruct closeMapping = exchangeSocket.get(Integer.toString(closeChannel.hashCode()));
									if (closeMapping.getTargetSocket() != null)
										exchangeSocket.get(Integer.toString(closeMapping.getTargetSocket().hashCode())).setTargetSocket(null);

									exchangeSocket.remove(Integer.toString(closeChannel.hashCode()));	
									
									sk.channel().close();
								}
							}
							
							if (sk.isWritable())
							{
								
							}
							
						}
						if (kind == 1)
						{
						}
						else if (kind == 2)
						{
						}
						if (mode == MODE_AcceptOnceClient)
							break;
					}
						
				}
				catch (Exception ee) { ee.printStackTrace();}					
			}
			// Runs after the loop exits, both when stopped and in accept-once mode.
			removeAllConnection();
			
			// Closes only the listener held in server, which is the last one opened or looked up
			// by openHostServerSocket.
			server.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Set even when run ended with an exception, so watchers of dead are not left waiting.
		dead = true;
		LazyLog.info(this, "ReadWriteThread dead, kind: " + ServerConfig.getKindStr(kind));
		
	}
		
	/**
	 * Makes up to five attempts. A key shorter than 17 characters skips all channel work but still
	 * counts as success, so the port is still written to the database.
	 */
	public synchronized boolean openHostServerSocket(int kind , String macKey ,int serverPort , SocketChannel OnCellSocket,byte uqueId){
		int openPortTime = 5;
		boolean openPortResult = false;
		this.uniqueId = uqueId;
		String ip = PacketUtil.getIP(2); 
		// With no address from PacketUtil, the listener binds on all local interfaces.
		if (ip == null)
			ip = "0.0.0.0";
	    try {
			// Resolving once up front means an unknown host ends the method with false before any
			// attempt is made.
			InetAddress.getByName(ip);
		while(openPortTime-->0){
			try {
				if(macKey.length() >= 17){
					
					// A device reconnecting under the same key has its existing pairing moved to
					// the new channel before the map entry is replaced.
					processOnCellReConnectiion(macKey, OnCellSocket,uqueId) ;	

					getOnCellSockets().put(macKey, OnCellSocket);
					
					// Only the first call for a port binds a listener and stores a fresh mapping
					// with a null target; later calls just pick up the stored listener.
					if(getHostPortOpenedMap().get(Integer.toString(serverPort)) == null){
						server = ServerSocketChannel.open();
						
						server.socket().bind(new InetSocketAddress(InetAddress.getByName(ip),
								serverPort));
						server.configureBlocking(false); 
	
						socketMappingStruct mappingObj = new socketMappingStruct(kind , macKey ,uniqueId,OnCellSocket , null);
						getExchangeSocket().put(Integer.toString(OnCellSocket.hashCode()), mappingObj);
						
						getHostPortOpenedMap().put(Integer.toString(serverPort), server);
						
						LazyLog.warning(this,"************Open New HostServer port: "+serverPort +" key length: "+macKey.length());
						try {
							// The key travels as the attachment so that accept can find the device
							// channel. A failed registration is only logged, and the attempt still
							// counts as success.
							server.register(socketSelector, SelectionKey.OP_ACCEPT , macKey);
						} catch (Exception e) {
							e.printStackTrace();
							LazyLog.warning(this,"******register accept event error server port: "+serverPort);
						}
					}else{
						server = (ServerSocketChannel)getHostPortOpenedMap().get(String.valueOf(serverPort));
						LazyLog.warning(this,"************Open Old HostServer port:" + macKey);
					} 
				}
				
				
				 
				openPortResult = true;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				LazyLog.warning(this,"Open Port error: "+serverPort);
				ClientAcceptWorkThread rwt = null;
				try{
				if(kind == 1){
					rwt = (ClientAcceptWorkThread)SocketStart.getDataServer().getAcceptCmd().getThreadsMap().get(macKey);
					rwt.setStop(true);
					int tryTime = 5;
					while((tryTime--)>0 && !rwt.dead){
						wait(1*1000);
					}
				}
				}catch(Exception e1){
					
				}
				if (rwt != null){
					if (!rwt.dead){
						int tryTime = 5;
						while((tryTime--)>0){
							int dsport = ServerConfig.getInstance().requirePort(macKey, kind);
							if (dsport != -1){
								serverPort = dsport;
								break;
							}
						}
					}
				}
			}
			
		}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		
		// The database receives serverPort as it stands after any retry replaced it.
		if(openPortResult ){
			updatePortToDB(kind, serverPort , macKey);
		}else{
			openPortResult = false;
		}
		return openPortResult;
	}

	/**
	 * If the key already had a channel whose mapping has a target, the host mapping is redirected
	 * to the new channel, the old entry is removed, the mapping is re-keyed under the new channel
	 * with the new id, and the new channel is registered for reads. With no old channel, the new
	 * one is simply recorded.
	 */
	public void processOnCellReConnectiion(final String macKey ,final SocketChannel OnCellSocket,final byte uniqueId) throws ClosedChannelException {
		SocketChannel oldOnCellSocket = null;
		oldOnCellSocket = (SocketChannel)getOnCellSockets().get(macKey);
		
		if(oldOnCellSocket != null){
			socketMappingStruct OnCellsocketMappingOld = (socketMappingStruct)getExchangeSocket().get(Integer.toString(oldOnCellSocket.hashCode()));
			
			
			if(OnCellsocketMappingOld !=null && OnCellsocketMappingOld.getTargetSocket() !=null){
				socketMappingStruct HostsocketMappingOld = (socketMappingStruct)getExchangeSocket().get(Integer.toString(OnCellsocketMappingOld.getTargetSocket().hashCode()));
				if(HostsocketMappingOld != null){
					HostsocketMappingOld.setTargetSocket(OnCellSocket);
					getExchangeSocket().put(Integer.toString(HostsocketMappingOld.getTargetSocket().hashCode()), HostsocketMappingOld);
				}
				getExchangeSocket().remove(Integer.toString(oldOnCellSocket.hashCode()));
				
				OnCellsocketMappingOld.setSourceSocket(OnCellSocket);
				OnCellsocketMappingOld.setUniqueId(uniqueId);
				getExchangeSocket().put(Integer.toString(OnCellSocket.hashCode()), OnCellsocketMappingOld);

				
				OnCellSocket.register(socketSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE );
			}
		}else{
			getOnCellSockets().put(macKey, OnCellSocket);

		}
	}

	/**
	 * Kind 3 uses the first comma field of mac as the device key, sets the id on its UDP thread
	 * and issues pool command 15. Kinds 1 and 2 issue 13 using the whole key. Kind 3 logs
	 * failures, while kinds 1 and 2 ignore them.
	 */
	private void sendEnableOnCellConnect(int kind, String mac, byte uniqueId) {
	    // tell the device's UDP thread that a host connection is ready
		if(kind == 3){
			try {
				LazyLog.warning(this,"******************call sendEnableOnCellConnect");
				String[] arr = mac.split(",");
				ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(arr[0]);
				ptu.setUid(uniqueId);
				ptu.cmdPoolAccess(15);
			}
			catch (Exception e){
				LazyLog.warning(this,"SendEnableServiceLocal error" + e.toString());
			}
		}else if(kind == 1 || kind == 2){
			try {
				ProcessThreadUDP ptu = DeviceStore.getInstance().getUDPThread(mac);
				ptu.cmdPoolAccess(13);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Host-side mappings have the host channel as their source, so closing every mapping's source
	 * closes both ends of each pair; the listeners are not touched.
	 */
	private void removeAllConnection(){
		
		// iterate over a copy, entries are removed from the map in the loop
		Collection <socketMappingStruct> collection = new ArrayList<socketMappingStruct>(exchangeSocket.values());
		Iterator <socketMappingStruct> iterator = collection.iterator();
		
		socketMappingStruct hostOnCellMappingObj;
		
		while(iterator.hasNext()){
			hostOnCellMappingObj = (socketMappingStruct)iterator.next();
			SocketChannel closeSocket = hostOnCellMappingObj.getSourceSocket();
			String removeKey = Integer.toString(closeSocket.hashCode());
			try {
				closeSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			exchangeSocket.remove(removeKey);										
			
		}
		
	}
	
	/**
	 * For kinds 1 and 2 it reads the command or data accept thread of the running data server,
	 * checking first that one exists.
	 */
	private void removeOneConnection(){
		AcceptThreadNIO at = null;
		AcceptThread at2 = null;
		ReadWriteThreadNIO rwt = null;
        switch (kind){
            case 1:
            	if (SocketStart.getDataServer() != null)
            		at2 = SocketStart.getDataServer().getAcceptCmd();
                break;
            case 2:
            	if (SocketStart.getDataServer() != null)
            		at2 = SocketStart.getDataServer().getAcceptData();
            	break;
            case 3:
            	if (SocketStart.getBehindProxy() != null){
            	}
        }
        if (at != null){
            at.getThreadsMap().remove(mac);
        }
	}
	
	/**
	 * Read only by removeOneConnection.
	 */
	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getMode() {
	    return mode;
	}

	public void setMode(int mode) {
	    this.mode = mode;
	}

	public static int getMODE_Server() { return MODE_Server; }

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public boolean isUserConnected() {
		return userConnected;
	}

	public void setUserConnected(boolean userConnected) {
		this.userConnected = userConnected;
	}

	public int getServerPort() {
	    return serverPort;
	}

    /**
     * Returns the live map itself; openHostServerSocket and processOnCellReConnectiion change it
     * through this getter.
     */
    public synchronized HashMap<String, socketMappingStruct> getExchangeSocket() {
        return exchangeSocket;
    }

    public synchronized void setExchangeSocket(
            HashMap<String, socketMappingStruct> exchangeSocket) {
        this.exchangeSocket = exchangeSocket;
    }

    public synchronized HashMap<String, ServerSocketChannel> getHostPortOpenedMap() {
        return hostPortOpenedMap;
    }

    public synchronized void setHostPortOpenedMap(HashMap <String,ServerSocketChannel> hostPortOpenedMap) {
        this.hostPortOpenedMap = hostPortOpenedMap;
    }

    public synchronized HashMap <String,SocketChannel> getOnCellSockets() {
        return onCellSockets;
    }

    public synchronized void setOnCellSockets(HashMap<String, SocketChannel> onCellSockets) {
        this.onCellSockets = onCellSockets;
    }
}
