/*
 * Answers whether an application id and a hardware id form a supported pair, using a static table
 * keyed by hardware id that is filled on the first check.
 */
package com.peldara.iw.dsci;

import java.util.HashMap;

/**
 * Supported public id and hardware id
 */
public class SupportedId {

	private static HashMap<String, String> deviceMap = new HashMap<String, String>();
	private static SupportedId instance = null;

	public SupportedId() {
		deviceMap.put("3510", "80003500");
		deviceMap.put("3550", "80003500");
		deviceMap.put("3511", "80003600");
		deviceMap.put("3551", "80003600");
	}

	public static boolean isSupport (long apid, int hwid) {

		if (instance == null) instance = new SupportedId();
		String sApid = Long.toHexString(apid);
		String sHwid = Integer.toHexString(hwid);
		
		// Both ids are compared as lowercase hex without leading zeros. For example,
		// isSupport(0x80003500L, 0x3510) looks up "3510", finds "80003500" and returns true;
		// unknown hardware ids return false.
		String chk = deviceMap.get(sHwid);
		if (chk!= null && chk.equals(sApid))
			return true;

		return false;
	}
}
