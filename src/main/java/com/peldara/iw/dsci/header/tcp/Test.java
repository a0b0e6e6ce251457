/*
 * A command-line driver that runs the protocol classes over a TCP socket. The host, port and
 * firmware path come from the system properties central.ip, central.port and central.fw. It prints
 * a bit-flag demo, sends GetChallenge, parses the reply with GetChallengeRet and answers with a
 * Login carrying the MD5 of nextID. If the firmware file exists, it sends an UpgradeFirmware
 * header with the file length and then streams the file. Finally it prints byte 1 of a four-byte
 * reply.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.packet.PacketUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;

public class Test {
	
	public static void main(String[] args) throws IOException {
		// Setting 0x80 on 0x16 gives 0x96, and clearing it with & ~0x80 gives 0x16 back; both
		// results are printed in hex.
		int base=0x80;
		int flag=0x16;
		int combined=base|flag;
		System.out.println(Integer.toHexString(combined));
		combined=combined & ~0x80;
		System.out.println(Integer.toHexString(combined));
		GetChallenge header = new GetChallenge();

		Socket socket = new Socket(System.getProperty("central.ip", "192.168.40.134"), Integer.getInteger("central.port", 4900));
		
		DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
		
		dos.write(header.getBytes(), 0, header.getBytes().length);

		DataInputStream dis = new DataInputStream(socket.getInputStream());
		byte[] buf = new byte[1024];
		// GetChallengeRet receives only the bytes this single read returns; dlen is that count.
		int dlen = dis.read(buf);
		byte[] data = new byte[dlen];
		System.arraycopy(buf, 0, data, 0, data.length);

		GetChallengeRet retPacket = new GetChallengeRet();

		if (retPacket.write(data)) {

			System.out.println(retPacket.getHeader().getCode());
			System.out.println(retPacket.getHeader().getDataLength());
			System.out.println(retPacket.getHeader().getStatus());
			System.out.println(retPacket.getNextID());

			
			// nextID is turned into bytes by PacketUtil.IntToByteArray, and the Login hash is
			// computed over those bytes.
			byte[] tran = PacketUtil.IntToByteArray(retPacket.getNextID());
		
			Login login = new Login();
			login.setMd5Hash(PacketUtil.getMD5(tran));
			dos.write(login.getBytes());
			byte[] ret = new byte[4];
			dis.read(ret);

		}
		
		UpgradeFirmware uf=null;

		byte[] fileBuffer = new byte[1000];

		File file = new File(System.getProperty("central.fw", "c:/ocg3100_1.1_Build_08062018.rom"));
		long fileLength = 0;

		if (file.exists()) {
			fileLength = file.length();
			uf=new UpgradeFirmware((int)fileLength);
			uf.setFileLength(fileLength);
			dos.write(uf.getBytes());
			
			// A four-byte reply to the upgrade header is read before any file data is sent.
			byte[] ret = new byte[4];
			dis.read(ret);
			
			
			FileInputStream fis=new FileInputStream(file);
			int len=0;
			
			// Sends 1000-byte chunks while more than 1000 bytes are reported available; the
			// remainder, at most 1000 bytes, goes out in one last write.
			while ((len = fis.available()) > 1000){
				
				fis.read(fileBuffer);

				dos.write(fileBuffer, 0, 1000);
				
			}
			
			System.out.println("last len: " + len);
			byte [] lastBuffer=new byte[len];
			fis.read(lastBuffer, 0, len);
			dos.write(lastBuffer,0,len);
			dos.flush();

		}
		
		byte[] ret = new byte[4];
		dis.read(ret);
		// Only the second byte of the final reply is printed.
		System.out.println("result : " + ret[1]);

		socket.close();
	}

}
