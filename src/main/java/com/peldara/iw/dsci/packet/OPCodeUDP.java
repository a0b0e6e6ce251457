/*
 * Integer opcodes for the UDP side of the protocol, plus UDPStatusStr, a static lookup from a code
 * value back to a name string. The map is filled once by the static block when the class
 * initializes. It holds only some of the codes, so a lookup can return null.
 */
package com.peldara.iw.dsci.packet;

import java.util.HashMap;

//src connect code
public class OPCodeUDP {
	public final static int dsc_EnumSearch = 1; //0x00000001
	public final static int dsc_Locate     = 2; //0x00000002
	public final static int dsc_LocateOn   = 3; //0x00000003
	public final static int dsc_LocateOff  = 4; //0x00000004
	/**
	 * These four are written in hex: 0x16 = 22, 0x26 = 38, 0x56 = 86 and 0x28 = 40 in decimal.
	 */
	public final static int dsc_GetKernelInfo   	= 0x16;
	public final static int dsc_GetIfConfig     	= 0x26;
	public final static int dsc_GetSysUpTime     	= 0x56;
	public final static int dsc_GetSNMP     	= 0x28;
	/**
	 * dsc_SelfDefine and dsc_GetWanInfo share the value 112, so they cannot be told apart by
	 * value.
	 */
	public final static int dsc_SelfDefine  = 112; //0x00000070
	public final static int dsc_GetWanInfo  = 112; //0x00000070
	public final static int dsc_EnableTCPThread  = 113; //0x00000071
	public final static int dsc_EnableTelnet  = 114; //0x00000072
	public final static int dsc_EnableOpmode  = 115; //0x00000073
	public final static int dsc_EnableCmdDataLocal  = 116; //0x00000074
	public final static int dsc_EnableCmdDataLocal_Stop  = 117; //0x00000075
	public final static int dsc_EnableServiceLocal  = 118;// 0x00000076
	public final static int dsc_CmdChannelAck  = 119; //0x00000077
	public final static int dsc_DataChannelAck  = 120; //0x00000078
	public final static int dsc_ChangWanIPAutoReport=121;
	public final static int dsc_EnableOpmodeOthersPorts=122;
	public final static int dsc_getPortsOpmodeInfo=123;
	public final static int dsc_EnableOneSerialPortConnLocal=124;//connect to the specific serial port.(based 1)
	public final static int dsc_StopOneSerialPortConnLocal=125;//disconnect to the  specific serialport (based 1)
	
	/**
	 * The codes 160 to 162, like 0x56, 0x28, 119 and 120, have no entry in UDPStatusStr, so a
	 * lookup for them returns null.
	 */
	public final static int dsc_DataConnectFail  = 160; 
	public final static int dsc_CmdConnectFail  = 161; 
	public final static int dsc_EtherConnectFail  = 162; 

	/**
	 * Keys are Integer objects compared by equals, so any boxed int with the same value finds the
	 * entry. The map is public and mutable, so other code can add to it or change it at runtime.
	 */
	public static final HashMap<Integer, String> UDPStatusStr = new HashMap<Integer, String>();
	
	static 
	{
		UDPStatusStr.put(new Integer(dsc_EnumSearch), "dsc_EnumSearch");
		UDPStatusStr.put(new Integer(dsc_Locate), "dsc_Locate");
		UDPStatusStr.put(new Integer(dsc_LocateOn), "dsc_LocateOn");
		UDPStatusStr.put(new Integer(dsc_LocateOff), "dsc_LocateOff");
		UDPStatusStr.put(new Integer(dsc_GetKernelInfo), "dsc_GetKernelInfo");
		UDPStatusStr.put(new Integer(dsc_GetIfConfig), "dsc_GetIfConfig");
		// 112 is stored only once, under the name "dsc_GetWanInfo", so a lookup for dsc_SelfDefine
		// also yields "dsc_GetWanInfo".
		UDPStatusStr.put(new Integer(dsc_GetWanInfo), "dsc_GetWanInfo");
		UDPStatusStr.put(new Integer(dsc_EnableTCPThread), "dsc_EnableTCPThread");
		UDPStatusStr.put(new Integer(dsc_EnableTelnet), "dsc_EnableTelnet");
		UDPStatusStr.put(new Integer(dsc_EnableOpmode), "dsc_EnableOpmode");
		UDPStatusStr.put(new Integer(dsc_EnableCmdDataLocal), "dsc_EnableCmdDataLocal");
		UDPStatusStr.put(new Integer(dsc_EnableCmdDataLocal_Stop), "dsc_EnableCmdDataLocal_Stop");
		UDPStatusStr.put(new Integer(dsc_EnableServiceLocal), "dsc_EnableServiceLocal");
		UDPStatusStr.put(new Integer(dsc_ChangWanIPAutoReport), "dsc_ChangWanIPAutoReport");
		UDPStatusStr.put(new Integer(dsc_EnableOpmodeOthersPorts), "dsc_EnableOpmodeOthersPorts");
		UDPStatusStr.put(new Integer(dsc_getPortsOpmodeInfo), "dsc_getPortsOpmodeInfo");
		// The names stored for 124 and 125 are "dsc_SendEnableOtherCmdDataPortLocal" and its
		// "_Stop" form, not the constant names. Code that matches on these strings must use them.
		UDPStatusStr.put(new Integer(dsc_EnableOneSerialPortConnLocal), "dsc_SendEnableOtherCmdDataPortLocal");
		UDPStatusStr.put(new Integer(dsc_StopOneSerialPortConnLocal), "dsc_SendEnableOtherCmdDataPortLocal_Stop");
	}
}
