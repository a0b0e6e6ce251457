/*
 * Integer opcodes for a TCP command protocol, in two sets: top-level commands (challenge, login,
 * save-and-restart, firmware upgrade, dsc_IW) and a dsc_IW_ set. The dsc_IW_ set numbers from 0
 * again, so an int alone does not say which set it belongs to.
 */
package com.peldara.iw.dsci.packet;

//src tcp opcode
public class OPCodeTCP {

	public final static int GetChallenge_ID=0;

	//login
	public final static int dsc_Login = 1;

	public final static int dsc_SaveAndRestart = 2;
	public final static int dsc_UpgradeFirmware = 5;
	public final static int dsc_IW = 112;

	/**
	 * The dsc_IW_ values run 0 to 20 with no gaps and reuse 0, 1, 2 and 5 from the set above. For
	 * example, dsc_IW_GetMac and GetChallenge_ID are both 0, and dsc_IW_UpgradeFW and
	 * dsc_UpgradeFirmware are both 5.
	 */
	public final static int dsc_IW_GetMac = 0;
	public final static int dsc_IW_GetExportFile = 1;
	public final static int dsc_IW_SetImportFile = 2;
	public final static int dsc_IW_EnableProxyTelnet = 3;
	public final static int dsc_IW_SaveAndRestart = 4;
	public final static int dsc_IW_UpgradeFW  = 5;
	public final static int dsc_IW_TCPServer  = 6;
	public final static int dsc_IW_RealCOM = 7;
	public final static int dsc_IW_RFC2217 = 8;

	public final static int dsc_IW_GetCap  = 9;
	public final static int dsc_iw_SetCentralManagerIp = 10; 
	public final static int dsc_IW_getReastConnection = 11;
	public final static int dsc_IW_SendCap = 12; 
	
	public final static int dsc_IW_GetRssiValue =13;
	public final static int dsc_IW_GetCurrentMode = 14;
	
	public final static int dsc_IW_RedirectOcmIp=15;
	public final static int dsc_IW_SetOcmIp=16;
	
	public final static int dsc_IW_GetGpsCoordinates=17;
	
	public final static int dsc_IW_SendRemoteProtocol=18;
	public final static int dsc_IW_ReceiveKeepAlive=19;
	
	public final static int dsc_IW_SendPhoneNumber=20;
	
}
