/*
 * Carries a reply that lists network interfaces: a 16-bit count, a 16-bit reserved value, then one
 * NetInterface record per entry. write parses it only when the header opcode is 0xa6 and appends
 * each parsed record to ifs. get writes the header parts, the two 16-bit values and every record
 * in ifs.
 */
package com.peldara.iw.dsci.packet;

import com.peldara.iw.dsci.header.IReadWrite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GetIfConfigRet extends ReturnHeader implements IReadWrite {
	public static final int Length = 40;
	private int	totalItem = 0;
	private int reserved = 0;
	private List<NetInterface> ifs = new ArrayList<NetInterface>();

	public int getTotalItem() {
		return totalItem;
	}

	public void setTotalItem(int totalItem) {
		this.totalItem = totalItem;
	}

	public int getReserved() {
		return reserved;
	}

	public void setReserved(int reserved) {
		this.reserved = reserved;
	}

	public List<NetInterface> getIfs() {
		return ifs;
	}

	public void setIfs(List<NetInterface> ifs) {
		this.ifs = ifs;
	}
	
	public byte[] get() {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Length);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(header.getBytes());
			dos.write(dsData.getBytes());
			// Both values go out low byte first, so totalItem 2 becomes 02 00. totalItem is
			// written as set, not counted from ifs.
			dos.writeShort(Short.reverseBytes((short)totalItem));
			dos.writeShort(Short.reverseBytes((short)reserved));
	
			bos.toByteArray();
			
			for(NetInterface n : ifs) {
				dos.write(n.getBytes());
			}
			
			dos.flush();

			bos.close();
			dos.close();
			
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			
			return null;
		}
	}
	
	public boolean write(byte[] data) {
		ByteArrayInputStream bai = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bai);
		header.readBytes(dis);
		if( header.opcode == 0xa6 ) {
			dsData.readBytes(dis);
			
			try {
				// readChar reads the high byte first: bytes 02 00 give 512, which is above 10 and
				// is swapped back to 2, while 00 02 gives 2 and is kept.
				totalItem = (short)dis.readChar();
				// values above 10 are taken as the other byte order
				if(totalItem > 10) {
					totalItem = Short.reverseBytes((short)totalItem);
				}
				reserved = Short.reverseBytes((short)dis.readChar());
				
				// The loop stops at the count or when the input runs out, whichever comes first.
				// Records are appended, so earlier entries in ifs remain.
				for(int i = 0; i < totalItem && dis.available() > 0; i++) {
					NetInterface net = new NetInterface();
					net.readBytes(dis);

					ifs.add(net);
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return false;
	}
}
