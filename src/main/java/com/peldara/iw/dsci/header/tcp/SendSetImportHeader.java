/*
 * Extends IWPacketHeader so that get appends a four-byte big-endian integer after the headers and
 * payload the parent assembles. The integer is set with setLength and is 0 by default.
 */
package com.peldara.iw.dsci.header.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * 於Header後方再附加一個整數值用.
 *
 */
public class SendSetImportHeader extends IWPacketHeader {
	private int length = 0;

	public void setLength(int length) {
		this.length = length;
	}
	
	@Override
	public byte[] get() {

		try {
			
			byte[] headerData = super.get();
			ByteArrayOutputStream ba = new ByteArrayOutputStream(12);
					
			DataOutputStream dos = new DataOutputStream(ba);
			// If super.get returned null, write throws and this method also returns null.
			dos.write(headerData);
			dos.writeInt(length);
			
			dos.close();
			return  ba.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

}
