/*
 * Holds one key and value setting with its id, read from and written to a PROPERTY element.
 * PortField lists the keys of the user port range settings.
 */
package com.peldara.iw.model;

import java.io.Serializable;

import org.dom4j.Element;
import org.dom4j.Node;

public class Property implements Serializable, XMLIO {

	private static final long serialVersionUID = 1L;

	// the user port range keys, in the order of RequestController.getPortRange
	public static String[] PortField = {
		"TELNET_PORT_START",
		"TELNET_PORT_END",
		"DATA_PORT_START",
		"DATA_PORT_END",
		"CMD_PORT_START",
		"CMD_PORT_END",
		"SERVICE_PORT_START",
		"SERVICE_PORT_END"
	};

	private int id;

	private String key;

	private String value;

	public Property() {
	}

	/**
	 * A null root writes nothing.
	 */
	public void exportXML(Element root) {
		if (null != root) {
			root.addElement("PROPERTY")
				.addAttribute("PROPERTY_ID", String.valueOf(id))
				.addAttribute("P_KEY", key)
				.addAttribute("P_VALUE", value);
		}
	}

	/**
	 * Key and value are read first and come back empty when the attribute is missing. The id is
	 * parsed last, so a bad PROPERTY_ID leaves id unchanged while key and value are already set,
	 * and the exception is dropped.
	 */
	public void importFromXML(Node node) {
		try {
			key = node.valueOf("@P_KEY");
			value = node.valueOf("@P_VALUE");
			id = Integer.parseInt(node.valueOf("@PROPERTY_ID"));
		} catch (Exception e) {}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
