/*
 * Shared helpers for REST responses. They keep only a comma-separated list of fields from JSON
 * objects, build small status JSON strings, and make hyperlinks from the request URL. filterFields
 * returns a JAX-RS Response with status 200 and the filtered JSON. At the first element or field
 * it cannot read, it returns 404 and drops the partial result. errorStatus supplies the error
 * bodies that AuthorizeLogin returns.
 */
package com.peldara.iw.rest;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonFunction {
	
	/**
	 * Example: fields "a,b" over [{a:1,b:2,c:3}] gives [{"a":1,"b":2}]. Names are split on commas
	 * with no trimming, so "a, b" looks up " b" and gets a 404.
	 */
	public static Response filterFields(JSONArray objectArray,String fields){
		
		List<String> queryfield = Arrays.asList(fields.split(","));										     
		JSONArray queryobjectArray = new JSONArray();
			for (int i = 0; i < objectArray.length(); i++) {
				JSONObject queryObject = new JSONObject();
				JSONObject object = null;

			  try {
				  object = objectArray.getJSONObject(i);
			  } catch (JSONException e1) {
				 // An element that is not a JSON object ends the whole call with a plain-text 404.
				 return Response.status(404).entity("Cannot filter out fields, try again later").build();
			  }
			  for(int j=0;j<queryfield.size();j++){
				  try {
					    String tmpKey = queryfield.get(j);
						queryObject.put(tmpKey, object.get(tmpKey));
					} catch (JSONException e) {
						
						  String status = null;
					      status = CommonFunction.errorStatus(
									"404", queryfield.get(j) +
									" field not found");
					      return Response.status(404).entity(status).build();
					}
					
			  }
			  queryobjectArray.put(queryObject);			  
			}
			return Response.status(200).entity(queryobjectArray.toString()).build();
	}
	
	/**
	 * Same filtering for a single object. A missing field returns 404 with an errorStatus body
	 * naming that field.
	 */
	public static Response filterFields(JSONObject object,String fields){

		 List<String> queryfield = Arrays.asList(fields.split(","));										     
		 JSONObject queryObject = new JSONObject();
					
		  for(int j=0;j<queryfield.size();j++){
			  try {		    
					String tmpKey = queryfield.get(j);
					queryObject.put(tmpKey, object.get(tmpKey));
				} catch (JSONException e) {			
					  String status = null;
				      status = CommonFunction.errorStatus(
								"404", queryfield.get(j) +
								" field not found");
				      return Response.status(404).entity(status).build();
				}
				
		  } 		  
		return Response.status(200).entity(queryObject.toString()).build();
	}
	
	/**
	 * Builds {ERROR_STATUS_CODE: code, ERROR_REASON: reason} as a JSON string. If a put fails, the
	 * stack trace is printed and whatever was built so far is returned.
	 */
	public static String errorStatus(String code, String reason) {
		JSONObject object = new JSONObject();
		try {
			object.put(Constant.ERROR_STATUS_CODE, code);
			object.put(Constant.ERROR_REASON, reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

	public static String successStatus(String code, String reason) {
		JSONObject object = new JSONObject();
		try {
			object.put(Constant.SUCCESS_STATUS_CODE, code);
			object.put(Constant.SUCCESS_REASON, reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
	/**
	 * Adds a slash before tmp only if the URL does not already end in one. For example, .../users
	 * with 5 gives .../users/5.
	 */
	public static String create_Href(HttpServletRequest request,String tmp){
	    StringBuffer URL = request.getRequestURL();
	    if (URL.substring(URL.length()-1,URL.length()).equals("/"))
		    return URL + tmp;
	    else
	    		return URL + "/" + tmp;
	}
	
	public static String create_Href(HttpServletRequest request,String tmp,String filterFrom,String filterTO)
	{
		String URL = request.getRequestURL().toString();
		// String.replace swaps every match, not just the first, before tmp is added.
		URL = URL.replace(filterFrom, filterTO);
		if (URL.substring(URL.length()-1,URL.length()).equals("/"))
		    return URL + tmp;
	    else
	    		return URL + "/" + tmp;		  
	}

}
