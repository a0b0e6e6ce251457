/*
 * Builds a 29-byte message made of the 28-byte IWUdpHeader layout with extension code 6 and inner
 * length 1, then the upid byte.
 */
package com.peldara.iw.dsci.header;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class EnableServiceLocal extends IWUdpHeader {
	private static final int Length = 29;
	private byte uid=0;
	
	public EnableServiceLocal(byte upid) {
		super(6,Length,1);
		this.uid=upid;
	}
	
	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bos= new ByteArrayOutputStream(Length);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			writeHeader(dos);
			dos.write(iwHeader.getBytes());
			// Writing to bos keeps the order, because the DataOutputStream passes writes straight
			// through.
			bos.write(uid);
			dos.close();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bos.toByteArray();
	}
}
