/*
 * Lays out a two-level message in three parts: an outer header plus DS_DATA, followed by an inner
 * header whose opcode is an extension code. Both serialization and parsing follow that order, 8 +
 * 12 + 8 = 28 bytes. Subclasses pass the two lengths and may append a payload. The no-argument
 * constructor creates empty parts for readBytes to fill.
 */
package com.peldara.iw.dsci.header;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class IWUdpHeader extends Header implements ByteTransferInterface {
	protected DSCI_UDP_Header iwHeader;
	private static final int Length = 28;
	
	public IWUdpHeader() {
		header=new DSCI_UDP_Header();
		data=new DS_DATA();
		this.iwHeader=new DSCI_UDP_Header();
	}
	
	/**
	 * len1 becomes the outer header's length and len2 the inner one's; payload subclasses pass 29
	 * and 1.
	 */
	public IWUdpHeader(int extCode, int len1,int len2) {
		// data is expected to be supplied through setData before getBytes
		header=new DSCI_UDP_Header(112,0,len1,0);//opcode=0x70,result=0,id=0
		iwHeader=new DSCI_UDP_Header(extCode,0,len2,0);//opcode=extCode,result=0,id=0
	}
	
	public DSCI_UDP_Header getIwHeader() {
		return iwHeader;
	}
	public void setIwHeader(DSCI_UDP_Header iwHeader) {
		this.iwHeader = iwHeader;
	}
	
	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bos= new ByteArrayOutputStream(Length);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			writeHeader(dos);
			dos.write(iwHeader.getBytes());
			dos.close();
			bos.close();
		} catch (Exception e) {
			
		}

		return bos.toByteArray();
	}
	
	@Override
	public boolean readBytes(DataInputStream dis) {
		// All three reads run even after one fails, and any single failure makes the result false.
		boolean rtnValue=true;
		try {
			if(!header.readBytes(dis)){
				rtnValue=false;
			}
			if(!data.readBytes(dis)){
				rtnValue=false;
			}
			if(!iwHeader.readBytes(dis)){
				rtnValue=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return rtnValue;
		
		
	}

}
