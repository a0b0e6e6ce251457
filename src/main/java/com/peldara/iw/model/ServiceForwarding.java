/*
 * Describes one forwarding entry: a remote endpoint (ip, port, protocol) reached through a parent
 * device named by its MAC, plus a local server port, name, description and status. The setters for
 * status, protocol and parentMac also update the matching text or upper-case copy. importFromXML
 * assigns fields directly, so those companion fields keep whatever values they had. Entries are
 * saved and restored as VIRTUAL_SOCKET elements in a dom4j tree, and getPortIdentify gives the
 * comma-joined key for an entry.
 */
package com.peldara.iw.model;

import java.io.Serializable;

import org.dom4j.Element;
import org.dom4j.Node;

public class ServiceForwarding implements Serializable, XMLIO {

	private int id;

	private String name;

	private String mac;

	private int port;

	private String ip;

	private String desc;

	/**
	 * the MAC address of the parent device
	 */
	private String parentMac;

	/**
	 * Upper-case copy of parentMac, filled by setParentMac.
	 */
	private String parentMacUpperCase;
	
	private int serverPort;

	/**
	 * server protocol
	 */
	private int protocol;

	private String protocolStr;

	/**
	 * the status of ServiceForwarding
	 */
	private int status=0;// default is Closed

	private String statusStr="Closed";

	private byte uniqueId;
	
	private boolean add2Db = true;

	public byte getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(byte uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getPortIdentify() {
		return genreatePortIdentify(parentMac,protocol,ip,port);
	}
	
	public static String genreatePortIdentify(String mac,int proto,String ipAdddr,int remotePort) {
		return mac + "," + String.valueOf(proto) + "," + ipAdddr + "," + String.valueOf(remotePort);
	}

	public String getStatusStr() {
		return statusStr;
	}

	public void setStatusStr(String statusStr) {
		this.statusStr = statusStr;
	}
	
	/**
	 * Only 0, 1 and 2 have text. Any other value stores the number but keeps the previous
	 * statusStr.
	 */
	public void setStatus(int status) {
		this.status = status;
		switch (status) {
			case 0:
				this.statusStr = "Closed";
				break;
			case 1:
				this.statusStr = "Registered";
				break;
			case 2:
				this.statusStr = "Connected";
				break;
		}
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
		// 1 maps to TCP and 0 maps to UDP. Any other value leaves protocolStr unchanged, which is
		// null on a new object.
		if(protocol == 1)
			this.protocolStr = "TCP";
		else if(protocol == 0)
			this.protocolStr = "UDP";
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getParentMac() {
		return parentMac;
	}

	public void setParentMac(String parentMac) {
		this.parentMac = parentMac;
		// A null parentMac throws NullPointerException here, after the field itself has already
		// been assigned.
		this.parentMacUpperCase = parentMac.toUpperCase();
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getSocketPort() {
		return port;
	}

	public void setSocketPort(int port) {
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * status, protocolStr, uniqueId and parentMacUpperCase are not written, so an entry rebuilt
	 * from this element keeps their default or earlier values.
	 */
	public void exportXML(Element root) {
		if (null != root) {
			root.addElement("VIRTUAL_SOCKET")
				.addAttribute("VIRTUAL_ID", String.valueOf(id))
				.addAttribute("DEVICE_NAME", name)
				.addAttribute("MAC", mac)
				.addAttribute("PORT", String.valueOf(port))
				.addAttribute("IP", ip)
				.addAttribute("DEVICE_DESC", desc)
				.addAttribute("PARENT_MAC", parentMac)
				.addAttribute("SERVER_PORT", String.valueOf(serverPort))
				.addAttribute("PROTOCOL", String.valueOf(protocol));
		}
	}

	/**
	 * Attributes are read in order, and the first missing or non-numeric number ends the import
	 * silently, leaving that field and the later ones unchanged. protocolStr and
	 * parentMacUpperCase are not derived here.
	 */
	public void importFromXML(Node node) {
		try {
			id = Integer.parseInt(node.valueOf("@VIRTUAL_ID"));
			name = node.valueOf("@DEVICE_NAME");
			mac = node.valueOf("@MAC");
			port = Integer.parseInt(node.valueOf("@PORT"));
			ip = node.valueOf("@IP");
			desc = node.valueOf("@DEVICE_DESC");
			parentMac = node.valueOf("@PARENT_MAC");
			serverPort = Integer.parseInt(node.valueOf("@SERVER_PORT"));
			protocol = Integer.parseInt(node.valueOf("@PROTOCOL"));
		} catch (Exception e) {}
	}

	public String getParentMacUpperCase() {
		return parentMacUpperCase;
	}

	public void setParentMacUpperCase(String parentMacUpperCase) {
		this.parentMacUpperCase = parentMacUpperCase;
	}

	public boolean isAdd2Db() {
		return add2Db;
	}

	public void setAdd2Db(boolean add2Db) {
		this.add2Db = add2Db;
	}
	
}
