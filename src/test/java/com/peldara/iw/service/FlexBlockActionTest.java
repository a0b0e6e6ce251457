/*
 * Drives BlockAction through its NONE, BLOCK and ACCEPT modes with one blocked single address and
 * one allowed range, saved through setBlockActionfromWeb and checked as DAO rows and as the
 * in-memory block and white lists. A real loopback connection is registered with addAccessClient,
 * so switching to BLOCK can be seen closing it from both ends. Every mode change is made on the
 * local instance but checked through getInstance. The test ends in NONE mode with an empty list,
 * so later tests start unfiltered.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.TestHome;
import com.peldara.iw.db.dao.BlockListDAO;
import com.peldara.iw.model.BlockClient;

/** The allow/block list and its modes, and a user connection from a blocked address being closed. */
public class FlexBlockActionTest {

	@BeforeClass
	public static void db() throws Exception {
		// Runs once for the class, before any test reads or writes the block list table.
		TestHome.database();
	}

	/**
	 * Builds one list row; equal start and end addresses make a single-address range, and the mode
	 * decides which in-memory list the row lands in (BLOCK goes to the block list, ACCEPT to the
	 * white list).
	 */
	static BlockClient range(String from, String to, int mode) {
		BlockClient b = new BlockClient();
		b.setLan_IP_start(from);
		b.setLan_IP_end(to);
		b.setMode(mode);
		b.setDescription("J20");
		return b;
	}

	@Test
	public void modesAndBlockedUserConnection() throws Exception {
		BlockAction ba = new BlockAction(); // a remoting call's instance: the lists and mode are shared
		assertTrue(ba.setBlockActionfromWeb(new ArrayList<>(Arrays.asList(range("127.0.0.1", "127.0.0.1", BlockAction.BLOCK),
				range("10.1.1.1", "10.1.1.5", BlockAction.ACCEPT)))));
		assertEquals(2, new BlockListDAO().getAllBlockAction().size());
		assertEquals(1, BlockAction.getInstance().getBlockList().size());
		assertEquals(1, BlockAction.getInstance().getWhiteList().size());

		// Port 0 takes any free port, and binding to loopback makes the accepted connection's
		// remote address the blocked address. The resources close in reverse order when the block
		// ends.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
				Socket user = new Socket("127.0.0.1", server.getLocalPort());
				Socket accepted = server.accept()) {
			ba.setFilterMode(BlockAction.NONE);
			// InetAddress.toString on an address with no resolved host name gives a slash and the
			// literal, which is why the later checks pass strings with a leading slash; in NONE
			// mode every address passes.
			assertTrue(BlockAction.getInstance().filterBlockClient(accepted.getInetAddress().toString()));
			// as ClientAcceptWorkThread does with an accepted user connection
			BlockAction.getInstance().addAccessClient(accepted.getInetAddress().toString(), accepted);

			ba.setFilterMode(BlockAction.BLOCK); // closes the open connections of blocked addresses
			// The BLOCK mode is persisted to the settings file as "1".
			assertEquals("1", OcmConfig.getIniData("SERVER", "block_action_mode"));
			assertTrue(accepted.isClosed());
			user.setSoTimeout(2000);
			// A read of -1 means the server side closed the socket; the two-second timeout turns a
			// connection left open into a failure rather than a hang.
			assertEquals(-1, user.getInputStream().read());
			// In BLOCK mode only the block list counts: the blocked address is refused, while an
			// address merely in an allowed range passes.
			assertFalse(BlockAction.getInstance().filterBlockClient("/127.0.0.1"));
			assertTrue(BlockAction.getInstance().filterBlockClient("/10.1.1.3"));
		}

		ba.setFilterMode(BlockAction.ACCEPT); // only the allowed ranges
		// The range end is inclusive, so the last address passes and the next one is refused; the
		// loopback address is refused because it is in no allowed range.
		assertTrue(BlockAction.getInstance().filterBlockClient("/10.1.1.5"));
		assertFalse(BlockAction.getInstance().filterBlockClient("/10.1.1.6"));
		assertFalse(BlockAction.getInstance().filterBlockClient("/127.0.0.1"));

		ba.setFilterMode(BlockAction.NONE);
		// Saving an empty list clears the table, after the mode is returned to NONE.
		assertTrue(ba.setBlockActionfromWeb(new ArrayList<BlockClient>()));
		assertTrue(new BlockListDAO().getAllBlockAction().isEmpty());
	}
}
