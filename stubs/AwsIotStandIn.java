// Stand-in for the AWS IoT control-plane API (not Amazon's code): a small HTTP server on 127.0.0.1 answering the
// call com.peldara.iw.service.OnCellIoT makes through the AWS SDK, things kept in memory:
//   POST /things/{thingName}  (CreateThing, JSON {"attributePayload":{"attributes":{..}}})
//        200 {"thingName","thingArn","thingId"}, or 409 ResourceAlreadyExistsException when the thing exists
//   GET  /things              (ListThings, to look at what was registered)
// A request must be signed (SigV4) with the access key id of the profile in stubs/aws_iot_credentials, else 403.
// Central reaches it through settings.ini [SERVER] aws_iot_endpoint and aws_credentials_file.
// Run: java stubs/AwsIotStandIn.java [port(0=any) [accessKeyId]]   (prints "listening on <url>")
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AwsIotStandIn {
	static String accessKey = "STANDINKEY";
	static final Map<String, String> things = new LinkedHashMap<>();

	public static void main(String[] a) throws IOException {
		int port = a.length > 0 ? Integer.parseInt(a[0]) : 8932;
		if (a.length > 1) accessKey = a[1];
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/things", AwsIotStandIn::handle);
		s.start();
		System.out.println("listening on http://127.0.0.1:" + s.getAddress().getPort());
	}

	static synchronized void handle(HttpExchange x) throws IOException {
		String auth = x.getRequestHeaders().getFirst("Authorization"), path = x.getRequestURI().getPath();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Only the access key id in the header is checked here; AWS also verifies the SigV4
		// signature.
		if (auth == null || !auth.contains("Credential=" + accessKey + "/")) {
			error(x, 403, "UnrecognizedClientException", "The security token included in the request is invalid.");
		} else if (path.equals("/things") && x.getRequestMethod().equals("GET")) {
			StringBuilder b = new StringBuilder("{\"things\":[");
			for (Map.Entry<String, String> t : things.entrySet())
				b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append("{\"thingName\":\"").append(t.getKey())
						.append("\",\"thingArn\":\"").append(arn(t.getKey())).append("\",").append(t.getValue()).append('}');
			reply(x, 200, b.append("]}").toString(), null);
		} else if (path.startsWith("/things/") && x.getRequestMethod().equals("POST")) {
			String name = path.substring("/things/".length());
			// Any repeated name gives 409 here, but AWS returns success when the name and
			// configuration match.
			if (things.containsKey(name)) {
				error(x, 409, "ResourceAlreadyExistsException", "Thing " + name + " already exists in account");
				return;
			}
			int at = body.indexOf("\"attributes\":");
			things.put(name, "\"attributes\":" + (at < 0 ? "{}" : body.substring(at + 13, body.indexOf('}', at) + 1)));
			reply(x, 200, "{\"thingName\":\"" + name + "\",\"thingArn\":\"" + arn(name) + "\",\"thingId\":\""
					+ UUID.randomUUID() + "\"}", null);
		} else {
			error(x, 404, "ResourceNotFoundException", "Not found: " + x.getRequestMethod() + " " + path);
		}
	}

	static String arn(String name) {
		return "arn:aws:iot:us-east-1:000000000000:thing/" + name;
	}

	static void error(HttpExchange x, int code, String type, String message) throws IOException {
		reply(x, code, "{\"message\":\"" + message + "\"}", type);
	}

	static void reply(HttpExchange x, int code, String body, String errorType) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
		if (errorType != null)
			x.getResponseHeaders().set("x-amzn-ErrorType", errorType);
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}
}
