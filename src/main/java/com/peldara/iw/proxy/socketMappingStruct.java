/*
 * Holds one pairing of a source and a target SocketChannel for a service of a device, named by MAC
 * and a one-byte id, with accepted and connected flags and a connectionFrom value. A new instance
 * starts unaccepted, unconnected, with connectionFrom 0, and logs a warning each time.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.LazyLog;

import java.nio.channels.SocketChannel;

public class socketMappingStruct{
	/**
	 * All fields are public, so direct reads and writes bypass the synchronized accessors below.
	 */
	public int serviceType;
	public SocketChannel sourceSocket;
	public SocketChannel targetSocket;
	public String mac;
	public boolean accepted;
	/**
	 * A byte, so ids run from -128 to 127.
	 */
	public byte uniqueId;
	public boolean connected;
	public int connectionFrom;
	
	public socketMappingStruct(int serviceType,String mac,byte uniqueId,SocketChannel sourceSocket,SocketChannel targetSocket){
		this.serviceType = serviceType;
		this.sourceSocket = sourceSocket;
		this.targetSocket = targetSocket;
		connected = false;
		accepted = false;
		connectionFrom = 0;
		this.mac = mac;
		this.uniqueId = uniqueId;
		LazyLog.warning(this, "==========call hostOnCellMapping 1");
	}
	
	/**
	 * Unlike the socket, MAC, id, accepted and connectionFrom accessors, the connected and
	 * serviceType ones do not lock the instance.
	 */
	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public synchronized SocketChannel getSourceSocket() {
		return sourceSocket;
	}

	public synchronized void setSourceSocket(SocketChannel sourceSocket) {
		this.sourceSocket = sourceSocket;
	}

	public synchronized SocketChannel getTargetSocket() {
		return targetSocket;
	}

	public synchronized void setTargetSocket(SocketChannel targetSocket) {
		this.targetSocket = targetSocket;
	}

	public synchronized String getMac() {
		return mac;
	}

	public synchronized void setMac(String mac) {
		this.mac = mac;
	}

	public synchronized boolean isAccepted() {
		return accepted;
	}

	public synchronized void setAccepted(boolean accepted) {
		this.accepted = accepted;
	}

	public synchronized byte getUniqueId() {
		return uniqueId;
	}

	public synchronized void setUniqueId(byte uniqueId) {
		this.uniqueId = uniqueId;
	}

	public synchronized int getConnectionFrom() {
		return connectionFrom;
	}

	public synchronized void setConnectionFrom(int connectionFrom) {
		this.connectionFrom = connectionFrom;
	}

}
