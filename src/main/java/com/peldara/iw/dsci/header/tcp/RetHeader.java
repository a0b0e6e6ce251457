/*
 * Holds and converts the 4-byte reply header: code, then status, one byte each, then dataLength as
 * an unsigned 16-bit big-endian value. readBytes fills the fields from a reply stream. getBytes
 * writes the same layout, and the setters let a header be built by hand.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.ByteTransferInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * DSCI TCP 回覆 header (ONCELL-DS 回傳)
 * 
 * <pre>
 * code(1 byte) | status(1 byte, 1 = OK) | dataLength(2 bytes, big-endian)
 * </pre>
 */
public class RetHeader implements ByteTransferInterface {
	private int code;
	private int status;
	private int dataLength;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	@Override
	public byte[] getBytes() {
		// Only the low 8 bits of code and status and the low 16 bits of dataLength are written, so
		// a status of 257 would go out as 1.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(code);
			dos.write(status);
			dos.writeChar(dataLength);

			dos.close();
			bos.close();
			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns null only when writing to the in-memory stream throws.
		return null;
	}

	@Override
	public boolean readBytes(DataInputStream dis) {
		// Reads each value as unsigned, so each byte gives 0 to 255 and the length 0 to 65535.
		// Returns false when the stream ends early, with the fields read so far already replaced.
		try {
			code = dis.readUnsignedByte();
			status = dis.readUnsignedByte();
			dataLength = dis.readUnsignedShort();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
