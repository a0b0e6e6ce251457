/*
 * Message with inner extension code 1, no payload, and the 28-byte inherited layout.
 */
package com.peldara.iw.dsci.header;

public class EnableTCP extends IWUdpHeader {
	private static final int Length = 28;
	public EnableTCP() {
		super(1, Length, 0);
	}

	@Override
	public byte[] getBytes() {
		return super.getBytes();
	}
}
