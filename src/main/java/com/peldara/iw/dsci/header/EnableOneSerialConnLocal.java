/*
 * Builds a 29-byte message made of the 28-byte IWUdpHeader layout with extension code 12 and inner
 * length 1, followed by one payload byte.
 */
package com.peldara.iw.dsci.header;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class EnableOneSerialConnLocal extends IWUdpHeader {
	private static final int Length = 29;
	private byte serialPort = 0;
	
	public EnableOneSerialConnLocal(int pid) {
		super(12, Length, 1);
		// Only the low eight bits of pid are kept, so 258 becomes 2 and 255 becomes the byte -1,
		// which is sent as 0xFF.
		this.serialPort=(byte)(pid&0xFF);
	}
	
	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bos= new ByteArrayOutputStream(Length);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			writeHeader(dos);
			dos.write(iwHeader.getBytes());
			dos.write(serialPort);
			dos.close();
			bos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bos.toByteArray();
	}
}
