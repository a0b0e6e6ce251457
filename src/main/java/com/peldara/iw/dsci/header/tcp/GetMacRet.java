/*
 * Parses a reply that carries a device MAC address: a RetHeader followed by six unsigned bytes
 * stored as ints 0–255 in mac, which getMacAsString passes to PacketUtil.joinMac.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.IReadWrite;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class GetMacRet implements IReadWrite {
	/** ONCELL-DS TCP/IP 規範計算出來的長度，取得固定長度用 **/
	public static final int Length = 10;

	private RetHeader header = new RetHeader();

	private int[] mac = new int[6];

	@Override
	public byte[] get() {
		return null;
	}
	
	public String getMacAsString() {
		return PacketUtil.joinMac(mac);
	}

	@Override
	public boolean write(byte[] data) {
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);
			// The six bytes are read only if the header parses; otherwise mac keeps its earlier
			// contents, all zeros at first, and write still returns true. Any exception, such as
			// running out of bytes, makes write return false.
			if (header.readBytes(dis)) {
				for (int i = 0; i < mac.length; i++) {
					mac[i] = (int) dis.readUnsignedByte();
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
