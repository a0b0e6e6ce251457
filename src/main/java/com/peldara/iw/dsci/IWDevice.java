/*
 * Wraps one accepted TLS connection, holding its raw socket channel, TLS channel and builder
 * together with mutable per-device fields.
 */
package com.peldara.iw.dsci;

import java.nio.channels.SocketChannel;

import tlschannel.ServerTlsChannel;
import tlschannel.TlsChannel;

public class IWDevice {
	private SocketChannel socket = null;
	private tlschannel.TlsChannel tlsChannel = null;
	private tlschannel.ServerTlsChannel.Builder builder = null;
	
    /**
     * State and error-response count start at 0 and change only through their setters.
     */
    private int state = 0;
    private String mac;
    private String IP;
    private int errorResponse = 0;
    private SocketChannel tcpSocket = null;
    
    public SocketChannel getTcpSocket() {
		return this.tcpSocket;
	}
	public void setTcpSocket(SocketChannel tcpSocket) {
		this.tcpSocket = tcpSocket;
	}
	public IWDevice(TlsChannelObject object) {
    	this.socket = object.getRawChannel();
    	this.builder = object.getBuilder();
    	this.tlsChannel = object.getTlsChannel();
    	// The IP is the remote address of the raw socket, read once at construction; the channel
    	// must already be connected.
    	IP = socket.socket().getInetAddress().getHostAddress();
    }
    public SocketChannel getSocket() {
		return socket;
	}
	public ServerTlsChannel.Builder getBuilder() {
		return builder;
	}
	public TlsChannel getTlsChannel() {
		return tlsChannel;
	}
	public void setSocket(SocketChannel socket) {
		this.socket = socket;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public String getIP() {
		return IP;
	}
	public void setIP(String iP) {
		IP = iP;
	}
	public int getErrorResponse() {
		return errorResponse;
	}
	public void setErrorResponse(int errorResponse) {
		this.errorResponse = errorResponse;
	}
}
