/*
 * Writes and reads the 4-byte header of a command: code and version as one byte each, then
 * dataLength as an unsigned 16-bit big-endian value. set fills all three fields before getBytes,
 * and readBytes fills them from a stream in the same order.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.ByteTransferInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * DSCI TCP 指令 header (送往 ONCELL-DS)
 * 
 * <pre>
 * code(1 byte) | version(1 byte) | dataLength(2 bytes, big-endian)
 * </pre>
 */
public class FunHeader implements ByteTransferInterface {
	protected int code;
	protected int version;
	protected int dataLength;

	public void set(int code, int version, int dataLength) {
		this.code = code;
		this.version = version;
		this.dataLength = dataLength;
	}

	public int getCode() {
		return code;
	}

	public int getDataLength() {
		return dataLength;
	}

	@Override
	public byte[] getBytes() {
		// write(int) keeps only the low 8 bits and writeChar the low 16, so values out of range
		// wrap. For example, a dataLength of 70000 goes out as 4464.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(code);
			dos.write(version);
			dos.writeChar(dataLength);

			dos.close();
			bos.close();
			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when a write fails, in which case the caller gets null instead of bytes.
		return null;
	}

	@Override
	public boolean readBytes(DataInputStream dis) {
		// Returns false when the stream ends or fails before all four bytes are read. Fields read
		// before that keep their new values.
		try {
			code = dis.readUnsignedByte();
			version = dis.readUnsignedByte();
			dataLength = dis.readUnsignedShort();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
