/*
 * Holds the live and stored state of one managed device, which the rest of the system looks up by
 * its MAC address. Setters keep paired fields in step, such as a mode code and its display text or
 * the lower- and upper-case MAC, and setOnLine(false) also clears the cellular mode and RSSI.
 * detectStatus reads the device's UDP and TCP management threads from DeviceStore, the telnet
 * proxy's connection map and the data server's accept threads. From these it sets the online flag
 * and the Closed, Registered or Connected text for the telnet, cmd and data ports, and
 * getUserPortInstance runs it before building its summary. exportXML and importFromXML write and
 * read the same DEVICE attribute names, while addSimpleAttributeXML builds a shorter view node.
 */
package com.peldara.iw.model;

import com.peldara.iw.def.ValueDefinition;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.dsci.ProcessThreadUDP;
import com.peldara.iw.dsci.packet.CapInfo;
import com.peldara.iw.proxy.ClientAcceptWorkThread;
import com.peldara.iw.proxy.ExchangePort;
import com.peldara.iw.proxy.ServerConfig;
import com.peldara.iw.proxy.TelnetProxyServer;
import com.peldara.iw.service.SocketStart;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

public class Device implements Serializable, XMLIO {

  private static final long serialVersionUID = 1L;

  /** cellular mode **/
  public int cellularMode = 0;
  /**
   * Display text for cellularMode, recomputed by setCelluarMode through ValueDefinition; assigning
   * cellularMode directly leaves this text unchanged.
   */
  public String cellularModeStr = "N/A";

  public boolean newDevice = false;

  public int deviceId;
  public long apId;
  public int hwId;
  public String serialNo = "N/A";
  public String firmwareVersion = "";
  public String wanIP = "N/A";
  public String lanIP = "N/A";
  public String macAddress = "";
  /**
   * Upper-case copy of macAddress, set together with it by setMacAddress; setMacAddressUpperCase
   * and importFromXML each change only one of the pair.
   */
  public String macAddressUpperCase = "";
  public String serverName = "N/A";

  public int signalLevel = 0;
  public int rssi = 0;

  public int upTime = 0;
  public int opmode = 0;
  public String opmodeStr = "N/A";

  public Timestamp lastConnected;
  public String lastConnectedStr;
  public int group_id;
  public boolean tcpServerEnable;

  public int telnetPort = 0;
  public int dataPort = 0;
  public int cmdPort = 0;
  /**
   * Written through setOnLine, which detectStatus and DeviceCtrl drive from the state of the
   * management link.
   */
  public boolean onLine = false;
  public String webConsolePwd = null;
  public boolean needLogin = false;
  public String dataPortStatus = "";
  public String cmdPortStatus = "";
  public String telnetPortStatus = "";
  public boolean hasLogin = false;
  public String errorMsg = "";
  public String deviceTime = "0";
  public int capbility = 0;
  public String deviceModel = "Un-known";
  public String firmwareGroup = "Un-known";
  public long groupOwner = 0;

  public String UpGradeDataName = "";
  public int UpGradeDeviceCount = 0;

  public Timestamp sysUpTime = null;
  public String sysUpTimeStr = "N/A";
  public String isSNMPEnable = "No";
  public int codeOfSNMPFlag = 0x3C;

  public int allowMinFwVer = 0x2710;
  public int allowMaxFwVer = 0x0F423F;

  // cellular mode
  public String phoneNumber = "";
  public String arnAWS = "";

  // real status value
  public int dataPortStatusInt = 0;
  public int cmdPortStatusInt = 0;
  public int telnetPortStatusInt = 0;

  /**
   * Socket port per serial port number for data connections; setDataPort fills it for every serial
   * port and also mirrors port 0 into the dataPort field, which XML export and status checks read.
   */
  private HashMap<Integer, Integer> dataPortMap = new HashMap<Integer, Integer>();
  /**
   * Cmd-side twin of dataPortMap, filled by setCmdPort, with serial port 0 also mirrored into the
   * cmdPort field.
   */
  private HashMap<Integer, Integer> cmdPortMap = new HashMap<Integer, Integer>();

  public List<Timestamp> timestampArray = new ArrayList<Timestamp>();
  public List<Integer> rssiArray = new ArrayList<Integer>();
  public List<Integer> cellularModeArray = new ArrayList<Integer>();
  public List<Integer> txArray = new ArrayList<Integer>();
  public List<Integer> rxArray = new ArrayList<Integer>();

  private CapInfo cap = new CapInfo();

  public String getOperationModeStr() {

    return this.opmodeStr;

  }

  public String getErrorMsg() {
    return errorMsg;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public String getWebConsolePwd() {
    return webConsolePwd;
  }

  public void setWebConsolePwd(String webConsolePwd) {
    this.webConsolePwd = webConsolePwd;
  }

  public boolean isNeedLogin() {
    return needLogin;
  }

  public void setNeedLogin(boolean needLogin) {
    this.needLogin = needLogin;
  }

  public boolean isOnLine() {
    return onLine;
  }

  /**
   * Going offline resets the cellular mode to 0, which refreshes its display text, and the RSSI to
   * 0, so a disconnected device shows no old radio values; going online leaves both as they are.
   */
  public void setOnLine(boolean onLine) {
    if (!onLine) {
      setCelluarMode(0);
      this.setRssi(0);
    }
    this.onLine = onLine;
  }

  /**
   * Serial port 0 reads the dataPort field and any other number reads the map, giving 0 for a
   * number never set; e.g. after setDataPort(4001, 2), getDataPort(2) is 4001 while getDataPort(0)
   * keeps its old value.
   */
  public int getDataPort(int portNumber) {
    if (portNumber == 0) {
      return dataPort;
    } else {
      if (dataPortMap.size() <= 0 || !dataPortMap.containsKey(portNumber)) {
        return 0;
      }
      return dataPortMap.get(portNumber).intValue();
    }
  }

  public void setDataPort(int socketPort, int serialPortNumber) {
    dataPortMap.put(serialPortNumber, socketPort);

    if (serialPortNumber == 0) {
      this.dataPort = socketPort;
    }

  }

  /**
   * Same lookup as getDataPort on the cmd side: port 0 comes from the cmdPort field, other numbers
   * from cmdPortMap, and 0 when absent.
   */
  public int getCmdPort(int serialPortNumber) {
    if (serialPortNumber == 0) {
      return cmdPort;
    } else {
      if (cmdPortMap.size() <= 0 || !cmdPortMap.containsKey(serialPortNumber)) {
        return 0;
      }

      return cmdPortMap.get(serialPortNumber).intValue();
    }
  }

  public void setCmdPort(int socketPort, int serialPortNumber) {
    cmdPortMap.put(serialPortNumber, socketPort);

    if (serialPortNumber == 0) {
      this.cmdPort = socketPort;
    }

  }

  public int getTelnetPort() {
    return telnetPort;
  }

  public void setTelnetPort(int telnetPort) {
    this.telnetPort = telnetPort;
  }

  /**
   * kind 1 stores a cmd port and kind 2 a data port for the given serial port number; any other
   * kind stores nothing. The result is false only for kind 2.
   */
  public boolean setPort(int kind, int scoketPort, int serialPortNumber) {
    if (kind == 1) {
      // cmd
      setCmdPort(scoketPort, serialPortNumber);
      return true;
    } else if (kind == 2) {
      setDataPort(scoketPort, serialPortNumber);
      return false;
    } else {
      return true;
    }

  }

  public String getLastConnectedStr() {
    return lastConnectedStr;
  }

  public void setLastConnectedStr(String lastConnectedStr) {
    this.lastConnectedStr = lastConnectedStr;
  }

  public Timestamp getLastConnected() {
    return lastConnected;
  }

  /**
   * A null timestamp is ignored, so the previous time and text stay; otherwise the text form is
   * rebuilt as yyyy/MM/dd HH:mm:ss in the JVM's default time zone.
   */
  public void setLastConnected(Timestamp lastConnected) {
    if (lastConnected == null) {
      return;
    }
    this.lastConnected = lastConnected;
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    this.lastConnectedStr = timeFormat.format(lastConnected);
  }

  public int getUpTime() {
    return upTime;
  }

  public void setUpTime(int upTime) {
    this.upTime = upTime;
  }

  /**
   * Returns the operation mode; getUserPortInstance treats mode 7 as having no data or cmd port to
   * show.
   */
  public int getSerialPortType() {
    return this.opmode;
  }

  public boolean getNewCheck() {
    return this.newDevice;
  }

  public boolean isNewDevice() {
    return newDevice;
  }

  public void setNewDeviceCheck(boolean deviceNewcheck) {
    this.newDevice = deviceNewcheck;
  }

  public int getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(int deviceId) {
    this.deviceId = deviceId;
  }

  public long getApId() {
    return apId;
  }

  public void setApId(long apId) {
    this.apId = apId;
  }

  public int getHwId() {
    return hwId;
  }

  public void setHwId(int hwI) {
    this.hwId = hwI;
  }

  public String getSerialNo() {
    return serialNo;
  }

  public void setSerialNo(String serialNo) {
    this.serialNo = serialNo;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public void setFirmwareVersion(String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public String getWanIP() {
    return wanIP;
  }

  /**
   * The all-zero address is stored as N/A, so an unassigned WAN address displays as N/A; null and
   * every other value are stored as given.
   */
  public void setWanIP(String wanIP) {
    if (wanIP != null) {
      if (wanIP.equals("0.0.0.0")) {
        wanIP = "N/A";
        this.wanIP = wanIP;
        return;
      }
    }
    this.wanIP = wanIP;
  }

  public String getLanIP() {
    return lanIP;
  }

  public void setLanIP(String lanIP) {
    this.lanIP = lanIP;
  }

  public String getMacAddress() {
    return macAddress;
  }

  /**
   * Stores both case forms from one input, so macAddress, the key detectStatus uses for the
   * DeviceStore threads and proxy maps, is lower case when set here; a null argument throws
   * NullPointerException.
   */
  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress.toLowerCase();
    this.macAddressUpperCase = macAddress.toUpperCase();
  }

  public String getServerName() {
    return serverName;
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public int getSignalLevel() {
    return signalLevel;
  }

  public void setSignalLevel(int signalLevel) {
    this.signalLevel = signalLevel;
  }

  public int getRssi() {
    return rssi;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public int getGroup_id() {
    return group_id;
  }

  public void setGroup_id(int group_id) {
    this.group_id = group_id;
  }

  public int getOpmode() {
    return opmode;
  }

  /**
   * Also sets opmodeStr from ServerConfig; setOpmodeStr and importFromXML change one without the
   * other, so the two can differ.
   */
  public void setOpmode(int opmode) {
    this.opmode = opmode;
    this.opmodeStr = ServerConfig.getOpmodeStr(opmode);
  }

  public String getOpmodeStr() {
    return opmodeStr;
  }

  public void setOpmodeStr(String opmodeStr) {
    this.opmodeStr = opmodeStr;
  }



  public String getDataPortStatus() {
    return dataPortStatus;
  }

  public String getCmdPortStatus() {
    return cmdPortStatus;
  }

  public void setDataPortStatus(String dataPortStatus) {
    this.dataPortStatus = dataPortStatus;
  }

  public void setCmdPortStatus(String cmdPortStatus) {
    this.cmdPortStatus = cmdPortStatus;
  }

  public boolean isHasLogin() {
    return hasLogin;
  }

  public void setHasLogin(boolean hasLogin) {
    this.hasLogin = hasLogin;
  }

  public String getTelnetPortStatus() {
    return telnetPortStatus;
  }

  public void setTelnetPortStatus(String telnetPortStatus) {
    this.telnetPortStatus = telnetPortStatus;
  }

  /**
   * This overload records the raw status code and its ServerConfig text together; the String
   * overload, which detectStatus uses, changes only the text and leaves telnetPortStatusInt as it
   * was.
   */
  public void setTelnetPortStatus(int telnetPortStatus) {
    this.telnetPortStatusInt = telnetPortStatus;
    this.telnetPortStatus = ServerConfig.getStatusStr(telnetPortStatus);
  }

  public int getTelnetPortStatusInt() {
    return telnetPortStatusInt;
  }

  public Element addViewChildNode(Element root) {
    if (root == null) {
      return null;
    }
    Element device = root.addElement("device");
    return this.addSimpleAttributeXML(device);
  }

  /**
   * When the server name is null or blank, the upper-case MAC becomes the display name, and the
   * online suffix is always appended; e.g. a blank name on an offline device with MAC 00a0f1 gives
   * SERVER_NAME 00A0F1 (Offline). Returns the same element for chaining, or null for a null root.
   */
  public Element addSimpleAttributeXML(Element root) {
    if (null != root) {
      String deviceName = this.getServerName();
      if (this.getServerName() == null || "".equals(this.getServerName().trim())) {
        deviceName = this.getMacAddress().toUpperCase();
      }

      return root.addAttribute("DEVICE_ID", String.valueOf(this.deviceId))
          .addAttribute("MAC_ADDRESS_UPPER", this.macAddress.toUpperCase())
          .addAttribute("MAC_ADDRESS", this.macAddress.toLowerCase())
          .addAttribute("SERVER_NAME", deviceName + this.onOrOffLineStr())
          .addAttribute("ON_LINE", String.valueOf(this.onOrOffLine()))
          .addAttribute("NEED_LOGIN", this.needLogin ? "1" : "0");
    } else {
      return null;
    }
  }

  public String onOrOffLineStr() {
    if (this.isOnLine()) {
      return " (Online)";
    } else {
      return " (Offline)";
    }
  }

  public String onOrOffLine() {
    if (this.isOnLine()) {
      return "true";
    } else {
      return "false";
    }
  }

  /**
   * Writes the persisted fields under the names importFromXML reads back; LAST_CONNECTED is the
   * timestamp in epoch milliseconds, and the ports are the port 0 field values, not the
   * per-serial-port maps.
   */
  public Element addAttributeXML(Element root) {
    if (null != root) {
      return root.addAttribute("DEVICE_ID", String.valueOf(this.deviceId))
          .addAttribute("AP_ID", String.valueOf(this.apId))
          .addAttribute("HW_ID", String.valueOf(this.hwId))
          .addAttribute("SERIAL_NO", this.serialNo)
          .addAttribute("FIRMWARE_VER", this.firmwareVersion)
          .addAttribute("WAN_IP", this.wanIP).addAttribute("LAN_IP", this.lanIP)
          .addAttribute("MAC_ADDRESS", this.macAddress)
          .addAttribute("SERVER_NAME", this.serverName)
          .addAttribute("TYPE", String.valueOf(this.opmode))
          .addAttribute("LAST_CONNECTED", this.lastConnected == null ? null : String.valueOf(this.lastConnected.getTime()))
          .addAttribute("GROUP_ID_FK", String.valueOf(this.group_id))
          .addAttribute("TELNET_PORT", String.valueOf(this.telnetPort))
          .addAttribute("DATA_PORT", String.valueOf(this.dataPort))
          .addAttribute("CMD_PORT", String.valueOf(this.cmdPort))
          .addAttribute("WEB_CONSOLE_PASSWORD", this.webConsolePwd)
          .addAttribute("NEED_LOGIN", this.needLogin ? "1" : "0")
          .addAttribute("OWNER", String.valueOf(this.groupOwner));
    } else {
      return null;
    }
  }

  @Override
  public void exportXML(Element root) {
    if (root == null) {
      return;
    }
    Element device = root.addElement("DEVICE");
    this.addAttributeXML(device);
  }

  /**
   * Parsing runs in field order, and any exception ends it without a report: fields before the bad
   * attribute keep their new values and later ones keep their old values. A missing attribute
   * reads as an empty string, so e.g. with no AP_ID, Long.parseLong throws after deviceId is
   * already set. Fields are assigned directly, so macAddressUpperCase and opmodeStr are not
   * updated here.
   */
  @Override
  public void importFromXML(Node node) {
    try {
      this.deviceId = Integer.parseInt(node.valueOf("@DEVICE_ID"));
      this.apId = Long.parseLong(node.valueOf("@AP_ID"));
      this.hwId = Integer.parseInt(node.valueOf("@HW_ID"));
      this.serialNo = node.valueOf("@SERIAL_NO");
      this.firmwareVersion = node.valueOf("@FIRMWARE_VER");
      this.wanIP = node.valueOf("@WAN_IP");
      this.lanIP = node.valueOf("@LAN_IP");
      this.macAddress = node.valueOf("@MAC_ADDRESS");
      this.serverName = node.valueOf("@SERVER_NAME");
      this.opmode = Integer.parseInt(node.valueOf("@TYPE"));
      // An empty or missing LAST_CONNECTED maps to null instead of making parseLong throw.
      this.lastConnected = node.valueOf("@LAST_CONNECTED").isEmpty() ? null : new java.sql.Timestamp(
          Long.parseLong(node.valueOf("@LAST_CONNECTED")));
      this.group_id = Integer.parseInt(node.valueOf("@GROUP_ID_FK"));
      this.telnetPort = Integer.parseInt(node.valueOf("@TELNET_PORT"));
      this.dataPort = Integer.parseInt(node.valueOf("@DATA_PORT"));
      this.cmdPort = Integer.parseInt(node.valueOf("@CMD_PORT"));
      this.webConsolePwd = node.valueOf("@WEB_CONSOLE_PASSWORD");
      if (node.valueOf("@NEED_LOGIN").equals("1")) {
        this.needLogin = true;
      } else {
        this.needLogin = false;
      }
      this.groupOwner = Long.parseLong(node.valueOf("@OWNER"));
    } catch (Exception e) {

    }
  }

  /**
   * True only when both a UDP and a TCP process thread are registered for this MAC, neither thread
   * is dead, and the TCP thread reports its connection finished.
   */
  public boolean isManagementConnected() {
    ProcessThreadUDP pUDP = DeviceStore.getInstance().getUDPThread(this.macAddress);
    ProcessThreadTCP pTCP = DeviceStore.getInstance().getTCPThread(this.macAddress);
    if (pUDP == null) {
      return false;
    }
    if (pTCP == null) {
      return false;
    }
    if (pUDP.isDead() == true || pTCP.isDead() == true) {
      return false;
    }
    if (!pTCP.isFinishConnection()) {
      return false;

    }
    return true;

  }

  /**
   * Refreshes the online flag and the three port status texts from live connection objects; the
   * login flag is copied from the TCP thread first, even when the device then turns out to be
   * disconnected.
   */
  public void detectStatus() {
    ProcessThreadTCP pTCP = DeviceStore.getInstance().getTCPThread(this.macAddress);
    if (pTCP != null) {
      this.setHasLogin(pTCP.isLoginSuccess());
    }
    // Without a management link every port is Closed and setOnLine(false) also clears the cellular
    // mode and RSSI; nothing below runs.
    if (!isManagementConnected()) {
      this.setCmdPortStatus("Closed");
      this.setDataPortStatus("Closed");
      this.setTelnetPortStatus("Closed");
      this.setOnLine(false);
      return;
    } else {
      this.setOnLine(true);
    }

    // A registered ExchangePort means the telnet proxy holds this device's link, and Connected
    // further means a user is attached. An exception here keeps the previous telnet text and lets
    // the cmd and data checks go on.
    try {
      ExchangePort ep = TelnetProxyServer.connectionMap.get(this.macAddress);
      if (ep != null) {
        if (ep.isUserConnected()) {
          this.setTelnetPortStatus("Connected");
        } else {
          this.setTelnetPortStatus("Registered");
        }
      } else {
        this.setTelnetPortStatus("Closed");
      }
    } catch (Exception e) {
    }

    // only operation modes 2, 10 and 20 use the cmd/data ports
    if (this.getOpmode() != 2
        && this.getOpmode() != 10
        && this.getOpmode() != 20) {

      this.setCmdPortStatus("Closed");
      this.setDataPortStatus("Closed");
      return;
    }

    // A port field of -1 means no socket port is assigned and gives Closed; any other value starts
    // as Registered and may be raised to Connected below.
    if (this.cmdPort != -1) {
      this.setCmdPortStatus("Registered");
    } else {
      this.setCmdPortStatus("Closed");
    }
    if (this.dataPort != -1) {
      this.setDataPortStatus("Registered");
    } else {
      this.setDataPortStatus("Closed");
    }

    // Only an accept thread for this MAC with a user attached raises the status to Connected; a
    // missing thread leaves Registered or Closed as set above.
    ClientAcceptWorkThread rwt = (ClientAcceptWorkThread) SocketStart.getDataServer()
        .getAcceptCmd().getThreadsMap().get(this.getMacAddress());
    if (rwt != null && rwt.isUserConnected()) {
      this.setCmdPortStatus("Connected");
    }
    rwt = (ClientAcceptWorkThread) SocketStart.getDataServer()
        .getAcceptData().getThreadsMap().get(this.getMacAddress());
    if (rwt != null && rwt.isUserConnected()) {
      this.setDataPortStatus("Connected");
    }
  }

  public String getMacAddressUpperCase() {
    return macAddressUpperCase;
  }

  public void setMacAddressUpperCase(String macAddressUpperCase) {
    this.macAddressUpperCase = macAddressUpperCase;
  }

  public String getDeviceTime() {
    return deviceTime;
  }

  public void setDeviceTime(String devTime) {
    this.deviceTime = devTime;
  }

  public int getCapbility() {
    return capbility;
  }

  public void setCapbility(int cap) {
    this.capbility = cap;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public void setDeviceModel(String modelName) {
    this.deviceModel = modelName;
  }

  public String getFirmwareGroup() {
    return firmwareGroup;
  }

  public void setFirmwareGroup(String firmwareGroup) {
    this.firmwareGroup = firmwareGroup;
  }

  /**
   * Runs detectStatus first, so building a summary also updates online and port state; e.g. port
   * 4001 with status Registered gives the field 4001 (Registered).
   */
  public UserPort getUserPortInstance() {
    detectStatus();
    String dataPortField = "";
    String cmdPortField = "";
    String telnetPortField = "";
    String deviceName = "";

    // Operation mode 7 shows N/A for the data and cmd fields, while the telnet field is built for
    // every mode.
    if (getSerialPortType() == 7) {
      dataPortField = "N/A";
      cmdPortField = "N/A";
    } else {
      dataPortField = String.valueOf(getDataPort(0)) + " (" + getDataPortStatus() + ")";
      cmdPortField = String.valueOf(getCmdPort(0)) + " (" + getCmdPortStatus() + ")";
    }
    telnetPortField = String.valueOf(getTelnetPort()) + " (" + getTelnetPortStatus() + ")";
    deviceName = this.getServerName();
    UserPort vo = new UserPort(getMacAddress().toUpperCase(),
        dataPortField,
        cmdPortField,
        telnetPortField,
        deviceName);
    return vo;
  }

  public long getGroupOwner() {
    return groupOwner;
  }

  public void setGroupOwner(long grpOwner) {
    this.groupOwner = grpOwner;
  }

  public void setSysUpTimeStr(String sysUpTimeStr) {
    this.sysUpTimeStr = sysUpTimeStr;
  }

  public String getSysUpTimeStr() {
    return sysUpTimeStr;
  }

  public void setSysUpTime(Timestamp sysUpTime) {
    this.sysUpTime = sysUpTime;
  }

  public Timestamp getSysUpTime() {
    return this.sysUpTime;
  }

  public void setIsSNMPEnable(String isSNMPEnable) {
    this.isSNMPEnable = isSNMPEnable;
  }

  public String getIsSNMPEnable() {
    return this.isSNMPEnable;
  }

  public void setCodeOfSNMPFlag(int codeOfSNMPFlag) {
    this.codeOfSNMPFlag = codeOfSNMPFlag;
  }

  public int getCodeOfSNMPFlag() {
    return this.codeOfSNMPFlag;
  }

  // cellular mode

  public int getCellularMode() {
    return cellularMode;
  }

  /**
   * Keeps cellularModeStr in step with the code through ValueDefinition; setOnLine(false) calls
   * this with 0.
   */
  public void setCelluarMode(int cellularMode) {
    this.cellularMode = cellularMode;
    this.cellularModeStr =  ValueDefinition.getCellularModeString(cellularMode);
  }

  public String getCellularStr() {
    return this.cellularModeStr;
  }

  public String getPhoneNumber() {
    return this.phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  public CapInfo getCap() {
    return cap;
  }

  public void setCap(CapInfo cap) {
    this.cap = cap;
  }

}
