/*
 * Tracks one device's firmware-upgrade progress under the MAC string given to the constructor.
 * readBytes parses a percent byte, a four-byte received index and a status byte. Each setter it
 * calls also pushes the value to UpgradeFwMonitor under that MAC. getBytes writes the same three
 * fields as 6 bytes. initUpgradeRepo resets progress for a new image file, and setDataLocation
 * records the file's name and size; getUpgradeFWPercent100 divides by that size.
 */
package com.peldara.iw.dsci.header.tcp;

import com.peldara.iw.LazyLog;
import com.peldara.iw.dsci.header.ByteTransferInterface;
import com.peldara.iw.service.UpgradeFwMonitor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 升級過程中的進度訊息
 *
 */
public class UpgradeFwReport implements ByteTransferInterface {
	
	private String macArrdess="empty";
	private int upgradeFWPercent=0;
	private int	fwRecvIndex=0;
	/**
	 * The status starts at 99; initUpgradeRepo sets it to 2 when given a valid file.
	 */
	private int upgradeStatus=99;
	private long dataLength=0;
	private String upfileName="";
	private String dataLocation="";
	private int fileReadIndex=0;
	
	public UpgradeFwReport(String mac) {
		this.macArrdess = mac;
	}

	public void initUpgradeRepo(String from) {

		File f = new File(from);
		// If the path is not an existing regular file, no field is reset.
		if (!f.isFile() || !f.exists()) {
			return;
		}
		
		upgradeFWPercent = 0;
		fwRecvIndex = 0;
		upgradeStatus = 2;
		setDataLocation(from);
		this.fileReadIndex=0;
	}
	
	
	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(6);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// write(int) keeps only the low byte of the percent and the status, so the output is 1
			// + 4 + 1 = 6 bytes.
			dos.write(upgradeFWPercent);
			dos.writeInt(fwRecvIndex);
			dos.write(upgradeStatus);
			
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
		try {
			// readByte is signed, so a percent or status byte above 0x7F arrives negative; for
			// example, 0xFF becomes -1.
			setUpgradeFWPercent(dis.readByte());
			setFwReveivedIndex(dis.readInt());
			
			setUpgradeStatus(dis.readByte());
			
			// Logs the three values twice, first in hex and then in decimal; toHexString of a
			// negative int prints all 32 bits, so -1 appears as ffffffff.
			LazyLog.debug(this, "For oncell debug(Byte) : " 
					+ Integer.toHexString(upgradeFWPercent) +" / "
					+ Integer.toHexString(fwRecvIndex) +" / " 
					+ Integer.toHexString(upgradeStatus));
			
			LazyLog.debug(this, "For oncell debug(Value): " 
					+ upgradeFWPercent +" / "
					+ fwRecvIndex +" / " 
					+ upgradeStatus);
			return true;
		} catch (IOException e) {
			// On a short stream, fields set before the failure keep their new values and have
			// already been pushed to UpgradeFwMonitor.
			LazyLog.warning(this, e.getMessage());
		}
		return false;
	}

	public int getUpgradeFWPercent() {
		return upgradeFWPercent;
	}

	public void setUpgradeFWPercent(int upgradeFWPercent) {
		// UpgradeFwMonitor is updated first and then the field, on every call, including calls
		// from readBytes.
		UpgradeFwMonitor.setRunQupgradeProcent(macArrdess, upgradeFWPercent);
		this.upgradeFWPercent = upgradeFWPercent;
	}
	
	/**
	 * Get realtime percent
	 */
	public int getUpgradeFWPercent100() {
		// dataLength stays 0 until setDataLocation or setDataLength sets it; this check prevents a
		// division by zero.
		if (dataLength == 0) {
			return 0;
		}
		// Computed in float and truncated; for example, fwRecvIndex 2500 of dataLength 10000 gives
		// 25.
		int realLen = (int)((new Float(fwRecvIndex)/new Float(dataLength))* 100);
		
		if (realLen == 0 && upgradeFWPercent == 0) {
			return 0;
		}
		return realLen;
	}

	public int getFwReceivedIndex() {
		return fwRecvIndex;
	}

	public void setFwReveivedIndex(int index) {
		UpgradeFwMonitor.setRunQupgradeSendIndex(macArrdess, index);
		this.fwRecvIndex = index;
	}

	public int getUpgradeStatus() {
		return upgradeStatus;
	}

	public void setUpgradeStatus(int upgradeStatus) {
		UpgradeFwMonitor.setRunQupgradeStatus(macArrdess, upgradeStatus);
		this.upgradeStatus = upgradeStatus;
	}

	public long getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public String getDataLocation() {
		return dataLocation;
	}

	/**
	 * Set data by file location
	 */
	public void setDataLocation(String dataLocation) {
		File f = new File(dataLocation);
		// A missing path or a directory is logged, and the earlier location, name and length are
		// kept.
		if ( !f.exists() || f.isDirectory()) {
			LazyLog.warning(this, "[upFw][" + getMacArrdess() + "]wrong location: "+ dataLocation);
			return;
		}
		
		this.dataLocation = dataLocation;
		this.upfileName = f.getName();
		this.dataLength = f.length();
	}

	public int getImageFileReadIndex() {
		return fileReadIndex;
	}

	public void setImageFileReadIndex(int readIndex) {
		this.fileReadIndex = readIndex;
	}

	public String getMacArrdess() {
		return macArrdess;
	}

	public void setMacArrdess(String macArrdess) {
		this.macArrdess = macArrdess;
	}
	
	
	
	

}
