/*
 * Keeps the SMS account settings in static fields loaded from the SERVER section of the INI
 * config, and uses them to learn each device's phone number by SMS. sendOCMCallID tells each
 * online device, over its TCP thread, to send a number, and queues that device in requestDevice.
 * The scheduled reflash registers the account if that has not yet succeeded, then getSMSbox lists
 * the account's messages, matches numeric bodies to queued device IDs, stores the sender number on
 * the matched device and deletes that message. After more than MAX_RETRY polls with devices still
 * pending, it asks those devices again and deletes the remaining listed messages. All state is
 * static, so every instance shares it.
 */
package com.peldara.iw.service;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.model.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSMessage {
    public static String TWILIO_ACCOUNT_SID = "";
    public static String TWILIO_AUTHTOKEN = "";
    public static String TWILIO_NUMBER = "";
    /**
     * Filled by registerFromWeb with the account's incoming numbers, each followed by ";", so two
     * numbers give "n1;n2;". The constructor does not load TWILIO_NUMBER; only setOCMPhoneNumber
     * sets the sending number.
     */
    public static String TWILIO_NUMBER_SET = "";
    public static String TWILIO_API = "https://api.twilio.com";

    /**
     * Counts getSMSbox polls that reach the end with devices pending. With the 60 s schedule in
     * UpdateDataThread, the re-send happens on the 11th such poll, because the test is retry >
     * MAX_RETRY.
     */
    private final static int MAX_RETRY = 10; // 60 sec per 1 check message
    public static int retry = 0;
    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static SMSMessage instance = null;

    /**
     * Rebuilt before each request, so credential changes made through the setters apply to the
     * next call.
     */
    private static Header authHeader;
    /**
     * Set only by a successful registerFromWeb and cleared by deleteSMSAccount. While false, each
     * reflash tries to register again before polling.
     */
    private static boolean checkRegister = false;

    /**
     * Overwrites the shared static credentials from config each time an instance is built. The API
     * base is replaced only when the twilio_api key returns non-null.
     */
    public SMSMessage() {
        TWILIO_ACCOUNT_SID = OcmConfig.getIniData("SERVER", "twilio_account_sid");
        TWILIO_AUTHTOKEN = OcmConfig.getIniData("SERVER", "twilio_auth_token");
        TWILIO_NUMBER_SET = OcmConfig.getIniData("SERVER", "twilio_number");
        if (OcmConfig.getIniData("SERVER", "twilio_api") != null) TWILIO_API = OcmConfig.getIniData("SERVER", "twilio_api");
    }

    public static SMSMessage getInstance() {
        if (instance != null) return instance;
        instance = new SMSMessage();
        return instance;
    }

    /**
     * Devices still waiting for an SMS reply. Entries are added in sendOCMCallID and removed in
     * savePhoneNumber on a match. Calling sendOCMCallID twice for the same device queues it twice.
     */
    public static List<Device> requestDevice = new ArrayList<Device>();

    /**
     * Returns false and contacts nobody while no sending number is set. Otherwise returns true,
     * however many devices were online. Each MAC is lower-cased to match the store's keys and must
     * be present in the store.
     */
    public boolean sendOCMCallID(String[] macArray) {
        if (TWILIO_NUMBER.length() == 0) return false;
        for (int i = 0; i < macArray.length; i++) {
            String mac = macArray[i].toLowerCase();
            Device dev = DeviceStore.getInstance().getDeviceCtrlFromMemory(mac).getDeviceData();
            if (dev.onLine) {
                send2Device(mac);
                requestDevice.add(dev);
            }
        }
        return true;
    }

    /**
     * Devices with no TCP thread are skipped without any error.
     */
    public void send2Device(String mac) {
        ProcessThreadTCP pt = DeviceStore.getInstance().getTCPThread(mac);
        if (pt == null) return;
        pt.sendPhoneNumber();
    }

    /**
     * A failed registration (empty credentials or a non-200 reply) returns without polling, so
     * nothing is read until registration succeeds. Passing true also saves the settings to config.
     */
    public void reflash() throws Exception {
        if (checkRegister == false) {
            if (this.registerFromWeb(true, TWILIO_ACCOUNT_SID, TWILIO_AUTHTOKEN) == false) return;
        }
        getSMSbox();
    }

    public void getSMSbox() throws Exception {
        // An empty queue resets the poll count, so the next batch of requests starts counting from
        // zero.
        if (requestDevice.isEmpty()) {
            retry = 0;
            return;
        }
        String httpsURL = TWILIO_API + "/2010-04-01/Accounts/" + TWILIO_ACCOUNT_SID + "/Messages.json";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet httpget = new HttpGet(httpsURL);
        authHeader = getAuthBasicHeader();
        httpget.addHeader(authHeader);
        CloseableHttpResponse response = httpClient.execute(httpget);
        HttpEntity httpEntity = response.getEntity();
        // A non-200 reply returns before retry is incremented, so failed polls do not move the
        // device toward a re-send.
        if (response.getStatusLine().getStatusCode() != 200) return;
        String result = null;
        if (httpEntity != null) {
            InputStream instream = httpEntity.getContent();
            result = convertStreamToString(instream);
            instream.close();
        }
        JSONObject myObject = new JSONObject(result);
        JSONArray messageArray = myObject.getJSONArray("messages");
        for (int i = 0; i < messageArray.length(); i++) {
            JSONObject message = messageArray.getJSONObject(i);
            String fromID = message.getString("from");
            String body = message.getString("body");
            String sid = message.getString("sid");
            // A message is deleted only when it matched a queued device. A matched message whose
            // delete fails stays in the array.
            if (savePhoneNumber(body, fromID) == true) {
                if (deleteSMS(sid) == true) {
                    System.out.println("Delete : " + sid);
                    // Removing element i shifts the next message into slot i; decrementing i makes
                    // the loop visit it. After the loop, the array holds only messages that were
                    // not consumed.
                    messageArray.remove(i);
                    i--;
                }
            }
        }
        retry++;
        // For example, with one device still pending, retry reaches 11 on the 11th complete poll.
        // Every pending device is asked again, and the count restarts at 0.
        if (retry > MAX_RETRY && !requestDevice.isEmpty()) {
            for (int i = 0; i < requestDevice.size(); i++) {
                Device dev = requestDevice.get(i);
                send2Device(dev.macAddress);
            }
            // in case many loss message on some fail
            for (int i = 0; i < messageArray.length(); i++) {
                JSONObject message = messageArray.getJSONObject(i);
                String sid = message.getString("sid");
                if (deleteSMS(sid) == true) System.out.println("Delete : " + sid);
            }
            retry = 0;
        }
    }

       /**
        * Only all-digit bodies are compared, as BigInteger against dev.deviceId, so leading zeros
        * are ignored and long digit strings cannot overflow. For example, "0042" matches deviceId
        * 42. Only the first matching queued device gets the sender's number; it is written back to
        * the store and dequeued, and the method returns true. It returns false if nothing matches.
        */
       private boolean savePhoneNumber(String body, String number) {
        for (int i = 0; i < requestDevice.size(); i++) {
            Device dev = requestDevice.get(i);
            if (body.matches("[0-9]+")) {
                if (BigInteger.valueOf(dev.deviceId).equals(new BigInteger(body))) {
                    dev.phoneNumber = number;
                    DeviceStore.getInstance().getDeviceCtrlFromMemory(dev.macAddress.toLowerCase()).setDeviceData(dev);
                    requestDevice.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds HTTP Basic auth from "SID:token", Base64-encoded from the bytes in the platform
     * default charset.
     */
    public static Header getAuthBasicHeader() {
        String header = "Basic ";
        String headerValue = TWILIO_ACCOUNT_SID + ":" + TWILIO_AUTHTOKEN;
        String encodedHeaderValue = Base64.encodeBase64String(headerValue.getBytes());
        String headerBasic = header + encodedHeaderValue;
        return new BasicHeader("Authorization", headerBasic);
    }

    /**
     * Counts as success only on 204 No Content. Any other status returns false without reading the
     * body.
     */
    public boolean deleteSMS(String sid) throws Exception {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        String httpsURL = TWILIO_API + "/2010-04-01/Accounts/" + TWILIO_ACCOUNT_SID + "/Messages/" + sid;
        HttpDelete httpdelete = new HttpDelete(httpsURL);
        authHeader = getAuthBasicHeader();
        httpdelete.addHeader(authHeader);
        HttpResponse rep = httpclient.execute(httpdelete);
        StatusLine statusline = rep.getStatusLine();
        if (statusline.getStatusCode() == 204) return true;
        return false;
    }

    /**
     * Reuses one POST and replaces its form entity for each recipient. The first reply that is not
     * 201 stops the loop and returns the status line plus the error JSON's "message" field;
     * recipients before it have already been sent. An empty list returns "Success" without any
     * request.
     */
    public String sendSMS(List<String> toNumbers, String message) throws Exception {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        String httpsURL = TWILIO_API + "/2010-04-01/Accounts/" + TWILIO_ACCOUNT_SID + "/Messages.json";
        HttpPost httppost = new HttpPost(httpsURL);
        authHeader = getAuthBasicHeader();
        httppost.addHeader(authHeader);
        for (int i = 0; i < toNumbers.size(); i++) {
            List<NameValuePair> params = new ArrayList<NameValuePair>(3);
            params.add(new BasicNameValuePair("From", TWILIO_NUMBER));
            params.add(new BasicNameValuePair("To", toNumbers.get(i)));
            params.add(new BasicNameValuePair("Body", message));
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse rep = httpclient.execute(httppost);
            StatusLine statusline = rep.getStatusLine();
            if (statusline.getStatusCode() != 201) {
                String result = null;
                HttpEntity httpEntity = rep.getEntity();
                if (httpEntity != null) {
                    InputStream instream = httpEntity.getContent();
                    result = convertStreamToString(instream);
                    instream.close();
                }
                JSONObject myObject = new JSONObject(result);
                String errormessage = myObject.getString("message");
                return statusline.toString() + "\n" + errormessage;
            }
            // Consuming the body frees the connection so the same client can send the next
            // recipient's request.
            EntityUtils.consume(rep.getEntity());
        }
        return "Success";
    }

    /**
     * Reads the whole stream line by line and appends "\n" after each line, so "a\r\nb" becomes
     * "a\nb\n". Decoding uses the platform default charset. An IOException mid-read returns the
     * text read so far. The stream is closed here, and callers close it again afterwards.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public boolean registerFromWeb(boolean isSave, String sid, String token) throws ClientProtocolException,
            IOException, JSONException {
        // Empty credentials return false before any shared state changes.
        if (sid.isEmpty() || token.isEmpty()) return false;
        TWILIO_ACCOUNT_SID = sid;
        TWILIO_AUTHTOKEN = token;
        // The credentials and the cleared number set are already in place before the request, so
        // they stay even when the request fails.
        TWILIO_NUMBER_SET = "";
        
        String httpsURL = TWILIO_API + "/2010-04-01/Accounts/" + TWILIO_ACCOUNT_SID + 
                          "/IncomingPhoneNumbers.json";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet httpget = new HttpGet(httpsURL);
        authHeader = getAuthBasicHeader();
        httpget.addHeader(authHeader);
        CloseableHttpResponse response = httpClient.execute(httpget);
        HttpEntity httpEntity = response.getEntity();
        if (response.getStatusLine().getStatusCode() != 200) return false;
        String result = null;
        if (httpEntity != null) {
            InputStream instream = httpEntity.getContent();
            result = convertStreamToString(instream);
            instream.close();
        }
        JSONObject myObject = new JSONObject(result);
        JSONArray messageArray = myObject.getJSONArray("incoming_phone_numbers");
        for (int i = 0; i < messageArray.length(); i++) {
            JSONObject incoming_phone_numbers = messageArray.getJSONObject(i);
            // Gathers every "phone_number" into the ";"-terminated set.
            TWILIO_NUMBER_SET += incoming_phone_numbers.getString("phone_number") + ";";
        }
        // With isSave false, blank values are written to config instead of the credentials.
        save2INI(isSave);
        checkRegister = true;
        return true;
    }

    /**
     * Returns the SID, token and number set, in that order.
     */
    public List<String> getSMSAccount() {
        List<String> data = new ArrayList<String>();
        data.add(SMSMessage.TWILIO_ACCOUNT_SID);
        data.add(SMSMessage.TWILIO_AUTHTOKEN);
        data.add(SMSMessage.TWILIO_NUMBER_SET);
        return data;
    }

    /**
     * Writing the now-empty fields through save2INI(true) blanks the config. Clearing
     * checkRegister makes the next reflash attempt registration; with empty credentials that
     * attempt returns false, so polling stops.
     */
    public boolean deleteSMSAccount() {
        SMSMessage.TWILIO_ACCOUNT_SID = "";
        SMSMessage.TWILIO_AUTHTOKEN = "";
        SMSMessage.TWILIO_NUMBER = "";
        SMSMessage.TWILIO_NUMBER_SET = "";
        save2INI(true);
        checkRegister = false;
        return true;
    }

    /**
     * Changes memory only. The value is not written to config, and the constructor does not read
     * it back.
     */
    public boolean setOCMPhoneNumber(String number) {
        TWILIO_NUMBER = number;
        return true;
    }

    /**
     * Changes memory only and leaves checkRegister as it is, so an already registered instance
     * keeps polling with the new SID and does not register again.
     */
    public boolean setOCMSID(String number) {
        TWILIO_ACCOUNT_SID = number;
        return true;
    }

    public boolean setOCMTOKEN(String number) {
        TWILIO_AUTHTOKEN = number;
        return true;
    }

    /**
     * True writes the current in-memory settings; false writes empty values for all three keys.
     */
    private void save2INI(boolean select) {
        if (select == true) {
            OcmConfig.setIniData("SERVER", "twilio_account_sid", TWILIO_ACCOUNT_SID);
            OcmConfig.setIniData("SERVER", "twilio_auth_token", TWILIO_AUTHTOKEN);
            OcmConfig.setIniData("SERVER", "twilio_number", TWILIO_NUMBER_SET);
        } else {
            OcmConfig.setIniData("SERVER", "twilio_account_sid", "");
            OcmConfig.setIniData("SERVER", "twilio_auth_token", "");
            OcmConfig.setIniData("SERVER", "twilio_number", "");
        }
    }
}
