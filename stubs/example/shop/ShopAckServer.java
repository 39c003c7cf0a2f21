package example.shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shop's purchase acknowledgement endpoint, a server that can't be had here: a local
 * HTTP server on 127.0.0.1, started by the tests, which point the app at url() with the system property
 * shop.ackUrl. It answers {"result":"success"} when the posted receipt holds together (a userId is given,
 * and the orderId and productId in signedData are the posted txn_id and number), else {"result":"error"}.
 */
public class ShopAckServer {
	public static final String PATH = "/api/payment/googleplay/ack.php";

	final HttpServer mServer;

	public ShopAckServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] answer = ("{\"result\":\"" + (accepts(parseForm(body)) ? "success" : "error") + "\"}")
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
	}

	public void stop() {
		mServer.stop(0);
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	static boolean accepts(Map<String, String> form) {
		try {
			JSONObject signed = new JSONObject(form.getOrDefault("signedData", ""));
			return !form.getOrDefault("userId", "").isEmpty()
					&& signed.getString("orderId").equals(form.get("txn_id"))
					&& signed.getString("productId").equals(form.get("number"));
		} catch (JSONException e) {
			return false;
		}
	}
}
