/*
 * Serializes a 22-byte message made of the outer header plus DS_DATA, then a two-byte settings
 * field. readBytes reads DS_DATA and settings only after a header whose opcode is 0x02.
 */
package com.peldara.iw.dsci.header;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Locate extends Header implements ByteTransferInterface {
	public static final int Length = 22;
	private int settings;//char*2

	public int getSettings() {
		return settings;
	}
	public void setSettings(int settings) {
		// Multiplying by 0x100 makes writeChar emit the value low byte first, so 1 becomes 0x0100
		// and is written as 0x01 0x00.
		this.settings = settings*0x0100;//reverse bytes
	}

	public void setOn(boolean on){
		if(on)
			setSettings(1);
		else
			setSettings(0);
	}
	
	@Override
	public byte[] getBytes() {
		
		try {
			ByteArrayOutputStream bos= new ByteArrayOutputStream(Length);
			DataOutputStream dos=new DataOutputStream(bos);
			
			writeHeader(dos);
			dos.writeChar(settings);
			dos.close();
			bos.close();
			
			byte ret[]=bos.toByteArray();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	@Override
	public boolean readBytes(DataInputStream dis) {
		try {
			header=new DSCI_UDP_Header();
			data=new DS_DATA();
			
			if(header.readBytes(dis)) {
				if(header.opcode==0x02) {
					data.readBytes(dis);
					// Parsed settings are not scaled, so bytes 0x01 0x00 give 1 here, while
					// setOn(true) stores 0x0100.
					settings= Short.reverseBytes((short)dis.readShort());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
