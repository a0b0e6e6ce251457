/*
 * Holds one reply that carries two LAN interfaces, each as a 4-entry IPv4 address and a 6-entry
 * MAC address with one entry per byte. get writes the inherited header and dsData and then the 20
 * address bytes. write reads the same layout back in the same order. Equality and hashing look
 * only at the first MAC address.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class EnumSearchRet extends ReturnHeader implements IReadWrite{
	public static final int Length = 40;
	private int lan1IP[] = new int[4];
	private int lan1Mac[] = new int[6];
	private int lan2IP[] = new int[4];
	private int lan2Mac[] = new int[6];

	public int[] getLan1IP() {
		return lan1IP;
	}

	public String getLan1IPAsString()
	{
		return PacketUtil.joinIP(lan1IP);		
	}

	public void setLan1IP(int lan1IP[]) {
		// The parameter shadows the field, so this copies the caller's first 4 entries into the
		// existing array; an array shorter than 4 makes arraycopy throw.
		System.arraycopy(lan1IP, 0, this.lan1IP, 0, 4);
	}

	public int[] getLan1Mac() {
		return lan1Mac;
	}

	public String getLan1MacAsString()
	{
		String mac=null;
		try {
			mac = PacketUtil.joinMac(lan1Mac);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return mac;
	}
	public void setLan1Mac(int lan1Mac[]) {
		System.arraycopy(lan1Mac, 0, this.lan1Mac, 0, 6);
	}

	public int[] getLan2IP() {
		return lan2IP;
	}

	public String getLan2IPAsString()
	{
		return PacketUtil.joinIP(lan2IP);		
	}

	public void setLan2IP(int lan2IP[]) {
		System.arraycopy(lan2IP,0, this.lan2IP, 0, 4);
	}

	public int[] getLan2Mac() {
		return lan2Mac;
	}

	public String getLan2MacAsString()
	{
		return PacketUtil.joinMac(lan2Mac);		
	}

	public void setLan2Mac(int lan2Mac[]) {
		System.arraycopy(lan2Mac,0, this.lan2Mac, 0, 6);
	}
	
	@Override
	public  boolean equals(Object obj) {
		// Two replies are equal whenever their first MAC matches, whatever their IPs, second
		// interface or header hold. hashCode uses the same array, so equal objects hash alike.
		if(!(obj instanceof EnumSearchRet)) {
			return false;
		}
		
		EnumSearchRet ret = (EnumSearchRet) obj;
		if(!Arrays.equals(lan1Mac, ret.lan1Mac)) {
			return false;
		}

		return true;
	}
	
	@Override 
	public int hashCode() {
		return Arrays.hashCode(lan1Mac);
	}

	@Override
	public byte[] get() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
		DataOutputStream dos = new DataOutputStream(bos);	
		try {
			dos.write(header.getBytes());
			dos.write(dsData.getBytes());
			// Each int goes out as one byte with only its low 8 bits kept, so 256 would be written
			// as 0.
			for(int d:lan1IP)
				dos.writeByte(d);
			for(int d:lan1Mac)
				dos.writeByte(d);	
			for(int d:lan2IP)
				dos.writeByte(d);	
			for(int d:lan2Mac)
				dos.writeByte(d);	
			dos.close();
			bos.close();				
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bos.toByteArray();				
	}
	

	@Override
	public boolean write(byte[] data) {
		try {
			ByteArrayInputStream bai = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bai);
			header.readBytes(dis);
			dsData.readBytes(dis);
			// These calls replace the arrays instead of filling them, so arrays handed out earlier
			// by the getters stop tracking the object. Any exception returns false and leaves the
			// fields read before it updated.
			lan1IP =PacketUtil.readByte(4, dis );
			lan1Mac=PacketUtil.readByte(6, dis );
			lan2IP=PacketUtil.readByte(4, dis );
			lan2Mac=PacketUtil.readByte(6, dis );
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}	
	
	
}
