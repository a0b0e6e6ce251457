/*
 * Message with inner extension code 0, no payload, and the 28-byte inherited layout.
 */
package com.peldara.iw.dsci.header;

public class GetWanInfo extends IWUdpHeader {
	private static final int Length = 28;

	public GetWanInfo() {
		super(0, Length, 0);
	}
	
	@Override
	public byte[] getBytes() {
		return super.getBytes();
	}
}
