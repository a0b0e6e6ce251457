/*
 * Reports feature flags from a capability bitmask kept in a static field, so every instance and
 * every setCapability call share one value.
 */
package com.peldara.iw.dsci.packet;

public class CapInfo {
	private static final int UPGRADE_FIRMWARE = 1;		// bitmap 01
	private static final int PPP_TX_RX = 8;				// bitmap 1000
	private static final int LOGIN_WITH_USER_NAME = 16;	// bitmap 10000
	
	private static int capability = 0;
	
	private static CapInfo instance = null;
	public CapInfo getInstance() {
		if(instance != null) {
			return instance;
		}
		instance = new CapInfo();
		return instance;
	}
	
	public boolean isUpgradeFw() {
		// The masked value is compared with the bit itself: capability 25 (binary 11001) sets all
		// three flags, while 6 sets none.
		if((capability & UPGRADE_FIRMWARE) == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isPPPtxrx() {
		if((capability & PPP_TX_RX) == 8) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isLoginWithUserName() {
		if((capability & LOGIN_WITH_USER_NAME) == 16) {
			return true;
		} else {
			return false;
		}
	}

	public int getCapability() {
		return capability;
	}

	public void setCapability(int cap) {
		capability = cap;
	}
}
