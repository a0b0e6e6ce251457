/*
 * Holds a keep-alive report of signal strength, cellular mode and transmit and receive counters,
 * read from a stream and writable back to bytes. readBytes(dis) reads one signed byte each for
 * rssi and mode and zeroes tx and rx. The two-argument overload also reads two four-byte
 * big-endian counters when enableTxRx is true. Both overloads map the mode byte through
 * CELLUAR_MODE.getCellularMode, return false, and print rather than rethrow an IOException.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.def.ValueDefinition.CELLUAR_MODE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ReceiveKeepAlive extends IWSelfCmdRet {

	private int rssi = 0;
	private int tx = 0;
	private int rx = 0;

	private CELLUAR_MODE mode = CELLUAR_MODE.UNKNOWN;

	@Override
	public byte[] getBytes() {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// Only the low 8 bits of each value are kept; for example, tx = 300 (0x12C) becomes 0x2C.
		byte rssiByte = (byte) (rssi & 0xFF);
		byte modeByte = (byte) (mode.getValue() & 0xFF);
		byte txByte = (byte) (tx & 0xFF);
		byte rxByte = (byte) (rx & 0xFF);

		try {
			dos.write(rssiByte);
			dos.writeByte(modeByte);
			// writeLong sign-extends each byte into eight big-endian bytes, so the output is 1 + 1
			// + 8 + 8 = 18 bytes; a byte of 0x90 is written as -112.
			dos.writeLong(txByte);
			dos.writeLong(rxByte);

			dos.close();
			bos.close();
			return bos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean readBytes(DataInputStream dis) {

		// If a read throws, setMode is skipped and mode keeps its earlier value.
		int fMode = CELLUAR_MODE.UNKNOWN.getValue();
		try {
			// readByte is signed, so an rssi byte of 0xC8 is stored as -56; the mode byte is read
			// the same way.
			rssi = dis.readByte();
			fMode = dis.readByte();
			tx = 0;
			rx = 0;
			setMode(fMode);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean readBytes(DataInputStream dis, boolean enableTxRx) {

		int fMode = CELLUAR_MODE.UNKNOWN.getValue();
		try {
			rssi = dis.readByte();
			fMode = dis.readByte();
			if (enableTxRx) {
				byte[] txByte = new byte[4];
				byte[] rxByte = new byte[4];
				dis.read(txByte);
				dis.read(rxByte);
				tx = bytesToInt(txByte);
				rx = bytesToInt(rxByte);


			} else {
				tx = 0;
				rx = 0;
			}
			setMode(fMode);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Decodes four bytes big-endian, so {0,0,1,0} gives 256. flip moves the position back to 0 so
	 * that getInt reads what put wrote. An array longer than four bytes makes put throw
	 * BufferOverflowException.
	 */
	public int bytesToInt(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.put(bytes);
		buffer.flip(); // need flip
		return buffer.getInt();
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getModeInt() {
		return mode.getValue();
	}

	public CELLUAR_MODE getMode() {
		return mode;
	}

	public void setMode(CELLUAR_MODE mode) {
		this.mode = mode;
	}

	/**
	 * Converts the raw mode number through CELLUAR_MODE.getCellularMode; both readBytes overloads
	 * use this path.
	 */
	public void setMode(int fMode) {
		this.mode = CELLUAR_MODE.getCellularMode(fMode);
	}

	public int getTx() {
		return tx;
	}

	public void setTx(int tx) {
		this.tx = tx;
	}

	public int getRx() {
		return rx;
	}

	public void setRx(int rx) {
		this.rx = rx;
	}

}
