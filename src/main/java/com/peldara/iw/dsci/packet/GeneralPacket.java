/*
 * Builds one datagram body by joining the header bytes and then the data bytes, skipping whichever
 * part is null.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.DSCI_UDP_Header;
import com.peldara.iw.dsci.header.DS_DATA;

public class GeneralPacket {	
	private DSCI_UDP_Header header = null;
	private DS_DATA data = null;

	public DSCI_UDP_Header getHeader() {
		return header;
	}
	public void setHeader(DSCI_UDP_Header h) {
		header = h;
	}

	public DS_DATA getData() {
		return data;
	}
	public void setData(DS_DATA dt) {
		data = dt;
	}
	
	public byte[] getBytes() {
		
		byte[] b1 = new byte[0];
		byte[] b2 = new byte[0];
		if(header != null) {
			b1 = header.getBytes();
		}
		if(data != null) {
			b2 = data.getBytes();
		}
		
		// With a 4-byte header and 3-byte data the result is 7 bytes, with the data starting at
		// offset 4; if both are null the result is an empty array.
		byte[] total = new byte[b1.length + b2.length];
		System.arraycopy(b1, 0, total, 0, b1.length);
		System.arraycopy(b2, 0, total, b1.length, b2.length);
		
		return total;
	}
}
