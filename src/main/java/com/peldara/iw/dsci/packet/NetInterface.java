/*
 * Encodes and decodes one 16-byte interface record. The record holds a 16-bit interface ID and a
 * 16-bit flag, both low byte first, then the IP address, netmask and gateway as 4 bytes each.
 * GetIfConfigRet calls getBytes and readBytes for each record in its list.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.header.ByteTransferInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NetInterface implements ByteTransferInterface {
	private int	interfaceID;
	private int	flag;
	private int[] IPaddress = new int[4];
	private int[] netMask = new int[4];
	private int[] getWay = new int[4];

	public int getInterfaceID() {
		return interfaceID;
	}

	public void setInterfaceID(int interfaceID) {
		this.interfaceID = interfaceID;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int[] getIPaddress() {
		return IPaddress;
	}

	public void setIPaddress(int[] paddress) {
		IPaddress = paddress;
	}

	public int[] getNetMask() {
		return netMask;
	}

	public void setNetMask(int netMask[]) {
		this.netMask = netMask;
	}

	public int[] getGetWay() {
		return getWay;
	}

	public void setGetWay(int getWay[]) {
		this.getWay = getWay;
	}

	@Override
	public byte[] getBytes() {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
		DataOutputStream dos = new DataOutputStream(bos);		
		try {
			// Both values go out low byte first, so interfaceID 1 is written as 01 00. Each
			// address entry keeps only its low 8 bits, and arrays set with another length change
			// the record size.
			dos.writeShort(Short.reverseBytes((short)interfaceID));
			dos.writeShort(Short.reverseBytes((short)flag));
			for(int d:IPaddress)
				dos.writeByte(d);
			for(int d:netMask)
				dos.writeByte(d);
			for(int d:getWay)
				dos.writeByte(d);

			dos.close();
			bos.close();
			
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return null;
	}

	@Override
	public boolean readBytes(DataInputStream dis) {
		try {
			// A failed read is only logged and the field keeps its old value. The method carries
			// on and still returns true.
			short tmp = dis.readShort();
			interfaceID = Short.reverseBytes(tmp);
		} catch (IOException e) {
			LazyLog.info(this, "ifconfig-read interfaceID error");
		}
		
		try {
			short flagTmp = dis.readShort();
			flag = Short.reverseBytes(flagTmp);
		} catch (IOException e) {
			LazyLog.info(this, "ifconfig-read flag error");
		}
		
		// The address arrays are replaced by new ones from PacketUtil.readByte.
		IPaddress = PacketUtil.readByte(4, dis);
		netMask = PacketUtil.readByte(4, dis);
		getWay = PacketUtil.readByte(4, dis);
		
		return true;
	}		
}
