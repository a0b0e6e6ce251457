/*
 * Message with inner extension code 4 and no payload, serialized as the inherited 28 bytes.
 */
package com.peldara.iw.dsci.header;

public class EnableOPmodeLocal extends IWUdpHeader{
	private static final int Length = 28;
	public EnableOPmodeLocal() {
		super(4, Length, 0);
	}
	@Override
	public byte[] getBytes() {
		return super.getBytes();
	}
}
