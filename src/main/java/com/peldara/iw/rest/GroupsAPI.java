/*
 * Serves GET /groups as a JSON array in which each stored group, plus one extra catch-all group,
 * lists the devices assigned to it. getAllGroups first checks the caller through AuthorizeLogin
 * and only then calls initialDatabase. That call fills the two list fields that
 * getGroupDevicesbyJSON scans for each group. Callers get 401 with the status text on failure, or
 * the array, filtered by the optional field parameter.
 */
package com.peldara.iw.rest;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.GroupDAO;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.Group;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/groups")
public class GroupsAPI {
	@Context private HttpServletRequest request;
	
	/**
	 * Both lists are refilled by initialDatabase at the start of each authorized request, and
	 * getGroupDevicesbyJSON reads them afterwards.
	 */
	private List<Device> devicesList;
	private List<Group> groupsList;
	
	private void initialDatabase(){
		GroupDAO groupfromdb = new GroupDAO();
		DeviceDAO devicefromdb = new DeviceDAO();
		
		groupsList = groupfromdb.getAll();
		devicesList = devicefromdb.getAll();
		
		// Extra group with time id 0 collects devices that have no group owner
		Group tmpGroup = new Group("NOT_CLASSIFY");
		tmpGroup.setTime_id(0L);
		groupsList.add(tmpGroup);
	}
	
	@GET
	@Produces("application/json")
	public Response getAllGroups(@QueryParam("field") String fields){
		JSONObject object;
		JSONArray objectArray;		
		String status = null;

		status = AuthorizeLogin.authorizeUser(request);
		
		// Any status other than this exact string is sent back unchanged as the 401 body.
		if(status.equals("STATUS_SUCCESS")){
			initialDatabase();			
			objectArray = new JSONArray();
			
			for(int i = 0; i < groupsList.size(); i++){
				object = new JSONObject();
				
				try {
					object.put("GROUP_NAME", groupsList.get(i).getName());
					object.put("GROUP_DEVICES", getGroupDevicesbyJSON(groupsList.get(i)));
				} catch (JSONException e) {
					// The object is still appended, so a group whose fields failed to serialize
					// appears with whatever keys were set before the exception.
					LazyLog.warning(this, "[GroupsAPI] Create object failed!!");
				}
				
				objectArray.put(object);
			}
			
			if(fields != null){
				// When fields is given, building the response is left to
				// CommonFunction.filterFields.
				return CommonFunction.filterFields(objectArray, fields);
			}else{
				return Response.status(200).entity(objectArray.toString()).build();
			}
		}else{
			return Response.status(401).entity(status).build();
		}
	}
	
	private JSONArray getGroupDevicesbyJSON(Group tmpGroup) throws JSONException{
		JSONObject object;
		JSONArray objectarray = new JSONArray();
		
		long tmpOWNERID;
		System.out.println(devicesList.size() + "/" + tmpGroup.getTime_id());
		// A full scan of all devices for each group, so the cost grows with groups times devices.
		for(int i=0; i< devicesList.size(); i++){
			tmpOWNERID = devicesList.get(i).getGroupOwner();
			// A device matches by exact long equality between its owner and the group's time id,
			// so a device whose owner is 0 lands in the NOT_CLASSIFY entry.
			if(tmpOWNERID == tmpGroup.getTime_id()){
				object = new JSONObject();
				object.put("DEVICE_MAC", devicesList.get(i).getMacAddress());
				object.put("DEVICE_HYPERLINK", CommonFunction.create_Href(request, devicesList.get(i).getMacAddress(), "groups" ,"devices"));
				objectarray.put(object);
			}
		}
		
		return objectarray;
	}
}
