// Stand-in for Twilio's REST API (not Twilio's code): a small HTTP server on 127.0.0.1 answering the calls
// com.peldara.iw.service.SMSMessage makes, for one account with one phone number, messages kept in memory:
//   GET    /2010-04-01/Accounts/{sid}/IncomingPhoneNumbers.json   the account's numbers
//   GET    /2010-04-01/Accounts/{sid}/Messages.json               messages list
//   POST   /2010-04-01/Accounts/{sid}/Messages.json               send (From, To, Body): 201, or 400 {"message"}
//   DELETE /2010-04-01/Accounts/{sid}/Messages/{msid}             204, or 404
// Basic auth sid:token must match, else 401. Central reaches it through settings.ini [SERVER] twilio_api.
// Run: java stubs/TwilioStandIn.java [port(0=any) [sid [token [number]]]]   (prints "listening on <url>")
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TwilioStandIn {
	static String sid = "ACstandin", token = "standin-token", number = "+15005550006";
	static final Map<String, Map<String, String>> messages = new LinkedHashMap<>();
	static int next = 1;

	public static void main(String[] a) throws IOException {
		int port = a.length > 0 ? Integer.parseInt(a[0]) : 8931;
		if (a.length > 1) sid = a[1];
		if (a.length > 2) token = a[2];
		if (a.length > 3) number = a[3];
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/2010-04-01/Accounts/", TwilioStandIn::handle);
		s.start();
		System.out.println("listening on http://127.0.0.1:" + s.getAddress().getPort());
	}

	static synchronized void handle(HttpExchange x) throws IOException {
		String base = "/2010-04-01/Accounts/" + sid + "/", path = x.getRequestURI().getPath(), m = x.getRequestMethod();
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String want = "Basic " + Base64.getEncoder().encodeToString((sid + ":" + token).getBytes(StandardCharsets.UTF_8));
		if (!want.equals(auth) || !path.startsWith(base)) {
			reply(x, 401, "{\"code\":20003,\"message\":\"Authenticate\",\"status\":401}");
			return;
		}
		String rest = path.substring(base.length());
		if (rest.equals("IncomingPhoneNumbers.json") && m.equals("GET")) {
			reply(x, 200, "{\"incoming_phone_numbers\":[{\"phone_number\":\"" + number + "\"}]}");
		} else if (rest.equals("Messages.json") && m.equals("GET")) {
			// The list has no paging fields and keeps insertion order, oldest first, unlike
			// Twilio, whose message list is paged and newest first.
			StringBuilder b = new StringBuilder("{\"messages\":[");
			for (Map<String, String> msg : messages.values())
				b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(json(msg));
			reply(x, 200, b.append("]}").toString());
		} else if (rest.equals("Messages.json") && m.equals("POST")) {
			Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A missing From is accepted and stored as an empty string, unlike Twilio, which
			// rejects a send that has neither From nor a messaging service.
			if (f.get("To") == null || f.get("To").isEmpty() || f.get("Body") == null) {
				reply(x, 400, "{\"code\":21604,\"message\":\"A 'To' phone number and a 'Body' are required.\",\"status\":400}");
				return;
			}
			Map<String, String> msg = new LinkedHashMap<>();
			msg.put("sid", String.format("SM%032d", next++));
			msg.put("from", f.getOrDefault("From", ""));
			msg.put("to", f.get("To"));
			msg.put("body", f.get("Body"));
			messages.put(msg.get("sid"), msg);
			reply(x, 201, json(msg));
		} else if (rest.startsWith("Messages/") && m.equals("DELETE")) {
			reply(x, messages.remove(rest.substring("Messages/".length())) != null ? 204 : 404, "");
		} else {
			reply(x, 404, "{\"code\":20404,\"message\":\"The requested resource was not found\",\"status\":404}");
		}
	}

	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String kv : body.split("&"))
			if (kv.contains("="))
				f.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		return f;
	}

	static String json(Map<String, String> msg) {
		StringBuilder b = new StringBuilder("{");
		for (Map.Entry<String, String> e : msg.entrySet())
			b.append(b.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":\"")
					.append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return b.append('}').toString();
	}

	static void reply(HttpExchange x, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(code, code == 204 ? -1 : b.length);
		if (code != 204)
			x.getResponseBody().write(b);
		x.close();
	}
}
