/*
 * Builds the replies of an emulated device and parses them with Central's packet classes. The test
 * checks the parsed MAC, IP, firmware, serial number, login flag, server name and mode. It also
 * checks that a reply with the wrong opcode or a truncated reply is refused, and that a
 * service-forwarding TLV record parses into its host, port, name and identity.
 */
package com.torrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.dsci.packet.EnumSearchRet;
import com.peldara.iw.dsci.packet.GetKernelInfoRet;
import com.peldara.iw.dsci.packet.GetWanInfoRet;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.parser.ServiceForwardingParser;

import org.junit.Test;

/** The emulated device's DSCI replies, read as Central reads them (ProcessThreadUDP, AcceptWorker). */
public class EmulatorPacketsTest {

	@Test
	public void infoChannelRepliesGiveTheDeviceRow() {
		EmulateDSCIUDP emu = new EmulateDSCIUDP();
		// The WAN and LAN MAC share one array, so both carry the same address.
		emu.mac = emu.lanmac = new int[] { 0, 1, 2, 3, 0, 7 };
		emu.lanip = new int[] { 192, 168, 0, 7 };
		emu.serialNum = 7;
		emu.serverName = "OnCell#7";
		// Called after the fields are set; the replies checked below carry these values.
		emu.initCmd();

		EnumSearchRet search = new EnumSearchRet();
		byte[] searchBytes = emu.enumSearch.get();
		assertEquals(40, searchBytes.length); // ProcessThreadUDP.getSearch takes 40 bytes only
		assertTrue(search.write(searchBytes));
		// Each byte prints as two hex digits, so 7 becomes "07".
		assertEquals("00:01:02:03:00:07", search.getLan1MacAsString());
		assertEquals("192.168.0.7", search.getLan1IPAsString());

		GetKernelInfoRet kernel = new GetKernelInfoRet();
		assertTrue(kernel.write(emu.kernelInfo.get()));
		assertEquals("1.1", kernel.getFirmwareVersionStr());
		assertEquals(7, kernel.getSerialNumber());
		assertEquals(0, kernel.getFlag()); // no login needed
		// A search reply fed to the kernel-info parser is refused because its opcode differs.
		assertFalse("other opcode", new GetKernelInfoRet().write(searchBytes));

		GetWanInfoRet wan = new GetWanInfoRet();
		assertTrue(wan.write(emu.waninfo.get()));
		assertEquals("OnCell#7", wan.getServeNameStr());
		assertEquals(10, wan.getType()); // op mode: TCP server
		assertFalse("truncated", new GetWanInfoRet().write(new byte[] { (byte) 240, 0, 0 }));
	}

	@Test
	public void serviceForwardingRegistrationNamesTheLanHost() {
		// what EchoServerSocket sends on 63204 after the MAC: tag, length, value
		byte[] tlv = { 1, 4, 10, 0, 0, 5, // LAN host IP
				2, 2, 0x50, 0x00, // port, little-endian: 80
				3, 3, 'w', 'e', 'b', // name
				4, 3, 'w', 'e', 'b', // description
				5, 6, 0, 1, 2, 3, 0, 7, // device MAC
				6, 1, 1, // protocol
				7, 1, 1 }; // id
		ServiceForwarding f = new ServiceForwardingParser().parser(tlv);
		assertEquals("10.0.0.5", f.getIp());
		assertEquals(80, f.getSocketPort());
		assertEquals("web", f.getName());
		// The identity joins the device MAC (tag 5), protocol (tag 6), host IP (tag 1) and port
		// (tag 2) with commas.
		assertEquals("00:01:02:03:00:07,1,10.0.0.5,80", f.getPortIdentify());
		// Tag 3 claims 9 bytes, but only 1 follows, so the parser gives null.
		assertNull("length beyond the data", new ServiceForwardingParser().parser(new byte[] { 3, 9, 'w' }));
	}
}
