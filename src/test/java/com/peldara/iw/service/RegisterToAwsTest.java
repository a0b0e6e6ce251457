/*
 * Points the settings at a local server started by StandIn and at a credentials file under stubs,
 * then calls registertoAWS twice. Listing the server's things afterwards must show the fixture
 * device's numeric id as a thing name. The finally block puts back the real endpoint and a blank
 * credentials path, so later tests do not reach the local server.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertTrue;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.TestHome;

import java.net.URL;
import java.net.HttpURLConnection;

import org.junit.Test;

/** RequestController.registertoAWS creates a thing per device, against stubs/AwsIotStandIn.java. */
public class RegisterToAwsTest {
	@Test
	public void registersEveryDeviceAsAThing() throws Exception {
		try (StandIn aws = new StandIn("AwsIotStandIn.java"); DeviceFixture dev = new DeviceFixture("00:90:e8:00:23:01", 3510)) {
			OcmConfig.setIniData("SERVER", "aws_iot_endpoint", aws.url);
			OcmConfig.setIniData("SERVER", "aws_credentials_file", TestHome.REPO.resolve("stubs/aws_iot_credentials").toString());
			RequestController rc = new RequestController();
			rc.registertoAWS();
			rc.registertoAWS(); // the things exist already: no fault

			HttpURLConnection c = (HttpURLConnection) new URL(aws.url + "/things").openConnection();
			// The listing request carries an Authorization header in the SigV4 format.
			c.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=STANDINKEY/x");
			String things = new String(c.getInputStream().readAllBytes());
			// The thing name is the device id from the database, not the MAC.
			int id = new com.peldara.iw.db.dao.DeviceDAO().getDevice(dev.mac).getDeviceId();
			assertTrue(things, things.contains("\"thingName\":\"" + id + "\""));
		} finally {
			OcmConfig.setIniData("SERVER", "aws_iot_endpoint", "https://iot.us-east-1.amazonaws.com");
			OcmConfig.setIniData("SERVER", "aws_credentials_file", "");
		}
	}
}
