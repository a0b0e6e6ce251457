/*
 * Checks the byte layout of control-channel packets: the requests the server builds, the replies
 * it parses, and the header the device emulator reads and answers with. Each header is four bytes:
 * a code byte, a second byte, then a two-byte big-endian data length. Self-defined commands carry
 * a second such header before their data.
 */
package com.peldara.iw.dsci.header.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class TcpHeaderTest {

	@Test
	public void requestsAsProcessThreadTCPSendsThem() {
		// GetChallenge with user name: code 0, version 1, length of the name (2 bytes, big-endian)
		assertArrayEquals(new byte[] { 0, 1, 0, 5, 'a', 'd', 'm', 'i', 'n' }, new GetChallenge("admin").getBytes());

		// The 16-byte hash follows header 1,1,0,16, so 4 + 16 = 20 bytes in all, with the hash's
		// first byte 7 at index 4.
		Login login = new Login();
		byte[] md5 = new byte[16];
		md5[0] = 7;
		login.setMd5Hash(md5);
		byte[] out = login.getBytes();
		assertEquals(20, out.length);
		assertArrayEquals(new byte[] { 1, 1, 0, 16, 7 }, java.util.Arrays.copyOf(out, 5));

		// self-defined command (get MAC): DSC header 112 + IW header
		IWPacketHeader header = new IWPacketHeader();
		// set(112, 1, 4) gives 112,1,0,4; the IW header set(0, 1, 0) adds 0,1,0,0.
		header.getHeader().set(112, 1, 4);
		header.getIwHeader().set(0, 1, 0);
		assertArrayEquals(new byte[] { 112, 1, 0, 4, 0, 1, 0, 0 }, header.get());

		// 300 is 0x012C, so the four-byte big-endian data after length 4 is 0,0,1,44.
		assertArrayEquals(new byte[] { 5, 1, 0, 4, 0, 0, 1, 44 }, new UpgradeFirmware(300).getBytes());
	}

	@Test
	public void repliesParsed() {
		GetChallengeRet ret = new GetChallengeRet();
		// The data 0,0,0x04,0xD2 is read as a big-endian int: 0x04D2 = 1234.
		assertTrue(ret.write(new byte[] { 0, 1, 0, 4, 0, 0, 0x04, (byte) 0xD2 }));
		assertEquals(0, ret.getHeader().getCode());
		assertEquals(1, ret.getHeader().getStatus());
		assertEquals(4, ret.getHeader().getDataLength());
		assertEquals(1234, ret.getNextID());

		// device reply to a self-defined command: header + IW header, then the data
		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(new byte[] { 112, 1, 0, 6, (byte) 0x93, 1, 1, 2, 55, 3 }));
		// Two headers are read one after the other from the same stream. The second one's bytes
		// 1,2 give length 0x0102 = 258, and code 0x93 is compared as 147, so the code is read
		// unsigned.
		RetHeader rh = new RetHeader();
		RetHeader iwRh = new RetHeader();
		assertTrue(rh.readBytes(dis));
		assertTrue(iwRh.readBytes(dis));
		assertEquals(112, rh.getCode());
		assertEquals(6, rh.getDataLength());
		assertEquals(0x93, iwRh.getCode());
		assertEquals(258, iwRh.getDataLength());
		// Reads the bytes left after both headers; the first, 55, is the RSSI.
		ReceiveKeepAlive keepAlive = new ReceiveKeepAlive();
		keepAlive.readBytes(dis);
		assertEquals(55, keepAlive.getRssi());
	}

	@Test
	public void emulatorRoundTrip() throws Exception {
		// the emulator (device side) reads Central's request and answers with a RetHeader
		FunHeader fun = new FunHeader();
		// GetChallenge built without a name carries data length 0.
		assertTrue(fun.readBytes(new DataInputStream(new ByteArrayInputStream(new GetChallenge().getBytes()))));
		assertEquals(0, fun.getCode());
		assertEquals(0, fun.getDataLength());

		RetHeader retH = new RetHeader();
		retH.setCode(fun.getCode());
		retH.setStatus(1);
		retH.setDataLength(300);
		// Length 300 is written as 1,44, the same big-endian form as the requests.
		assertArrayEquals(new byte[] { 0, 1, 1, 44 }, retH.getBytes());

		// too short: no header
		assertEquals(false, new FunHeader().readBytes(new DataInputStream(new ByteArrayInputStream(new byte[] { 112, 1 }))));
	}
}
