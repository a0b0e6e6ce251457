/*
 * Links one device to one group by their ids and the group's GROUP_TIME_ID, and can carry the
 * Device and Group objects themselves. exportXML writes the four ids and the MAC as a DEVICE_GROUP
 * element, and importFromXML reads the same attributes back. The Device and Group objects are
 * neither written nor read.
 */
package com.peldara.iw.model;

import java.io.Serializable;

import org.dom4j.Element;
import org.dom4j.Node;

public class DeviceGroup implements Serializable, XMLIO {

	private static final long serialVersionUID = 1L;

	private int deviceGroupId;

	private int deviceId;

	private int groupId;

	private String macAddress;

	private long groupTimeId;

	private Device device;

	private Group group;

	public DeviceGroup() {
	}

	/**
	 * A null root writes nothing.
	 */
	public void exportXML(Element root) {
		if (null != root) {
			root.addElement("DEVICE_GROUP")
				.addAttribute("DEVICE_GROUP_ID", String.valueOf(deviceGroupId))
				.addAttribute("DEVICE_ID", String.valueOf(deviceId))
				.addAttribute("GROUP_ID", String.valueOf(groupId))
				.addAttribute("DEVICE_MACADDRESS", macAddress)
				.addAttribute("GROUP_TIME_ID", String.valueOf(groupTimeId));
		}
	}

	/**
	 * The MAC is read first, then the numbers in attribute order. A missing or non-numeric
	 * attribute makes parsing throw at that point and the exception is swallowed, so that field
	 * and the ones after it keep their previous values.
	 */
	public void importFromXML(Node node) {
		try {
			macAddress = node.valueOf("@DEVICE_MACADDRESS");
			deviceGroupId = Integer.parseInt(node.valueOf("@DEVICE_GROUP_ID"));
			deviceId = Integer.parseInt(node.valueOf("@DEVICE_ID"));
			groupId = Integer.parseInt(node.valueOf("@GROUP_ID"));
			groupTimeId = Long.parseLong(node.valueOf("@GROUP_TIME_ID"));
		} catch (Exception e) {}
	}

	public int getDeviceGroupId() {
		return deviceGroupId;
	}

	public void setDeviceGroupId(int deviceGroupId) {
		this.deviceGroupId = deviceGroupId;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public long getGroupTimeId() {
		return groupTimeId;
	}

	public void setGroupTimeId(long groupTimeId) {
		this.groupTimeId = groupTimeId;
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * Sets the Device returned by getDevice.
	 */
	public void setDeivce(Device device) {
		this.device = device;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
}
