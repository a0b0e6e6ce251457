/*
 * A ByteTransferInterface implementation whose two methods do no work: getBytes returns null and
 * readBytes returns false.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.dsci.header.ByteTransferInterface;

import java.io.DataInputStream;

public class GetCability implements ByteTransferInterface {

	@Override
	public byte[] getBytes() {
		return null;
	}

	@Override
	public boolean readBytes(DataInputStream dis) {
		return false;
	}

}
