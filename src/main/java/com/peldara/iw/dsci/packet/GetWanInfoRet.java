/*
 * Holds a WAN status reply: signal level, RSSI and operation mode as single bytes, then a
 * zero-terminated server name of up to 40 bytes. get writes the UDP header, the data block and the
 * iwHeader before these fields. write reads them back in the same order and decodes the name into
 * serveNameStr.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.DSCI_UDP_Header;
import com.peldara.iw.dsci.header.DS_DATA;
import com.peldara.iw.dsci.header.IReadWrite;
import com.peldara.iw.dsci.header.IWUdpHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GetWanInfoRet extends IWUdpHeader implements IReadWrite{
	private int signalLevel;
	private int rssi;
	private int operationMode;
	private byte [] serverName = new byte[40];
	private String serveNameStr;
	
	public  GetWanInfoRet() {
		header = new DSCI_UDP_Header();
		data = new DS_DATA();
	}
		
	public void setSignalLevel(int signalLevel) {
		this.signalLevel = signalLevel;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setType(int type) {
		this.operationMode = type;
	}
	
	@Override
	public byte[] get() {
			
		ByteArrayOutputStream bos = new ByteArrayOutputStream(28);
		DataOutputStream dos = new DataOutputStream(bos);
		
		try {
			dos.write(header.getBytes());
			dos.write(data.getBytes());
			dos.write(iwHeader.getBytes());
			dos.writeByte(signalLevel);
			dos.writeByte(rssi);
			dos.writeByte(operationMode);
			
			// The name is copied into a zeroed 40-byte block. A shorter array is padded with
			// zeros, while a longer one makes arraycopy throw and get return null.
			byte[] buffer = new byte[40];
			buffer[39] = 0;
			System.arraycopy(serverName, 0, buffer, 0, serverName.length);
			dos.write(buffer);
			
			dos.close();
			bos.close();
			
			return bos.toByteArray();
		} catch(Exception ex) {
			return null;
		}
	}

	@Override
	public boolean write(byte[] data) {
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
	
		try {
			header.readBytes(dis);
			this.data.readBytes(dis);
		    iwHeader.readBytes(dis);
		    
		    signalLevel = dis.readUnsignedByte();
		    rssi = dis.readUnsignedByte();
		    operationMode = dis.readUnsignedByte();	

			int i;
			// Reading stops at the first zero byte; a 40-byte name with no zero uses all 40 bytes.
			for(i = 0; i < serverName.length; i++)
			{
				serverName[i] = dis.readByte();
				if(serverName[i] == 0) {
					break;
				}
			}
			serveNameStr = new String(serverName, 0, i);
			return true;
		} catch(Exception e) {
			return false;
		}

	}
	
	public int getSignalLevel() {
		return signalLevel;
	}

	public int getRssi() {
		return rssi;
	}

	public int getType() {
		return operationMode;
	}
	
	public byte[] getServerName() {
		return serverName;
	}
	
	public String getServeNameStr() {
		return serveNameStr;
	}
	
	/**
	 * Stores the caller's array as it is and leaves serveNameStr unchanged until the next write.
	 */
	public void setServerName(byte[] serverName){
		this.serverName=serverName;
	}
}
