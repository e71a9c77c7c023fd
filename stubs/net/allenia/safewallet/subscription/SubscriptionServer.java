/*
 * Stand-in for the subscription server that SubscribeActivity posts to, which is not part of this
 * build: a small HTTP server on this machine (127.0.0.1, a free port). A form post to
 * /db_mng/services/SubscribeApp.php with an e-mail and a device id is recorded and answered "1";
 * any other request is answered "0". The app reaches it through the JVM's proxy settings
 * (http.proxyHost, http.proxyPort), its request keeping the service's own address.
 */
package net.allenia.safewallet.subscription;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionServer implements Closeable {
	private final HttpServer server;
	private final List<Map<String, String>> subscriptions = new CopyOnWriteArrayList<Map<String, String>>();

	public SubscriptionServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/db_mng/services/SubscribeApp.php", this::subscribe);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The recorded subscriptions, each the posted form's fields. */
	public List<Map<String, String>> getSubscriptions() {
		return subscriptions;
	}

	private void subscribe(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		boolean ok = "POST".equals(exchange.getRequestMethod()) && form.get("email") != null
				&& !form.get("email").isEmpty() && form.containsKey("device_id");
		if (ok)
			subscriptions.add(form);
		byte[] answer = (ok ? "1" : "0").getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public void close() {
		server.stop(0);
	}
}
