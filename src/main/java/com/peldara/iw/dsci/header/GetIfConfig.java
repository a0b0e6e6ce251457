/*
 * Serializes a 22-byte message made of the 20-byte outer header and DS_DATA, then maxif in two
 * bytes. header and data start null, so getBytes needs them set first; readBytes creates its own.
 */
package com.peldara.iw.dsci.header;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetIfConfig extends Header implements ByteTransferInterface {
	public static final int Length = 22;
	private int maxif=0x0200;

	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bos= new ByteArrayOutputStream(Length);
		DataOutputStream dos=new DataOutputStream(bos);

		try {
			writeHeader(dos);
			// The default 0x0200 is written as 0x02 0x00.
			dos.writeChar(maxif);
			dos.close();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();

	}

	@Override
	public boolean readBytes(DataInputStream dis) {
		try {
			header=new DSCI_UDP_Header();
			data=new DS_DATA();
			header.readBytes(dis);
			data.readBytes(dis);
			// This keeps the high byte: bytes 0x02 0x00 read as 0x0200 and shift down to 2.
			maxif=((char)dis.readChar())>>8;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
