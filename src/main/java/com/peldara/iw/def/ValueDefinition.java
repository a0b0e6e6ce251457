/*
 * Maps integer cellular mode codes to enum constants that carry display labels, falling back to
 * UNKNOWN ("N/A") when no code matches. Static wrappers return either the constant or its label.
 */
package com.peldara.iw.def;

public class ValueDefinition {
	public enum CELLUAR_MODE {
	    UNKNOWN(0, "N/A"),
	    GSM(1, "GSM"),
	    GPRS(2, "GPRS"),
	    EDGE(3, "EDGE"),
	    UMTS(4, "UMTS"),
	    UMTS_HSDPA(5, "UMTS/HSDPA"),
	    UMTS_HSPA(6, "UMTS/HSPA"),
	    HSPA_PLUS(7, "UMTS/HSPA+"),
	    LTE(8, "LTE"),
	    CDMA2000(9, "CDMA2000"),
	    EV_DO(10, "EV-DO"),
	    LTE_CAT1(11, "LTE Cat 1");


	    private final int modeInt;
	    private final String modeString;


	    CELLUAR_MODE(int modeInt, String modeString) {
	        this.modeInt = modeInt;
	        this.modeString = modeString;
	    }


	    public int getValue() {
	        return this.modeInt;
	    }
	    
	    public String getValueString() {
	        return this.modeString;
	    }


	    /**
	     * Linear scan over all constants: 6 gives UMTS_HSPA, while 12 or -1 match nothing and give
	     * UNKNOWN.
	     */
	    public static CELLUAR_MODE getCellularMode(int cellularMode) {
	        for (CELLUAR_MODE mode : values()) {
	            if (mode.getValue() == cellularMode) {
	                return mode;
	            }
	        }
	        return CELLUAR_MODE.UNKNOWN;
	    }
	}
	
	
	public static CELLUAR_MODE getCellularMode(int mode){
		return CELLUAR_MODE.getCellularMode(mode);
	}
	
	/**
	 * Never returns null, because unmatched codes resolve to UNKNOWN; for example, 11 gives "LTE
	 * Cat 1" and 99 gives "N/A".
	 */
	public static String getCellularModeString(int mode){
		return CELLUAR_MODE.getCellularMode(mode).getValueString();
	}

}
