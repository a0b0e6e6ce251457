/*
 * Message with inner extension code 5 and no payload, serialized as the inherited 28 bytes.
 */
package com.peldara.iw.dsci.header;

public class EnableOPmodelLocalStop extends IWUdpHeader {
	private static final int Length = 28;
	public EnableOPmodelLocalStop() {
		super(5, Length, 0);
	}

	@Override
	public byte[] getBytes() {
		return super.getBytes();
	}
}
