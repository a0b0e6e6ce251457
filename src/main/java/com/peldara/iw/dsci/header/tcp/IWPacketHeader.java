/*
 * Assembles an outgoing packet by joining the main FunHeader's bytes, the optional IW FunHeader's
 * bytes and a raw payload. Callers replace headers with the setters, drop the second header with
 * disableIwHeader, store the payload with write, then call get for the final bytes.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * 封包資料物件，當要送出指令到ONCELL-DS的時候，這會是要組合封包的物件進入點。
 * 
 * <pre>
 * <li>依照 DSC 規範分為如下結構
 * <li>	<table border=1>
 * <li>		<tr><td>DSC Header</td></tr>
 * <li>		<tr><td>IW Header (可無此 header)</td></tr>
 * <li>		<tr><td>Payload(不同的指令傳送需要用到的資料)</td></tr>
 * <li>	</table>
 * </pre>
 *
 */
public class IWPacketHeader implements IReadWrite {
	
	
	FunHeader header = new FunHeader();
	FunHeader iwHeader = new FunHeader();
	private byte[] data;
	
	public void disableIwHeader() {
		this.iwHeader = null;
	}
	
	public void setHeader(FunHeader header) {
		this.header = header;
	}

	public void setIwHeader(FunHeader iwHeader) {
		this.iwHeader = iwHeader;
	}

	public FunHeader getHeader() {
		return header;
	}

	public FunHeader getIwHeader() {
		return iwHeader;
	}

	@Override
	public byte[] get() {
		try {
			int length = header.getDataLength(); 
			if (iwHeader != null) {
				length += iwHeader.getDataLength();
			}
		
			// length is only the buffer's starting capacity; the stream grows as needed, so the
			// summed header data lengths need not equal the real size.
			ByteArrayOutputStream ba = new ByteArrayOutputStream(length);
			
			DataOutputStream dos = new DataOutputStream(ba);
			dos.write(header.getBytes());
			if (iwHeader != null) {
				dos.write(iwHeader.getBytes());
			}
			if (data != null) {
				dos.write(data);
			}
			dos.close();
			return  ba.toByteArray();
		} catch (Exception e) {
			return null;
		}

	}

	@Override
	public boolean write(byte[] data) {
		
		// An empty array is rejected and leaves any earlier payload in place; a null array throws
		// NullPointerException here.
		if (data.length > 0) {
			this.data = data;
			return true;
		}
		return false;
	}

}
