/*
 * Parses the device's reply to the challenge request: a RetHeader followed by a four-byte
 * big-endian integer that Test hashes into the Login packet. write reads the integer into nextID
 * only when RetHeader.readBytes returns true. It returns false only if reading throws, so a header
 * that reads false still yields true with nextID unchanged.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.IReadWrite;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetChallengeRet implements IReadWrite {
	/** ONCELL-DS TCP/IP 規範計算出來的長度，取得固定長度用 **/
	public static final int Length = 8;

	private RetHeader header = new RetHeader();
	private int nextID;

	public int getNextID() {
		return nextID;
	}

	public void setNextID(int nextID) {
		this.nextID = nextID;
	}

	public RetHeader getHeader() {
		return header;
	}

	public void setHeader(RetHeader header) {
		this.header = header;
	}

	@Override
	public boolean write(byte[] data) {
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);
			if (header.readBytes(dis)) {
				nextID = dis.readInt();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null; parsing is done by write.
	 */
	@Override
	public byte[] get() {
		return null;
	}

	/**
	 * Serializes the header followed by the bytes PacketUtil.IntToByteArray gives for the constant
	 * 1234, independent of nextID. Length only sets the initial buffer capacity.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Length);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(header.getBytes());

			dos.write(PacketUtil.IntToByteArray(1234));

			dos.close();
			bos.close();
			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
