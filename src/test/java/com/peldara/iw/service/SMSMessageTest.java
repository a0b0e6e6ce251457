/*
 * Registers a Twilio account through SMSMessage against a local server started by StandIn, reads
 * the stored account back, sends messages, deletes one and then removes the account. The finally
 * block points twilio_api back at the public API.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.TestHome;

import java.util.Arrays;

import org.junit.Test;

/** Twilio account and messages through SMSMessage (a BlazeDS destination) against stubs/TwilioStandIn.java. */
public class SMSMessageTest {
	/**
	 * The timeout turns a hanging HTTP call into a failure.
	 */
	@Test(timeout = 60000)
	public void registerListSendDelete() throws Exception {
		TestHome.files();
		try (StandIn twilio = new StandIn("TwilioStandIn.java")) {
			OcmConfig.setIniData("SERVER", "twilio_api", twilio.url);
			SMSMessage sms = new SMSMessage();
			assertFalse("wrong token", sms.registerFromWeb(true, "ACstandin", "wrong"));
			assertTrue(sms.registerFromWeb(true, "ACstandin", "standin-token"));
			// The account's number is stored with a trailing semicolon, as a separated list.
			assertEquals(Arrays.asList("ACstandin", "standin-token", "+15005550006;"), sms.getSMSAccount());
			assertEquals("+15005550006;", OcmConfig.getIniData("SERVER", "twilio_number"));

			sms.setOCMPhoneNumber("+15005550006");
			assertEquals("Success", sms.sendSMS(Arrays.asList("+15551230018"), "j21"));
			// An empty recipient gives back the HTTP status line instead of "Success".
			assertTrue(sms.sendSMS(Arrays.asList(""), "j21").startsWith("HTTP/1.1 400"));
			assertEquals("Success", sms.sendSMS(Arrays.asList("+15551230018", "+15551230019", "+15551230020"), "j21"));
			// Message ids are SM followed by 32 digits; this deletes the first message, and a
			// second delete of the same id fails.
			assertTrue(sms.deleteSMS(String.format("SM%032d", 1)));
			assertFalse("already deleted", sms.deleteSMS(String.format("SM%032d", 1)));

			assertTrue(sms.deleteSMSAccount());
			// Removing the account leaves the SID as an empty string.
			assertEquals("", OcmConfig.getIniData("SERVER", "twilio_account_sid"));
		} finally {
			OcmConfig.setIniData("SERVER", "twilio_api", "https://api.twilio.com");
		}
	}
}
