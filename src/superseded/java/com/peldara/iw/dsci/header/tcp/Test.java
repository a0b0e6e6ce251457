/*
 * Runs the device TCP exchange by hand. It requests a challenge, answers with an MD5 of the
 * returned next ID, announces a firmware image size, streams the image, and then prints a status
 * byte from the final reply. Each request is written and a 4-byte reply is read before the next
 * step, so the calls must stay in this order.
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

		int i = 128;
		int j = 22;
		int k = i | j;
		System.out.println(Integer.toHexString(k));
		// k is 128 | 22 = 0x96, and clearing bit 0x80 gives 0x16.
		System.out.println(Integer.toHexString(k & ~0x80));

		GetChallenge header = new GetChallenge();
		Socket socket = new Socket("192.168.40.134", 4900);

		// first auth, get next id
		DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
		dos.write(header.getBytes(), 0, header.getBytes().length);
		DataInputStream dis = new DataInputStream(socket.getInputStream());
		int dlen;
		byte[] buffer = new byte[1024];
		byte data[];
		dlen = dis.read(buffer);
		// Only the bytes this single read returned are copied, so the parse does not see the
		// unused end of the 1024-byte buffer.
		data = new byte[dlen];
		System.arraycopy(buffer, 0, data, 0, data.length);
		GetChallengeRet retPacket = new GetChallengeRet();
		if (retPacket.write(data)) {

			System.out.println(retPacket.getHeader().getCode());
			System.out.println(retPacket.getHeader().getDataLength());
			System.out.println(retPacket.getHeader().getStatus());
			System.out.println(retPacket.getNextID());

			// The next ID is turned into bytes and hashed, and the digest goes out as the login
			// credential.
			byte[] tran = PacketUtil.IntToByteArray(retPacket.getNextID());
			Login login = new Login();
			login.setMd5Hash(PacketUtil.getMD5(tran));
			dos.write(login.getBytes());
			byte[] ret = new byte[4];
			dis.read(ret);

		}

		UpgradeFirmware uf = null;

		byte[] fileBuffer = new byte[1000];

		File file = new File("c:/ocg3100_1.1_Build_08062018.rom");
		long fileLength = 0;
		long test1 = 0;
		if (file.exists()) {
			// file exist
			fileLength = file.length();
			// The size is narrowed to int for the constructor, while setFileLength gets the full
			// long.
			uf = new UpgradeFirmware((int) fileLength);

			uf.setFileLength(fileLength);
			dos.write(uf.getBytes());
			byte[] ret = new byte[4];
			dis.read(ret);
			FileInputStream fis = new FileInputStream(file);

			int len = 0;
			// Full 1000-byte chunks go out while available() reports more than 1000 bytes, and the
			// rest goes after the loop. For example, a 2500-byte file sends two chunks and then
			// len is 500.
			while ((len = fis.available()) > 1000) {
				fis.read(fileBuffer);
				test1 = test1 + 1000;
				dos.write(fileBuffer, 0, 1000);

			}

			System.out.println("last len: " + len);

			fileBuffer = new byte[len];
			fis.read(fileBuffer, 0, len);
			dos.write(fileBuffer, 0, len);
			dos.flush();
		}

		byte[] ret = new byte[4];
		dis.read(ret);
		// Byte 1 of the last 4-byte reply is printed as the result.
		System.out.println("result : " + ret[1]);
		socket.close();

	}

}
