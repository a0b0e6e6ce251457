package com.peldara.iw.dsci.header;

import com.peldara.iw.LazyLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DSCI_UDP_Header implements ByteTransferInterface{
	public int opcode;//unsigned byte
	public int result;//unsigned byte
	public int length;//char
	public int id;//int
	public int original_id;//int before h to n
	public DSCI_UDP_Header(int opcode, int result, int length, int id) {
		super();
		this.opcode = opcode;
		this.result = result;
		this.length = length;
		this.id = id;
	}
	
	public DSCI_UDP_Header() {

	}

	@Override
	public byte[] getBytes() {
		// Encodes 8 bytes in DataOutputStream big-endian order: opcode, result, length (2 bytes),
		// id (4 bytes); values wider than a field keep only their low bytes.
		ByteArrayOutputStream bos= new ByteArrayOutputStream(8);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.writeByte(opcode);
			dos.writeByte(result);
			dos.writeChar(length);
			dos.writeInt(id);
			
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
		//Want to use dis.readUnsignedByte() to detemine the Unsigned value correctly.
		try {
			opcode=dis.readUnsignedByte();
			result=dis.readUnsignedByte();
			// readChar reads big-endian, so reversing takes the wire bytes as little-endian: bytes
			// 0x34 0x12 give 0x1234.
			length=Character.reverseBytes(dis.readChar());//Convert to bigendian number
			// original_id keeps the id as read, before the byte swap.
			original_id=dis.readInt();
			id=Integer.reverseBytes(original_id);//Convert to correct presentation
			return true;
		} catch (IOException e) {
			LazyLog.warning(this,"(Not IW Command)"+"DSCI_UDP readBytes error: "+e.getMessage());
			return false;
		}
		
		
	}
}
