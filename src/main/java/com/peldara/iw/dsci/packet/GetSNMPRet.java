/*
 * Holds an SNMP settings reply: an enable byte, three reserved bytes and four 40-byte
 * zero-terminated text fields for community, location, contact and trap. When the header opcode is
 * 0xa8, write fills both the raw byte arrays and the decoded strings. get writes the raw byte
 * arrays, which only write fills, so the string setters do not change what get sends.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetSNMPRet extends ReturnHeader implements IReadWrite{
	public static final int Length = 184;
	private int isEnable=0;	
	private int reserved[] = new int[3]; 
	private byte[] communityByetArr = new byte[40];
	private String communityStr = "";
	private byte[] locationByteArr = new byte[40];
	private String locationStr = "";
	private byte[] contactByteArr = new byte[40];
	private String contactStr = "";
	private byte[] trapByteArr = new byte[40];
	private String trapStr = "";

	public void setEnable(int isEnable) {
		this.isEnable = isEnable;
	}
	
	public int isEnable(){
		return isEnable;
	}


	public void setCommunityStr(String communityStr) {
		this.communityStr = communityStr;
	}

	public String getCommunityStr() {
		return communityStr;
	}


	public void setLocationStr(String locationStr) {
		this.locationStr = locationStr;		
	}

	public String getLocationStr() {
		return locationStr;
	}

	public void setContactStr(String contactStr) {
		this.contactStr = contactStr;		
	}

	public String getContactStr() {
		return contactStr;
	}


	public void setTrapStr(String trapStr) {
		this.trapStr = trapStr;
	}

	public String getTrapStr() {
		return trapStr;
	}


	@Override
	public byte[] get() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(header.getBytes());
			dos.write(dsData.getBytes());
			dos.writeByte(isEnable);
			byte[] bufferReserved = new byte[3];
			// Each reserved entry keeps its low 8 bits, and exactly 3 bytes are written.
			for(int j = 0; j < reserved.length && j < bufferReserved.length; j++) {
				bufferReserved[j] = (byte) reserved[j];
			}
			dos.write(bufferReserved);
			
			// Each of the four text blocks is a full 40 bytes, so the body after the header parts
			// is 1 + 3 + 160 = 164 bytes. A new instance sends zero-filled blocks.
			byte[] buffer = new byte[40];
			buffer[39] = 0;
			System.arraycopy(communityByetArr, 0, buffer, 0, communityByetArr.length);
			dos.write(buffer);
			
			buffer = new byte[40];
			buffer[39] = 0;
			System.arraycopy(locationByteArr, 0, buffer, 0, locationByteArr.length);
			dos.write(buffer);
			
			buffer = new byte[40];
			buffer[39] = 0;
			System.arraycopy(contactByteArr, 0, buffer, 0, contactByteArr.length);
			dos.write(buffer);
			
			buffer = new byte[40];
			buffer[39] = 0;
			System.arraycopy(trapByteArr, 0, buffer, 0, trapByteArr.length);
			dos.write(buffer);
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
		
		int i = 0;
		if( header.opcode == 0xa8 ) {
			dsData.readBytes(dis);
			try {
				isEnable=dis.readUnsignedByte();
				reserved = PacketUtil.readByte(reserved.length, dis);
				
				// All 40 bytes are read even when the text ends earlier, which keeps the next
				// field aligned.
				for(i = 0; i < communityByetArr.length; i++)
				{
					communityByetArr[i] = dis.readByte();
				}
				
				// The string stops at the first zero byte; for example, "public" followed by zeros
				// gives i = 6. If the 40 bytes hold no zero, the string keeps its previous value.
				// Decoding uses the platform default charset.
				for(i = 0; i < communityByetArr.length; i++)
				{
					if(communityByetArr[i] == 0) {
						communityStr = new String(communityByetArr, 0, i);
						break;
					}
				}
				
				for(i = 0; i < locationByteArr.length; i++)
				{
					locationByteArr[i] = dis.readByte();
				}
				
				for(i = 0; i < locationByteArr.length; i++)
				{
					if(locationByteArr[i] == 0) {
						locationStr = new String(locationByteArr, 0, i);
						break;
					}
				}
				
				for(i = 0; i < contactByteArr.length; i++)
				{
					contactByteArr[i] = dis.readByte();
				}
				
				for(i = 0; i < contactByteArr.length; i++)
				{
					if(contactByteArr[i] == 0) {
						contactStr = new String(contactByteArr, 0, i);
						break;
					}
				}
				
				// The trap field is read only up to its first zero byte, and the rest of its block
				// is left unread. With no zero, i ends at 40 and all 40 bytes form the string.
				for(i = 0; i < trapByteArr.length; i++)
				{
					trapByteArr[i] = dis.readByte();
					if(trapByteArr[i] == 0) {
						break;
					}
				}
				trapStr = new String(trapByteArr, 0, i);
				
				return true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
	
		}
		return false;
	}	
}
