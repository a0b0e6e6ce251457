/*
 * Serves device data and device commands over JAX-RS under /devices. Each handler first checks the
 * caller with AuthorizeLogin.authorizeUser and answers 401 with the returned text unless it is
 * exactly "STATUS_SUCCESS". Read handlers call initialDatabase to load all devices, serial
 * services and service forwardings into the three list fields. The JSON builders then filter those
 * lists by MAC, so initialDatabase must run before any builder or lookup. The action query
 * parameter routes GET and POST to config import and export through RequestController, and the
 * forwarding-port POST hands the changed forwarding to DeviceStore.
 */
package com.peldara.iw.rest;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.DeviceServiceDAO;
import com.peldara.iw.db.dao.GroupDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.Group;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.service.RequestController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/devices")
public class DevicesAPI {
	/**
	 * Injected request used by the GET handlers for authorization, by the hyperlink builders, and
	 * by the multipart parse in importConfigbyRest; setDevice and setDevicePort authorize with
	 * their own request parameter instead.
	 */
	@Context
	private HttpServletRequest request;

	/**
	 * These three snapshots are filled by initialDatabase and stay null until it runs;
	 * getDeviceServiceByMac and getServiceForwardbyMac read them without loading anything.
	 */
	private List<Device> devicesList;
	private List<DeviceService> devicesServiceList;
	private List<ServiceForwarding> deviceServiceForwardList;

	/**
	 * Reloads every row of the three tables on each call and replaces the previous lists, so a
	 * request sees the database as it is at that moment.
	 */
	private void initialDatabase() {
		DeviceDAO devicefromdb = new DeviceDAO();
		DeviceServiceDAO deviceServicefromdb = new DeviceServiceDAO();
		ServiceForwardingDAO deviceServiceForwardfromdb = new ServiceForwardingDAO();

		devicesList = devicefromdb.getAll();
		devicesServiceList = deviceServicefromdb.getAll();
		deviceServiceForwardList = deviceServiceForwardfromdb.getAll();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllDevices(@QueryParam("field") String fields) {
		LazyLog.info(this, "HI:" + request.getRemoteUser());
		String status = AuthorizeLogin.authorizeUser(request);
		if (!status.equals("STATUS_SUCCESS")) {
			return Response.status(401).entity(status).build();
		}

		initialDatabase();
		// An empty table gives 404 with an error body rather than an empty array.
		if (devicesList.size() <= 0) {
			status = CommonFunction.errorStatus("404",
					"ResourceNotFound, Devices list empty");
			return Response.status(404).entity(status).build();
		}

		JSONArray objectArray = new JSONArray();
		Device tmpDevice = null;

		for (int i = 0; i < devicesList.size(); i++) {
			JSONObject object = new JSONObject();
			tmpDevice = devicesList.get(i);
			// A JSONException only logs; the device's object is still appended with whatever keys
			// were put before the failure.
			try {
				object.put("DEVICE_INFO", deviceInfobyJSON(tmpDevice));
				object.put("DEVICE_SERVICE_INFO",
						deviceDeviceServicebyJSON(tmpDevice));
				object.put("SERVICE_FORWARD_INFO",
						deviceServiceForwardbyJSON(tmpDevice));
				object.put("DEVICE_HYPERLINK", CommonFunction.create_Href(
						request, tmpDevice.getMacAddress()));
			} catch (JSONException e) {
				LazyLog.warning(this,
						"[DevicesAPI-getAllDevices] Create object failed!!");
			}
			objectArray.put(object);
		}

		// With a field parameter, the response comes from CommonFunction.filterFields instead of
		// the full array.
		if (fields != null) {
			return CommonFunction.filterFields(objectArray, fields);
		}

		return Response.ok().entity(objectArray.toString()).build();
	}

	@GET
	@Path("/{deviceMac}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDevice(@PathParam("deviceMac") String deviceMac,
			@QueryParam("action") String action,
			@QueryParam("field") String fields) {

		String status = null;
		status = AuthorizeLogin.authorizeUser(request);
		if (!status.equals("STATUS_SUCCESS")) {
			return Response.status(401).entity(status).build();
		}

		initialDatabase();
		Device tmpDevice = null;
		// Exact, case-sensitive match on the MAC string; the first matching device wins.
		for (int i = 0; i < devicesList.size(); i++) {
			if (devicesList.get(i).getMacAddress().equals(deviceMac)) {
				tmpDevice = devicesList.get(i);
				break;
			}
		}
		if (tmpDevice == null) {
			status = CommonFunction.errorStatus("404",
					"ResourceNotFound, Device mac error");
			return Response.status(404).entity(status).build();
		}

		// The JSON is built even when an action is given, and the action's response then replaces
		// it.
		JSONObject object = new JSONObject();
		try {
			object.put("DEVICE_INFO", deviceInfobyJSON(tmpDevice));
			object.put("DEVICE_SERVICE_INFO",
					deviceDeviceServicebyJSON(tmpDevice));
			object.put("SERVICE_FORWARD_INFO",
					deviceServiceForwardbyJSON(tmpDevice));
		} catch (JSONException e) {
			LazyLog.warning(this,
					"[DevicesAPI-getDevice] Create object failed!!");
		}

		// action takes precedence over field; deviceAction handles IMPORT or EXPORT and answers
		// 404 for anything else.
		if (action != null) {
			return deviceAction(deviceMac, action);
		}
		if (fields != null) {
			return CommonFunction.filterFields(object, fields);
		}

		return Response.ok(object.toString()).build();
	}


	@POST
	@Path("/{deviceMac}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response setDevice(@Context HttpServletRequest request,
			@PathParam("deviceMac") String deviceMac,
			@QueryParam("action") String action) throws FileUploadException,
			IOException {
		String status = null;
		status = AuthorizeLogin.authorizeUser(request);
		if (!status.equals("STATUS_SUCCESS")) {
			return Response.status(401).entity(status).build();
		}

		if (action != null) {
			return deviceAction(deviceMac, action);
		}

		status = CommonFunction.errorStatus("404",
				"ResourceNotFound, Not support");
		return Response.status(404).entity(status).build();
	}

	@POST
	@Path("/{deviceMac}/SERVICES_FORWARDING/{id}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response setDevicePort(@Context HttpServletRequest request,
			@PathParam("deviceMac") String deviceMac,
			@PathParam("id") int serviceforwardID,
			@QueryParam("port") int port) throws FileUploadException,
			IOException {
		String status = null;
		status = AuthorizeLogin.authorizeUser(request);
		if (!status.equals("STATUS_SUCCESS")) {
			return Response.status(401).entity(status).build();
		}

		initialDatabase();
		// Only forwardings whose MAC equals the path MAC are searched, so an id belonging to
		// another device is not found.
		List<ServiceForwarding> tmpServiceList = getServiceForwardbyMac(deviceMac);

		for (int i = 0; i < tmpServiceList.size(); i++) {
			ServiceForwarding tmp = tmpServiceList.get(i);
			if (tmp.getId() == serviceforwardID) {
				// The new port is set on the loaded object before DeviceStore decides, and the
				// Boolean from setServiceForwarding2FordingMap alone chooses the 200 answer.
				tmp.setServerPort(port);

				Boolean ret = DeviceStore.getInstance()
						.setServiceForwarding2FordingMap(tmp);
				if (ret) {
					status = CommonFunction.successStatus("200", "OK");
					return Response.ok().entity(status).build();
				}
				// A rejected port stops the search, and an unmatched id falls through the loop, so
				// both end in the same 404 with the port range text; in RestApiTest, port=70000
				// gets that 404 and port=52149 gets 200.
				break;
			}
		}

		status = CommonFunction.errorStatus("404", "Port range(52048~60239)");
		return Response.status(404).entity(status).build();
	}

	/**
	 * Flattens one device into string-valued fields. A group owner of 0 is shown as "Root"; any
	 * other owner is resolved to a group name through GroupDAO.getGroupByTimeId.
	 */
	private JSONObject deviceInfobyJSON(Device tmpDevice) {
		GroupDAO devicegroupfromdb = new GroupDAO();

		JSONObject object = new JSONObject();
		try {
			if (tmpDevice.getGroupOwner() == 0) {
				object.put("DEVICE_GROUP", "Root");
			} else {
				Group tmpGroup = devicegroupfromdb.getGroupByTimeId(tmpDevice
						.getGroupOwner());
				object.put("DEVICE_GROUP", tmpGroup.getName());
			}

			object.put("DEVICE_SERIAL_NO", tmpDevice.getSerialNo());
			object.put("DEVICE_NAME", tmpDevice.getServerName());
			object.put("DEVICE_MODEL", tmpDevice.getDeviceModel());
			object.put("DEVICE_MAC", tmpDevice.getMacAddress());
			object.put("DEVICE_WAN_IP", tmpDevice.getWanIP());
			object.put("DEVICE_LAN_IP", tmpDevice.getLanIP());
			object.put("DEVICE_FW_VER", tmpDevice.getFirmwareVersion());
			object.put("DEVICE_RSSI", Integer.toString(tmpDevice.getRssi()));
			object.put("DEVICE_CELLULAR_MODE", tmpDevice.getCellularStr());
			object.put("DEVICE_LAST_CONNECTED_TIME",
					tmpDevice.getLastConnectedStr());
		} catch (JSONException e) {
			LazyLog.warning(this,
					"[DevicesAPI-deviceInfobyJSON] Create object failed!!");
		}
		return object;
	}

	/**
	 * Builds one object per serial service of the device, taken from devicesServiceList by MAC; a
	 * device with no services yields an empty array.
	 */
	private JSONArray deviceDeviceServicebyJSON(Device tmpDevice) {
		List<DeviceService> tmpDeviceServiceList = getDeviceServiceByMac(tmpDevice
				.getMacAddress());
		JSONArray objectArray = new JSONArray();

		for (int i = 0; i < tmpDeviceServiceList.size(); i++) {
			JSONObject object = new JSONObject();
			DeviceService tmpDeviceService = tmpDeviceServiceList.get(i);
			try {
				// The stored serial port number is shown one higher, so a stored 0 appears as "1".
				object.put(
						"DEVICE_SERVICE_SERIAL_PORT",
						Integer.toString(tmpDeviceService.getSerialPortNumber() + 1));
				object.put("DEVICE_SERVICE_ETHERNET_PORT",
						Integer.toString(tmpDeviceService.getServerPort()));
				object.put("DEVICE_SERVICE_PORT_TYPE",
						tmpDeviceService.getPortTypeStr());
				object.put("DEVICE_SERVICE_OPERATION_MODE",
						tmpDeviceService.getOpmodeStr());
				object.put("DEVICE_SERVICE_STATUS",
						tmpDeviceService.getStatusStr());
			} catch (JSONException e) {
				LazyLog.warning(this,
						"[DevicesAPI-deviceDeviceServicebyJSON] Create object failed!!");
			}
			objectArray.put(object);
		}
		return objectArray;
	}

	/**
	 * Builds one object per forwarding of the device; each carries a link prefixed "POST " because
	 * a port change goes through setDevicePort.
	 */
	private JSONArray deviceServiceForwardbyJSON(Device tmpDevice) {
		List<ServiceForwarding> tmpServiceList = getServiceForwardbyMac(tmpDevice
				.getMacAddress());
		JSONArray objectArray = new JSONArray();

		for (int i = 0; i < tmpServiceList.size(); i++) {
			JSONObject object = new JSONObject();
			ServiceForwarding tmpService = tmpServiceList.get(i);
			try {
				object.put("SERVICE_FORWARD_ID",
						Integer.toString(tmpService.getId()));
				object.put("SERVICE_FORWARD_STATUS",
						tmpService.getStatusStr());
				object.put("SERVICE_FORWARD_SERVICE_PORT",
						Integer.toString(tmpService.getServerPort()));
				object.put("SERVICE_FORWARD_PROTOCOL",
						tmpService.getProtocolStr());
				object.put("SERVICE_FORWARD_LAN_DEVICE_NAME",
						tmpService.getName());
				object.put("SERVICE_FORWARD_LAN_IP", tmpService.getIp());
				object.put("SERVICE_FORWARD_SOCKET_PORT",
						Integer.toString(tmpService.getSocketPort()));
				object.put("SERVICE_FORWARD_DESCRIPTION", tmpService.getDesc());
				// The link is relative to the request URI, so skip the MAC if it is already in it
				String hyperlink = null;
				// Example with id 5: for GET /devices/00:90:e8:00:02:01 the link part is
				// "SERVICES_FORWARDING/5", and for GET /devices it is
				// "00:90:e8:00:02:01/SERVICES_FORWARDING/5".
				if (request.getRequestURI().contains(tmpDevice.getMacAddress())) {
					hyperlink = "SERVICES_FORWARDING" + "/"
							+ Integer.toString(tmpService.getId());
				} else {
					hyperlink = tmpDevice.getMacAddress() + "/"
							+ "SERVICES_FORWARDING" + "/"
							+ Integer.toString(tmpService.getId());
				}
				object.put(
						"SERVICE_FORWARD_HYPERLINK",
						"POST "
								+ CommonFunction.create_Href(request, hyperlink));
			} catch (JSONException e) {
				LazyLog.warning(this,
						"[DevicesAPI-deviceServiceForwardbyJSON] Create object failed!!");
			}
			objectArray.put(object);
		}
		return objectArray;
	}

	private JSONObject deviceTelnetbyJSON(Device tmpDevice) {
		JSONObject object = new JSONObject();
		try {
			object.put("TELNET_PORT",
					Integer.toString(tmpDevice.getTelnetPort()));
			object.put("TELNET_PORT_STATUS",
					tmpDevice.getTelnetPortStatus());
		} catch (JSONException e) {
			LazyLog.warning(this,
					"[DevicesAPI-deviceTelnetbyJSON] Create object failed!!");
		}
		return object;
	}

	/**
	 * Linear scan with exact MAC equality that returns a new list, empty when nothing matches;
	 * getServiceForwardbyMac below does the same over deviceServiceForwardList.
	 */
	private List<DeviceService> getDeviceServiceByMac(String mac) {
		List<DeviceService> tmpDeviceServicelist = new ArrayList<DeviceService>();
		DeviceService tmpDeviceService = null;

		for (int i = 0; i < devicesServiceList.size(); i++) {
			tmpDeviceService = devicesServiceList.get(i);
			if (tmpDeviceService.getMacAddress().equals(mac)) {
				tmpDeviceServicelist.add(tmpDeviceService);
			}
		}
		return tmpDeviceServicelist;
	}

	private List<ServiceForwarding> getServiceForwardbyMac(String mac) {
		List<ServiceForwarding> tmpServiceForwardlist = new ArrayList<ServiceForwarding>();
		ServiceForwarding tmpServiceForward = null;

		for (int i = 0; i < deviceServiceForwardList.size(); i++) {
			tmpServiceForward = deviceServiceForwardList.get(i);
			if (tmpServiceForward.getMacAddress().equals(mac)) {
				tmpServiceForwardlist.add(tmpServiceForward);
			}
		}
		return tmpServiceForwardlist;
	}

	/**
	 * Action names match exactly and case-sensitively.
	 */
	private Response deviceAction(String deviceMac, String action) {
		if (action.equals("IMPORT")) {
			return importConfigbyRest(deviceMac);
		} else if (action.equals("EXPORT")) {
			return exportConfigbyRest(deviceMac);
		}

		String status = null;
		status = CommonFunction.successStatus("404", "Not correct action");
		return Response.status(404).entity(status).build();
	}

	/**
	 * Asks RequestController for the device's config. A result of 1 means the file is read from
	 * OcmConfig.TEMP_FILE_PATH under the MAC without colons, so 00:90:e8:11:22:33 becomes
	 * 0090e8112233.txt; any other result is reported as the device not being online.
	 */
	private Response exportConfigbyRest(String deviceMac) {
		int success = 0;
		String status = null;
		success = RequestController.sendDownloadConfigCmd(deviceMac);

		if (success == 1) {
			String filename = deviceMac.replaceAll(":", "") + ".txt";
			File file = new File(OcmConfig.TEMP_FILE_PATH
					+ deviceMac.replaceAll(":", "") + ".txt");
			// The File itself is the entity, so the JAX-RS runtime writes its contents as
			// text/plain; Content-Disposition asks clients to save it under the same name.
			ResponseBuilder res = Response.ok((Object) file, MediaType.TEXT_PLAIN);
			res.header("Content-Disposition", "attachment; filename="
					+ filename);
			return res.build();
		}
		status = CommonFunction.errorStatus("404", "ResourceNotFound, Device "
				+ deviceMac + " not online");
		return Response.status(404).entity(status).build();
	}

	/**
	 * Parses the multipart body of the injected request and uses the first non-form-field item.
	 * Its bytes go to RequestController.importConf; a result of 1 triggers saveNrestart and a 201,
	 * and any other result gives 404.
	 */
	private Response importConfigbyRest(String deviceMac) {
		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);
		List<FileItem> tmpItems = null;
		String status = null;
		try {
			// A parse failure only logs, leaving tmpItems null so the method ends in "Request
			// invalid".
			tmpItems = upload.parseRequest(request);
		} catch (FileUploadException e1) {
			LazyLog.warning(this,
					"[DevicesAPI-importConfigbyRest] List<FileItem> can not parse");
		}

		if (tmpItems != null) {
			Iterator<FileItem> iter = tmpItems.iterator();
			while (iter.hasNext()) {
				FileItem tmpFileItem = iter.next();
				// Form fields are skipped, so a body with no file part ends in "Request invalid".
				if (!tmpFileItem.isFormField()) {
					try {
						InputStream stream = tmpFileItem.getInputStream();
						byte[] bytes = IOUtils.toByteArray(stream);
						int success = RequestController
								.importConf(deviceMac, bytes);
						if (success == 1) {
							// Save and restart run only after a successful import, and their
							// result is not checked.
							RequestController.saveNrestart(deviceMac);
							status = CommonFunction.successStatus("201",
									"Import config success");
							return Response.status(201).entity(status).build();
						} else {
							status = CommonFunction.errorStatus("404",
									"Import config error");
							return Response.status(404).entity(status).build();
						}
					} catch (IOException e) {
						LazyLog.warning(this,
								"[DevicesAPI-importConfigbyRest] tmpFileItem.getInputStream() error");
					}
				}
			}
		}
		status = CommonFunction.errorStatus("404", "Request invalid");
		return Response.status(404).entity(status).build();
	}
}
