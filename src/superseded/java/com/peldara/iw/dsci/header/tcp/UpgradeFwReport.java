/*
 * Tracks one device's firmware upgrade, keyed by a MAC string. It holds the image file's location
 * and size, the send and receive positions, and the status the device reports. readBytes decodes a
 * 6-byte report (a percent byte, a received-index int and a status byte) through the setters.
 * getBytes writes the same three fields back in that order. initUpgradeRepo resets progress before
 * a new image is sent.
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
 * AP firmware upgrade state, mirrored to UpgradeFwMonitor on every update.
 *
 */
public class UpgradeFwReport implements ByteTransferInterface {
	private String macArrdess = "empty";
	private int upgradeFWPercent = 0;
	private int fwRecvIndex = 0;
	/**
	 * 99 is the starting status, and initUpgradeRepo changes it to 2 when it gets a usable file.
	 */
	private int upgradeStatus = 99;
	private long dataLength = 0;
	private long fileSendIndex = 0;
	private String upfileName = "";
	private String dataLocation = "";
	//temp use for read data 
	private int fileReadIndex =0;
	
	public UpgradeFwReport(String macArrdess) {
		this.macArrdess = macArrdess;
	}

	/**
	 * check file for send.
	 * 
	 * @param dataLocation
	 */
	public void initUpgradeRepo(String dataLocation) {
		File f = new File(dataLocation);
		// If the path is not a regular file, nothing is reset and earlier progress stays.
		if(!f.isFile() || !f.exists()){
			return;
		}
		// These fields are assigned directly instead of through the setters, so the resets are not
		// passed to UpgradeFwMonitor.
		upgradeFWPercent = 0;
		fwRecvIndex = 0;
		upgradeStatus = 2;
		// setDataLocation also fills dataLength from the file size, and getUpgradeFWPercent100
		// divides by that value.
		this.setDataLocation(dataLocation);
		fileReadIndex = 0;
		fileSendIndex = 0;
	}

	@Override
	public byte[] getBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1 + 4 + 1);
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// write(int) emits only the low 8 bits, which matches the single byte readBytes reads
			// back.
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
	public boolean readBytes(DataInputStream _dis) {
		try {
			// readByte is signed, so a byte above 127 arrives negative, e.g. 0xC8 becomes -56.
			setUpgradeFWPercent(_dis.readByte());
			setFwReveivedIndex(_dis.readInt());
			setUpgradeStatus(_dis.readByte());
			return true;
		} catch (IOException e) {
			LazyLog.warning(this, e.getMessage());
			return false;
		}
	}

	public int getUpgradeFWPercent() {
		return upgradeFWPercent;
	}

	public void setUpgradeFWPercent(int upgradeFWPercent) {
		UpgradeFwMonitor.setRunQupgradeProcent(macArrdess, upgradeFWPercent);
		this.upgradeFWPercent = upgradeFWPercent;
	}
	public int getUpgradeFWPercent100() {
		if(dataLength == 0){
			return 0;
		}
		// The received index is divided by the file length and the percent is truncated, e.g. 512
		// of 2048 bytes gives 25.
		int realLen = (int) (new Float(fwRecvIndex) / new Float(dataLength) * 100);
		if(realLen == 0 && upgradeFWPercent == 0){
			return 0;
		}
		return realLen;
		
	}
	public int getFwReceivedIndex() {
		return fwRecvIndex;
	}

	public void setFwReveivedIndex(int fwReveivedBytes) {
		UpgradeFwMonitor.setRunQupgradeSendIndex(macArrdess, fwReveivedBytes);
		this.fwRecvIndex = fwReveivedBytes;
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

	/**
	 * This takes an int, while setDataLocation stores the file's long length directly.
	 */
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}


	public String getDataLocation() {
		return dataLocation;
	}

	public void setDataLocation(String dataLocation) {
		File f = new File(dataLocation);
		if(!f.exists() || f.isDirectory()){
			LazyLog.warning(this, "[upFw][" + getMacArrdess()+"]wrong location: " + dataLocation);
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
