/*
 * Bundles the builder, TLS channel and raw socket channel of one accepted connection, so the
 * handshake thread and DeviceStore see the same channels. The fields are set only in the
 * constructor.
 */
package com.peldara.iw.dsci;

import java.nio.channels.SocketChannel;

import tlschannel.ServerTlsChannel;
import tlschannel.TlsChannel;

public class TlsChannelObject {

	private TlsChannel _tlsChannel;
	private SocketChannel _rawChannel;
	private ServerTlsChannel.Builder _builder;
	
	TlsChannelObject(ServerTlsChannel.Builder builder, TlsChannel tlsChannel, SocketChannel rawChannel) {
		_builder = builder;
		_tlsChannel = tlsChannel;
		_rawChannel = rawChannel;
	}
	
	public ServerTlsChannel.Builder getBuilder() {
		return _builder;
	}
	
	public TlsChannel getTlsChannel() {
		return _tlsChannel;
	}
	
	public SocketChannel getRawChannel() {
		return _rawChannel;
	}
}
