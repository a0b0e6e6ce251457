/*
 * Holds a 12-byte block made of a 4-byte apid, a 2-byte hwid and six MAC bytes. getBytes and
 * readBytes both swap the bytes of apid and hwid, so those two travel low byte first, while the
 * MAC bytes keep their order. The Hex getters read a value's hex digits back as a decimal number.
 */
package com.peldara.iw.dsci.header;

import com.peldara.iw.LazyLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DS_DATA implements ByteTransferInterface {
	public static int Length=12;
	public long apid;
	public int hwid; //short
	public int[] mac=new int[6];
	
	public DS_DATA() {
		
	}
	public DS_DATA(long apid, int hwid, int mac[]) {
		super();
		this.apid = apid;
		this.hwid = hwid;
		// mac must hold at least six entries; only the first six are copied.
		System.arraycopy(mac, 0, this.mac, 0, 6);
	}

	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bos= new ByteArrayOutputStream(12);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			
			dos.writeInt(Integer.reverseBytes((int)apid));
			dos.writeChar(Short.reverseBytes((short)hwid));
			for(int i=0;i<mac.length;i++){
				dos.writeByte(mac[i]);
			}
			dos.flush();
			bos.close();
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bos.toByteArray();
	}

	@Override
	public boolean readBytes(DataInputStream dis) {
		try {
			apid=Integer.reverseBytes(dis.readInt());//change to bigendian
			// The swapped short is sign-extended, so hwid ranges from -32768 to 32767; bytes 0x34
			// 0x12 give 0x1234, which is 4660.
			hwid=Short.reverseBytes((short)dis.readChar());//change to bigendian
			for(int i=0;i<mac.length;i++){
				mac[i]=dis.readUnsignedByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public long getApid() {
		return apid;
	}
	public long getApidHex(){
		return psaerReverIntToHexInt((int)apid);
	}
	public int getHwidHex(){
		return psaerReverIntToHexInt(hwid);
	}
	/**
	 * Writes tmp in hex and parses those digits as decimal, so 0x1234 gives 1234. If that fails,
	 * the letters a-f become 01-06 first: 0x1A gives "1a", then "101", then 101. If parsing still
	 * fails, for example because a negative value's eight hex digits overflow int, the warning is
	 * logged and tmp is returned unchanged.
	 */
	public int psaerReverIntToHexInt(int tmp){
		String hexVal =Integer.toHexString(tmp);
		int length = hexVal.length();
		if(length>0){
			try{
				tmp = Integer.parseInt(hexVal);
			}catch(Exception e){
				hexVal=hexVal.toLowerCase().replace("a", "01");
				hexVal=hexVal.toLowerCase().replace("b", "02");
				hexVal=hexVal.toLowerCase().replace("c", "03");
				hexVal=hexVal.toLowerCase().replace("d", "04");
				hexVal=hexVal.toLowerCase().replace("e", "05");
				hexVal=hexVal.toLowerCase().replace("f", "06");
				try{
				tmp = Integer.parseInt(hexVal);
				}catch(Exception ee){
					LazyLog.warning(this,"psaerReverIntToHexInt error, e="+ee.toString());
				}
			}
		}else{
			tmp=0;
		}
		
		return tmp;
	}
	
	
	public void setApid(long apid) {
		this.apid = apid;
	}

	public int getHwid() {
		return hwid;
	}

	public void setHwid(int hwid) {
		this.hwid = hwid;
	}

	public int[] getMac() {
		return mac;
	}

	public void setMac(int[] mac) {
		this.mac = mac;
	}
	
	
}
