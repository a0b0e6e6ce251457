/*
 * Holds a device search reply with two LAN interfaces, each a 4-byte IPv4 address and a 6-byte
 * MAC, placed after the header and dsData from ReturnHeader. write parses a received array in that
 * order, and get serializes it back the same way. Equality and hashing use only the first LAN's
 * MAC, so replies with the same lan1 MAC count as one entry in hash-based sets.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class EnumSearchRet extends ReturnHeader implements IReadWrite {
	public static int Length = 40;
	private int[] lan1IP = new int[4];
	private int[] lan1Mac = new int[6];
	private int[] lan2IP = new int[4];
	private int[] lan2Mac = new int[6];

	public int[] getLan1IP() {
		return lan1IP;
	}

	public String getLan1IPAsString() {
		return PacketUtil.joinIP(lan1IP);
	}

	public void setLan1IP(int[] lan1ip) {
		// Exactly 4 entries are copied into the existing array, so the argument needs at least 4
		// or arraycopy throws. Later changes to the argument are not seen.
		System.arraycopy(lan1ip, 0, lan1IP, 0, 4);
	}

	public int[] getLan1Mac() {
		return lan1Mac;
	}

	public String getLan1MacAsString() {
		return PacketUtil.joinMac(lan1Mac);
	}

	public void setLan1Mac(int[] lan1mac) {
		System.arraycopy(lan1mac, 0, lan1Mac, 0, 6);
	}

	public int[] getLan2IP() {
		return lan2IP;
	}

	public String getLan2IPAsString() {
		return PacketUtil.joinIP(lan2IP);
	}

	public void setLan2IP(int[] lan2ip) {
		System.arraycopy(lan2ip, 0, lan2IP, 0, 4);
	}

	public int[] getLan2Mac() {
		return lan2Mac;
	}

	public String getLan2MacAsString() {
		return PacketUtil.joinMac(lan2Mac);
	}

	public void setLan2Mac(int[] lan2mac) {
		System.arraycopy(lan2mac, 0, lan2Mac, 0, 6);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EnumSearchRet)) {
			return false;
		}
		EnumSearchRet other = (EnumSearchRet) obj;
		// Only lan1Mac is compared, and the IPs and second interface are ignored, matching
		// hashCode.
		if (!Arrays.equals(this.lan1Mac, other.lan1Mac)) {
			return false;
		}
		return true;

	}

	@Override
	public int hashCode() {
		int hash = Arrays.hashCode(this.lan1Mac);
		return hash;
	}

	@Override
	public byte[] get() {
		// 4 is only an initial capacity, and the stream grows as bytes are written.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(header.getBytes());
			dos.write(dsData.getBytes());
			for (int b : lan1IP) {
				// writeByte keeps the low 8 bits of each int, so each entry becomes one byte.
				dos.writeByte(b);
			}
			for (int b : lan1Mac) {
				dos.writeByte(b);
			}
			for (int b : lan2IP) {
				dos.writeByte(b);
			}
			for (int b : lan2Mac) {
				dos.writeByte(b);
			}
			dos.close();
			bos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean write(byte[] data) {
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);
			header.readBytes(dis);
			dsData.readBytes(dis);
			// The arrays are replaced with the ones PacketUtil.readByte returns instead of being
			// filled in place.
			lan1IP = PacketUtil.readByte(4, dis);
			lan1Mac = PacketUtil.readByte(6, dis);
			lan2IP = PacketUtil.readByte(4, dis);
			lan2Mac = PacketUtil.readByte(6, dis);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
