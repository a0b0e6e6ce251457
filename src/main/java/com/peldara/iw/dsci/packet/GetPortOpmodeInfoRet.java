/*
 * Parses a reply that lists one operating-mode byte per serial port. The data follows the UDP
 * header, the data block and the iwHeader, which the constructor creates. write stores the count
 * and the values in public fields.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.DSCI_UDP_Header;
import com.peldara.iw.dsci.header.DS_DATA;
import com.peldara.iw.dsci.header.IReadWrite;
import com.peldara.iw.dsci.header.IWUdpHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class GetPortOpmodeInfoRet extends IWUdpHeader implements IReadWrite {	
	public int serialCount = 0;
	public int[] opmodeArr = null; 
	
	public  GetPortOpmodeInfoRet() {
		header = new DSCI_UDP_Header();
		data = new DS_DATA();
	}

	@Override
	public byte[] get() {
		return null;
	}

	@Override
	public boolean write(byte[] data) {
        // Input of 28 bytes or fewer is rejected before any field is read.
        if( data.length <= 28 )
         return false;

		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
		

		header.readBytes(dis);
		this.data.readBytes(dis);
	    iwHeader.readBytes(dis);	    
		
		// ORing with 0x70 ignores bits 4 to 6, so opcodes 0x0b, 0x3b and 0x7b all match. 0x8b
		// gives 0xfb and is rejected.
		if( (iwHeader.opcode|0x70) == 0x7b ) {
			try {
				serialCount=dis.readUnsignedByte();
				opmodeArr = new int[serialCount];
				
				for (int i =0; i<serialCount; i++)
				{
					opmodeArr[i] = dis.readUnsignedByte();
				}				
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		
		return false;
	}

	public int getSerialCount() {
		return serialCount;
	}

	public void setSerialCount(int serialCount) {
		this.serialCount = serialCount;
	}

	public int[] getOpmodeArr() {
		return opmodeArr;
	}

	public void setOpmodeArr(int[] opmodeArr) {
		this.opmodeArr = opmodeArr;
	}	
}
