/*
 * write accepts a byte array and reports success; get returns bytes.
 */
package com.peldara.iw.dsci.header;

public interface IReadWrite {
	public boolean write(byte[] data);
	public byte[] get();
}
