/*
 * Serves GET at the API root with a JSON help document and needs no credentials. main puts
 * together three parts from private builders: authorize links for each resource, usage strings and
 * notes. Each builder catches its own JSONException and returns what it managed to add.
 */
package com.peldara.iw.rest;

import com.peldara.iw.LazyLog;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

@Path("")
public class HelpAPI {
	@Context private HttpServletRequest request;
	
	@GET
	@Produces("application/json")
	public Response main(){
		JSONObject object = new JSONObject();
		
		try {
			// The three resources share one link builder, so adding a resource means adding one
			// line here.
			object.put("RESOURCE_USERS", createAuthorizeHref("users"));
			object.put("RESOURCE_DEVICES", createAuthorizeHref("devices"));
			object.put("RESOURCE_GROUPS", createAuthorizeHref("groups"));
			object.put("USAGE", createUsage());
			object.put("NOTE", createNote());
		} catch (JSONException e) {
			LazyLog.warning(this, "[HelpAPI] Create object failed!!");
		}
		
		// Always answers 200, even if a put above failed and the object is partial.
		return Response.ok(object.toString()).build();
	}
	
	private JSONObject createAuthorizeHref(String tmp){		
		JSONObject object = new JSONObject();
		
		try {
			// Each resource gets two links, one under an HTTP/ prefix and one without it; for
			// example, users yields paths for HTTP/users and for users.
			object.put("AUTHORIZE_VIA_HTTP", CommonFunction.create_Href(request, "HTTP/" + tmp));
			object.put("AUTHORIZE_VIA_RESTFUL", CommonFunction.create_Href(request, tmp));
		} catch (JSONException e) {
			LazyLog.warning(this, "[HelpAPI] Create object failed!!");
		}
		
		return object;
	}
	
	private JSONObject createUsage(){
		JSONObject object = new JSONObject();
		
		try {
			// These values are fixed descriptive text returned verbatim; nothing here is parsed or
			// enforced.
			object.put("USAGE_AUTHORIZE", "<VERSION>/<AUTHORIZE>/<RESOURCE> with the header Authorization: Basic <Base64 of user_name:password>");
			object.put("USAGE_FILTER", "<VERSION>/<AUTHORIZE>/<RESOURCE>?field=<field1>,<field2>,<filed3>...");
			object.put("USAGE_ACTION", "<VERSION>/<AUTHORIZE>/<RESOURCE>?action=<action1>; Support import, export.");
			object.put("USAGE_SERVICE_FORWARDING", "<VERSION>/<AUTHORIZE>/<DEVICE_MAC>/SERVICES_FORWARDING/<SERVICES_FORWARDING_ID>?port=<52048~60239>");
			object.put("USAGE_EXMAPLE1", "curl -u admin:password v1/devices?field=DEVICE_INFO");
			object.put("USAGE_EXMAPLE2", "curl -u admin:password v1/devices/00:00:00:00:00:01?action=IMPORT");
			object.put("USAGE_EXMAPLE3", "curl -u admin:password v1/devices/00:00:00:00:00:01/SERVICES_FORWARDING/1234/?port=52049");

		} catch (JSONException e) {
			LazyLog.warning(this, "[HelpAPI] Create object failed!!");
		}
		
		return object;
	}
	
	private JSONObject createNote(){
		JSONObject object = new JSONObject();
		
		try {
			// Keys contain spaces, so clients must read them as quoted JSON keys exactly as
			// written.
			object.put("NOTE 1", "Restful can not use default account and password.");
			object.put("NOTE 2", "Password is the raw password, not its MD5 hashcode");
			object.put("NOTE 3", "Support two HTTP Request Methods: GET and POST. POST method must use enctype=multipart/form-data");
		} catch (JSONException e) {
			LazyLog.warning(this, "[HelpAPI] Create object failed!!");
		}
		
		return object;
	}
}
