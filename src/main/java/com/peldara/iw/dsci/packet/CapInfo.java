/*
 * Keeps a capability bit mask in a static field and tests single flags in it. getInstance creates
 * one shared object on first call, but every instance reads and writes the same static mask.
 */
package com.peldara.iw.dsci.packet;

public class CapInfo {
	private final static int UPGRADE_FIRMWARE = 0x01;
	private final static int V2_PROTOCOL = 0x02;
	private final static int REMOTE_PROTOCOL = 0x04;
	private final static int PPP_TX_RX = 0x08;
	private final static int LOGIN_WITH_USER_NAME = 0x10;
	private static int capability = 0;
	private static CapInfo instance = null;

	public CapInfo getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new CapInfo();
		}

		return instance;
	}

	public boolean isUpgradeFw() {
		// Masking keeps only this bit. For example, capability 0x19 gives 0x19 & 0x01 = 0x01, so
		// the result is true.
		if ((capability & UPGRADE_FIRMWARE) == UPGRADE_FIRMWARE) {
			return true;
		}
		return false;
	}

	public boolean isPPPtxrx() {
		if ((capability & PPP_TX_RX) == PPP_TX_RX) {
			return true;
		}
		return false;
	}

	public boolean isLoginWithUserName() {
		if ((capability & LOGIN_WITH_USER_NAME) == LOGIN_WITH_USER_NAME) {
			return true;
		}
		return false;
	}

	public int getCapability() {
		return capability;
	}

	public void setCapability(int cap) {
		capability = cap;
	}

}
