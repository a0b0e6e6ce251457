/*
 * Builds the login request: a FunHeader with code 1, version 1 and data length 16, followed by the
 * hash given to setMd5Hash. Test fills it with PacketUtil.getMD5 of the nextID bytes from
 * GetChallengeRet. readBytes parses nothing and returns false.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.ByteTransferInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 登入封包，內含以 get challenge 取得的 id 計算出的 md5 hash
 *
 */
public class Login implements ByteTransferInterface {
	private FunHeader header = new FunHeader();

	private byte[] md5Hash = new byte[16];

	public Login() {
		header.code = 1;
		header.version = 1;
		header.dataLength = 16;
	}

	@Override
	public byte[] getBytes() {
		// The capacity 4 is only a starting size; the stream grows to hold the header and the
		// hash.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(header.getBytes(), 0, header.getBytes().length);
			// Writes md5Hash byte by byte at whatever length it has, while the header announces
			// 16. setMd5Hash stores the caller's array reference.
			for (int i = 0; i < md5Hash.length; i++) {
				dos.writeByte(md5Hash[i]);
			}

			dos.close();
			bos.close();
			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public byte[] getMd5Hash() {
		return md5Hash;
	}

	public void setMd5Hash(byte[] md5Hash) {
		this.md5Hash = md5Hash;
	}

	@Override
	public boolean readBytes(DataInputStream dis) {
		return false;
	}
}
