/*
 * Builds the challenge request that Test sends before Login: a FunHeader with code 0 and version
 * 1, optionally followed by the login name's bytes. getBytes writes code and version as one byte
 * each, the data length as two big-endian bytes, then the name.
 */
package com.peldara.iw.dsci.header.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetChallenge extends FunHeader {
	private String loginName = "";

	
	public GetChallenge() {
		super();
		code = 0;
		version = 1;
		dataLength = 0;
	}
	
	public GetChallenge(String username) {	
		this();
		loginName = username;
	}

	@Override
	public byte[] getBytes() {
		if (loginName != null && loginName.length() > 0) {
			// Adds the name's character count to the dataLength the constructor set to 0; for
			// example, the name "admin" makes the header announce 5 payload bytes.
			dataLength += loginName.length();
		}
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(dataLength);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			dos.write(code);
			dos.write(version);
			// writeChar keeps the low 16 bits of dataLength.
			dos.writeChar(dataLength);
			if (loginName != null && loginName.length() > 0) {
				dos.write(loginName.getBytes());
			}

			dos.close();
			bos.close();
			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
