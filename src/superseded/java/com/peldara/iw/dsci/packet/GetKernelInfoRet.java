/*
 * Holds a kernel info reply: firmware, BIOS and serial number as 32-bit values, and a flag and
 * DSCI version as 16-bit values, after the inherited header and dsData. write parses only when the
 * header opcode is 0x96 and swaps the byte order of each field it reads. get writes the fields
 * big-endian without swapping. getFirmwareVersionStr turns the firmware int into a dotted version
 * string.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetKernelInfoRet extends ReturnHeader implements IReadWrite {
	/**
	 * This evaluates to 36.
	 */
	public static final int Length = 4 + 4 + 4 + 2 + 2 + 20;

	private int firmwareVersion;
	private int biosVersion;
	private int serialNumber;
	private int flag;
	private int dsciVersion;
	private int[] fwVerArr = new int[] {};

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	private int paserByteDec2IntDec(byte aByte) {

		// The byte's hex digits are read as a decimal number. 0x12 gives hex "12" and then 12. A
		// byte like 0x1A has a letter in it, so -99 is returned.
		int result = -99;
		String temphex = (aByte + "");
		temphex = Integer.toHexString((Integer.parseInt(temphex) & 0xFF));
		if (temphex.matches("[0-9]+")) {
			result = Integer.parseInt(temphex);
		}
		return result;

	}

	public String getFirmwareVersionStr() {

		String ver = "";
		// The int's bytes, in the order IntToByteArray gives them, become dot-separated parts.
		byte bVer[] = PacketUtil.IntToByteArray(firmwareVersion);
		for (int i = 0; i < bVer.length - 1; i++) {
			ver = ver + String.valueOf(paserByteDec2IntDec(bVer[i]));
			ver = ver + ".";
		}
		ver = ver + String.valueOf(paserByteDec2IntDec(bVer[bVer.length - 1]));
		String[] arr = ver.split("\\.");
		if (arr.length == 4 && arr[2].equals("0") && arr[3].equals("0")) {
			ver = arr[0] + "." + arr[1];
		} else {
			if (!arr[2].equals("0")) {
				ver = arr[0] + "." + arr[1] + "." + arr[2];
			}
		}
		return ver;

	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public int getBiosVersion() {
		return biosVersion;
	}

	public void setBiosVersion(int biosVersion) {
		this.biosVersion = biosVersion;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(int serialNumber) {
		this.serialNumber = serialNumber;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getDsciVersion() {
		return dsciVersion;
	}

	public void setDsciVersion(int dsciVersion) {
		this.dsciVersion = dsciVersion;
	}

	@Override
	public byte[] get() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(header.getBytes());
			dos.write(dsData.getBytes());
			dos.writeInt(firmwareVersion);
			dos.writeInt(biosVersion);
			dos.writeInt(serialNumber);
			// writeChar writes the low 16 bits as two big-endian bytes.
			dos.writeChar(flag);
			dos.writeChar(dsciVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	@Override
	public boolean write(byte[] data) {
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
		header.readBytes(dis);
		// Any other opcode is rejected, but the header has already been consumed from the stream.
		if (header.opcode == 0x96) {
			dsData.readBytes(dis);
		} else {
			return false;
		}
		try {
			// DataInputStream reads big-endian, so reversing gives the little-endian value. Bytes
			// 01 00 00 00 read as 0x01000000 and become 1.
			firmwareVersion = Integer.reverseBytes(dis.readInt());
			biosVersion = Integer.reverseBytes(dis.readInt());
			serialNumber = Integer.reverseBytes(dis.readInt());
			// The unsigned char is cast to short and reversed, then widened with its sign. For
			// example, bytes 00 80 become 0x8000 and are stored as -32768.
			flag = Short.reverseBytes((short) dis.readChar());
			dsciVersion = Short.reverseBytes((short) dis.readChar());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
