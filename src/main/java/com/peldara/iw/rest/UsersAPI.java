package com.peldara.iw.rest;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.dao.GroupDAO;
import com.peldara.iw.db.dao.UserDAO;
import com.peldara.iw.db.dao.UserGroupDAO;
import com.peldara.iw.model.Group;
import com.peldara.iw.model.User;
import com.peldara.iw.model.UserGroup;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Path("/users")
public class UsersAPI {
	@Context
	private HttpServletRequest request;

	private List<User> usersList;
	private List<Group> groupsList;
	private List<UserGroup> usergroupsList;

	private void initialDatabase() {

		UserDAO userfromdb = new UserDAO();
		UserGroupDAO userGroupfromdb = new UserGroupDAO();
		GroupDAO groupfromdb = new GroupDAO();

		//get all user from database
		usersList = userfromdb.getAll();
		//get all group from database
		groupsList = groupfromdb.getAll();
		//get all usergroup from database
		usergroupsList = userGroupfromdb.getAll();
	}

	@GET  //GET method, the client submits http->get to get the resources of all users
	@Produces(MediaType.APPLICATION_JSON)  //this method returns the result in json format
	public Response getAllUser(@QueryParam("field") String fields) {

		String status = AuthorizeLogin.authorizeUser(request);
		if(!status.equals("STATUS_SUCCESS")){
			return Response.status(401).entity(status).build();
		}

		initialDatabase();

		JSONArray objectArray = new JSONArray();
		User tmpUser = null;

		//Store data of all users into objectArray destination, including user's basic information, user's group information and user's href
		for(int i=0; i<usersList.size(); i++){
			tmpUser = usersList.get(i);
			JSONObject object = new JSONObject();
			try {
				object.put("USER_INFO", userInfobyJSON(tmpUser));
				object.put("USER_HYPERLINK", CommonFunction.create_Href(request, tmpUser.getName()));
				object.put("USER_OWN_GROUPS", userGroupbyJSON(tmpUser));
			} catch (JSONException e) {
				LazyLog.warning(this, "[UserAPI] Create object failed!!");
			}

			objectArray.put(object);
		}

		//if the parameter field is given, only the corresponding fields will be shown
		if(fields!=null){
			return CommonFunction.filterFields(objectArray, fields);
		}

		//return objectArray in Json format
		return Response.status(200).entity(objectArray.toString()).build();
	}

	@GET  //GET method, the client submits http->get to get the resources of the specified user
	@Path("/{userName}")  //user wants to know the information of users whose name is userName
	@Produces(MediaType.APPLICATION_JSON)  //this method returns the result in json format
	public Response getUser(@PathParam("userName") String userName, @QueryParam("field") String fields) {

		String status = null;
		status = AuthorizeLogin.authorizeUser(request);
		if(!status.equals("STATUS_SUCCESS")){
			return Response.status(401).entity(status).build();
		}

		initialDatabase();

		User tmpUser = null;
		for(int i=0; i<usersList.size(); i++){
			if (usersList.get(i).getName().equals(userName)){
				tmpUser = usersList.get(i);
				break;
			}
		}

		//resource not found
		if (tmpUser == null){
			status = CommonFunction.errorStatus("404", "ResourceNotFound, Unknown user name");
			return Response.status(404).entity(status).build();
		}

		JSONObject object = new JSONObject();
		try {
			object.put("USER_INFO", userInfobyJSON(tmpUser));
			object.put("USER_OWN_GROUPS", userGroupbyJSON(tmpUser));
		} catch (JSONException e) {
			LazyLog.warning(this, "[UserAPI] Create object failed!!");
		}

		//if the parameter field is given, only the corresponding fields will be shown
		if(fields != null){
			return CommonFunction.filterFields(object, fields);
		}

		//return object in Json format
		return Response.status(200).entity(object.toString()).build();
	}

	//find out which groups the user belongs to(user-group)
	private JSONArray userGroupbyJSON(User tmpUser) throws JSONException {
		JSONArray objectarray = new JSONArray();
		long userTimeID = tmpUser.getUserTimeId();

		if(tmpUser.getUserPower() == 0){  //The user's authority is admin
			for(int i=0;i<groupsList.size();i++){
				JSONObject object = new JSONObject();
				object.put("USER_OWN_GROUPS_NAME", groupsList.get(i).getName());
				objectarray.put(object);  //the user belongs to this group
			}
			return objectarray;
		}else{ //The user's authority is not admin
			for(int i=0;i<usergroupsList.size();i++){
				//find the user in usergroup
				if(userTimeID == usergroupsList.get(i).getUserTimeId()){
					JSONObject object = new JSONObject();
					long groupTimeID = usergroupsList.get(i).getGroupTimeId();
					//record the name of the group in group where users belong
					for(int j=0;j<groupsList.size();j++){
						if(groupTimeID == groupsList.get(j).getTime_id()){
							object.put("USER_OWN_GROUPS_NAME", groupsList.get(j).getName());
						}
					}
					objectarray.put(object);
				}
			}
		}
		return objectarray;
	}

	//Create JSONObject from tmpUser, including the user name and user role information
	private JSONObject userInfobyJSON(User tmpUser) throws JSONException{
		JSONObject object = new JSONObject();

		String role_power = null;
		switch(tmpUser.getUserPower()){
			case 0:
				role_power = "ADMIN";
				break;
			case 1:
				role_power = "SUPER_USER";
				break;
			case 2:
				role_power = "USER";
				break;
			default:
				break;
		}
		object.put("USER_NAME", tmpUser.getName());
		object.put("USER_ROLE", role_power);
		return object;
	}

}
