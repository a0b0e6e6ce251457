/*
 * Builds the firmware-upgrade request: the FunHeader bytes with code 5, version 1 and data length
 * 4, followed by the file length as a four-byte big-endian int. Test sends it and then streams the
 * file itself.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.ByteTransferInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Update firmware
 *
 */
public class UpgradeFirmware extends FunHeader implements ByteTransferInterface {
	
	private  int fileLength;
	
	public UpgradeFirmware(int len) {
		this.code = 5;
		this.version = 1;
		this.dataLength = 4;
		fileLength=len;
		
	}
	public void setFileLength(long fileLength) {
		// The long is narrowed to an int, keeping only its low 32 bits.
		this.fileLength =(int)fileLength;
	}


	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(super.getBytes(), 0, super.getBytes().length);
			dos.writeInt(fileLength);
		

			dos.close();
			bos.close();
			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	
}
