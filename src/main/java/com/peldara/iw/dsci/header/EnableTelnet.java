/*
 * Message with inner extension code 2, no payload, and the 28-byte inherited layout.
 */
package com.peldara.iw.dsci.header;

public class EnableTelnet extends IWUdpHeader {
	private static final int Length = 28;
	
	public EnableTelnet() {
		super(2, Length, 0);
	}

	@Override
	public byte[] getBytes() {
		return super.getBytes();
	}
	
}
