/*
 * Types implementing this serialize themselves to bytes and parse themselves from a
 * DataInputStream.
 */
package com.peldara.iw.dsci.header;

import java.io.DataInputStream;

public interface ByteTransferInterface {
	public byte[] getBytes();//write
	public boolean readBytes(DataInputStream stream);//read
}
