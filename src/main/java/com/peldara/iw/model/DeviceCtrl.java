/*
 * Wraps one Device with the bookkeeping kept around it: service and service-forwarding maps, each
 * keyed by its entry's port identify string, and the flags add2Db, add2Req and add2AWS. setAdd2Db
 * also copies its flag into the Device's new-device check, and updateDeviceNodeOnLineStatus
 * refreshes the Device's online flag from its management link.
 */
package com.peldara.iw.model;

import java.util.concurrent.ConcurrentHashMap;

public class DeviceCtrl {

  /**
   * Wall-clock milliseconds at the moment this control was created.
   */
  public long startTime = System.currentTimeMillis();

  /** device basic info **/

  private Device deviceData = null;

  /** if true this contorl will be added to database **/
  private boolean add2Db = true;
  private boolean add2Req = false;

  private boolean add2AWS = false;

  private ConcurrentHashMap<String, DeviceService> serviceMap = new ConcurrentHashMap<String, DeviceService>();
  private ConcurrentHashMap<String, ServiceForwarding> serviceForwardingMap = new ConcurrentHashMap<String, ServiceForwarding>();

  /**
   * Compares a port against the device's port 0 data and cmd ports and its telnet port; when none
   * are assigned these read 0, so port 0 matches. Returns false when no device is set.
   */
  public boolean isPortMarked(int port) {

    if (deviceData == null) {
      return false;
    }

    if (deviceData.getDataPort(0) == port) {
      return true;
    }

    if (deviceData.getCmdPort(0) == port) {
      return true;
    }

    if (deviceData.getTelnetPort() == port) {
      return true;
    }

    return false;
  }

  public Device getDeviceData() {
    return deviceData;
  }

  public void setDeviceData(Device deviceNode) {
    this.deviceData = deviceNode;
  }

  public boolean isAdd2Db() {
    return add2Db;
  }

  /**
   * The flag is mirrored into the Device's new-device check only when a device is already
   * attached; a device set afterwards keeps its own value.
   */
  public void setAdd2Db(boolean add2Db) {
    this.add2Db = add2Db;
    if (this.deviceData != null) {
      this.deviceData.setNewDeviceCheck(add2Db);
    }
  }

  public ConcurrentHashMap<String, ServiceForwarding>getServiceForwardingMap() {
    return serviceForwardingMap;
  }

  public ConcurrentHashMap<String, DeviceService> getServiceMap() {
    return serviceMap;
  }

  /**
   * A new entry with the same port identify replaces the earlier one.
   */
  public void setServiceForward2Map(ServiceForwarding serForward) {
    synchronized (this.serviceForwardingMap) {
      serviceForwardingMap.put(serForward.getPortIdentify(), serForward);
    }
    return;
  }

  /**
   * Keys of three characters or fewer return false without touching the map; any longer key
   * returns true whether or not an entry was removed.
   */
  public boolean delServiceForwardFromMap(ServiceForwarding serForward) {

    String keyId = serForward.getPortIdentify();
    if (keyId.length() <= 3) {
      return false;
    }

    synchronized (serviceForwardingMap) {
      if (serviceForwardingMap.containsKey(keyId)) {
        serviceForwardingMap.remove(keyId);
        return true;
      } else {
        return true;
      }
    }
  }

  /**
   * set device service to Map(ServiceMap)
   */
  public void setDeviceService2Map(DeviceService devServ) {

    synchronized (serviceMap) {
      serviceMap.put(devServ.getPortIdentify(), devServ);
    }
    return;
  }

  /**
   * Marks the device online when its management connection is up, offline otherwise.
   */
  public void updateDeviceNodeOnLineStatus() {
    // Unlike detectStatus, this changes only the online flag and leaves the port status texts as
    // they are.
    Device device = this.getDeviceData();
    if (device == null) {
      return;
    }

    if (!device.isManagementConnected()) {

      device.setOnLine(false);
    } else {
      device.setOnLine(true);
    }
  }

  public boolean isAdd2Req() {
    return add2Req;
  }

  public void setAdd2Req(boolean add2Req) {
    this.add2Req = add2Req;
  }

  public boolean isAdd2AWS() {
    return add2AWS;
  }

  public void setAdd2AWS(boolean add2aws) {
    add2AWS = add2aws;
  }
}
