/*
 * Holds a kernel-information reply with firmware, BIOS and serial numbers plus two 16-bit fields.
 * write parses it low byte first once the header opcode is 0x96. getFirmwareVersionStr turns the
 * firmware number into a dotted string by reading each byte's hex digits as a decimal number.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetKernelInfoRet extends ReturnHeader implements IReadWrite {
	public static final int Length = 36;
	private int firmwareVersion;
	private int biosVersion;
	private int serialNumber;
	private int flag;
	private int dsciVersion;  
	
	public int getFirmwareVersion() {
		return firmwareVersion;
	}
	
	// reads the byte's hex digits as a decimal number, -99 if they contain a-f
	private int paserByteDec2IntDec(byte bytes)
	{
		int intdecValue=-99;
		String strDec = bytes+"";
		// Byte 0x12 is 18; its hex string "12" gives 12. Byte -1 masks to 0xff, and "ff" gives
		// -99. Byte 0x05 gives "5", so 5.
		String strHex = java.lang.Integer.toHexString(java.lang.Integer.parseInt(strDec)&0xFF);
		if (strHex.matches("[0-9]+"))
		intdecValue=java.lang.Integer.parseInt(strHex);
		else
		intdecValue=-99;
		return intdecValue;
	}

	
	public String getFirmwareVersionStr() {
		
		String ver="";
		// There is one dotted part per byte, in the order IntToByteArray returns them.
		byte[] b=PacketUtil.IntToByteArray(firmwareVersion);
		for (int i = 0; i < b.length-1; i++) {
			ver=ver+String.valueOf(paserByteDec2IntDec (b[i]));
			ver=ver+".";
		}
		ver=ver+String.valueOf(paserByteDec2IntDec (b[b.length-1]));
		
		String arr[]=ver.split("\\.");
		if(arr.length==4 && arr[2].equals("0") && arr[3].equals("0"))
		{
			ver=arr[0]+"."+arr[1];			
		}
		else
		{
			if(!arr[2].equals("0"))
			ver=arr[0]+"."+arr[1]+"."+arr[2];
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
	
	public GetKernelInfoRet() {
		
	}
	
	public byte[] get() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(header.getBytes());
			dos.write(dsData.getBytes());
			// After the header parts come three 4-byte ints and two 2-byte values. If an exception
			// occurs, the bytes written so far are still returned.
			dos.writeInt(firmwareVersion);
			dos.writeInt(biosVersion);
			dos.writeInt(serialNumber);
			dos.writeChar(flag);
			dos.writeChar(dsciVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}
	
	public boolean write(byte[] data) {
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
		header.readBytes(dis);
		
		if( header.opcode == 0x96 ) {
			dsData.readBytes(dis);
			try {
				// Each value is read high byte first and then reversed, so bytes 01 00 00 00 give
				// 1. For the two short fields, bytes FF FF give -1 through sign extension.
				firmwareVersion = Integer.reverseBytes(dis.readInt());
				biosVersion = Integer.reverseBytes(dis.readInt());
				serialNumber = Integer.reverseBytes(dis.readInt());
				flag = Short.reverseBytes((short)dis.readChar());
				dsciVersion = Short.reverseBytes((short) dis.readChar());
				
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
}
