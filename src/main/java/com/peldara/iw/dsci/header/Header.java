/*
 * Holds the outer UDP header and the DS_DATA block for message classes. writeHeader emits the
 * header's 8 bytes and then the data's 12, so both must be set before a subclass serializes.
 */
package com.peldara.iw.dsci.header;

import java.io.DataOutputStream;
import java.io.IOException;

public class  Header  {
	protected DSCI_UDP_Header header=null;
	protected DS_DATA data=null;
	public DSCI_UDP_Header getHeader() {
		return header;
	}
	public void setHeader(DSCI_UDP_Header header) {
		this.header = header;
	}
	public DS_DATA getData() {
		return data;
	}
	public void setData(DS_DATA data) {
		this.data = data;
	}
	protected void writeHeader(DataOutputStream dos) throws IOException{
		byte b1[]=header.getBytes();
		byte b2[]=data.getBytes();
		dos.write(b1,0,b1.length); //In, off, len
		dos.write(b2,0,b2.length);
		
	}
	
}
