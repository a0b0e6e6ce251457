/*
 * Message with inner extension code 3, no payload, and the 28-byte inherited layout.
 */
package com.peldara.iw.dsci.header;

public class EnableOpmode extends IWUdpHeader{
	private static final int Length = 28;
	
	public EnableOpmode() {
		super(3, Length, 0);
	}

	@Override
	public byte[] getBytes() {
		return super.getBytes();

	}
}
