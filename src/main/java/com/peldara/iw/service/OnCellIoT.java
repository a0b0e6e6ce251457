/*
 * Wraps an AWS IoT client that creates and updates things carrying IP, RSSI and Online attributes.
 * The constructor loads the "iotprofile" credentials from either the default profile file or the
 * one named in the ini file, and optionally sets the endpoint. getInstance hands out one shared
 * instance, created on first call.
 */
package com.peldara.iw.service;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.Action;
import com.amazonaws.services.iot.model.AttributePayload;
import com.amazonaws.services.iot.model.CreateThingRequest;
import com.amazonaws.services.iot.model.CreateThingResult;
import com.amazonaws.services.iot.model.RepublishAction;
import com.amazonaws.services.iot.model.ResourceAlreadyExistsException;
import com.amazonaws.services.iot.model.UpdateThingRequest;
import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;

public class OnCellIoT {
	
	private AWSIotClient thing;
	private AWSCredentials credentials = null;
	private static OnCellIoT instance = null;
	
	/**
	 * If the constructor throws, instance stays null and the next call tries again; the
	 * constructor is public, so further instances can still be made directly.
	 */
	public static OnCellIoT getInstance()
	{
		if (instance != null)return instance;
		instance = new OnCellIoT();
		return instance;
	}
	
	public OnCellIoT()
	{
		// credentials are loaded from the named profile in the AWS credentials file
        try {
            String file = OcmConfig.getIniData("SERVER", "aws_credentials_file");
            // An empty or missing aws_credentials_file setting falls back to the SDK's default
            // profile file.
            credentials = (file == null || file.isEmpty() ? new ProfileCredentialsProvider("iotprofile")
                    : new ProfileCredentialsProvider(file, "iotprofile")).getCredentials();
            thing = new AWSIotClient(credentials);
            String endpoint = OcmConfig.getIniData("SERVER", "aws_iot_endpoint");
            if (endpoint != null && !endpoint.isEmpty()) thing.setEndpoint(endpoint);
        } catch (Exception e) {
            // Any failure, including a bad endpoint setting, is rethrown as AmazonClientException
            // with the cause attached.
            throw new AmazonClientException(
                    "Cannot load the credentials from the credential profiles file. "
                    + "Please make sure that your credentials file is at the correct "
                    + "location (C:\\Users\\example\\.aws\\credentials), and is in valid format.",
                    e);
        }
        LazyLog.info(this, "AWS IoT credentials OK");
	}
	
	/**
	 * Only builds the payload with IP, MAC and Online entries; nothing is sent.
	 */
	public AttributePayload setAttribute (String IP, String MAC, String flag)
	{
		AttributePayload attribute = new AttributePayload();
		attribute.addAttributesEntry("IP", IP);
		attribute.addAttributesEntry("MAC",MAC);
		attribute.addAttributesEntry("Online",flag);
		return attribute;
	}
	
	public String register(String NAME, String IP,String RSSI, String ONLINE)
	{
		CreateThingRequest req = new CreateThingRequest();
		
		AttributePayload attribute = new AttributePayload();
		attribute.addAttributesEntry("IP",IP);
		attribute.addAttributesEntry("RSSI",RSSI);
		attribute.addAttributesEntry("Online",ONLINE);
		
		req.setThingName(NAME);
		req.setAttributePayload(attribute);
		
		try {
			// Returns the new thing's ARN, or an empty string when a thing with that name already
			// exists; other service errors propagate to the caller.
			CreateThingResult e = thing.createThing(req);
			return e.getThingArn();
		} catch (ResourceAlreadyExistsException e) {
			return "";
		}		
	}
	
	public void updateAWSIot(String NAME,String IP,String RSSI, String ONLINE)
	{
		// The update carries the same three attributes as register.
		UpdateThingRequest updateReq = new UpdateThingRequest();
		updateReq.setThingName(NAME);
		AttributePayload attribute = new AttributePayload();
		
		attribute.addAttributesEntry("IP",IP);
		attribute.addAttributesEntry("RSSI",RSSI);
		attribute.addAttributesEntry("Online",ONLINE);
		updateReq.setAttributePayload(attribute);
		thing.updateThing(updateReq);			
	}
	
	public void publishTopic(String arn)
	{
		RepublishAction republish = new RepublishAction();
		republish.setTopic(arn);
		Action action = new Action();
		action.setRepublish(republish);
	}	
}
