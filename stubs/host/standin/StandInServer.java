package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Refs and Sets servers, which can't be had here.
 * <p>
 * It listens for HTTPS on 127.0.0.1 port 443 and answers the scripts the app calls, under the
 * paths of the two UtilComms classes (the host names are pointed at this machine with
 * {@code -Djdk.net.hosts.file=stubs/hosts}). Its key is the one in the JVM's trust store
 * ({@code javax.net.ssl.trustStore}, made by the build for those host names), so the app trusts it:
 * <ul>
 * <li>/refs/get_elements.php: the held elements changed at or after the form param {@code date}
 * (seconds), as {"status":"OK","date":&lt;seconds now&gt;,"data":[...]}. An element changed in
 * the same second as the previous answer is sent again rather than lost.</li>
 * <li>/refs/notifications/set_client.php: keeps the params (user_id, device_id, token, ...),
 * answers the plain text OK.</li>
 * <li>/refs/notifications/set_client_geo.php: keeps the position params, answers OK.</li>
 * <li>/sets_1_3/get_objects_info.php: the held objects changed at or after {@code obj_date}, as
 * {"status":"OK","response":"list_modified","content":[...],"date":&lt;s&gt;}, or
 * {"status":"OK","response":"list_unchanged","date":&lt;s&gt;} when there are none.</li>
 * <li>/sets_1_3/set_objects_info.php: keeps the uploaded objects (form param {@code obj}, a JSON
 * array, or a raw body of one JSON object per line), answers {"status":"OK"}. They are kept apart
 * from the objects it serves.</li>
 * <li>/sets_1_3/events.php and /sets_1_3/events_node2.php: keep the form params of each post,
 * answer {"status":"OK"}.</li>
 * </ul>
 * Answers are plain JSON or text, not URL-encoded. The callers URL-decode what they receive, so
 * a '%' or '+' inside a JSON string is written as a unicode escape, which decoding leaves alone.
 * <p>
 * The seed file holds {"elements":[...],"objects":[...]}. Scripts are named without the server
 * prefix ("get_elements.php", "notifications/set_client.php", "events.php", ...).
 */
public class StandInServer {

	public static final int PORT = 443;

	private static final String REFS = "/refs/";
	private static final String SETS = "/sets_1_3/";

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** A held element or object and the second it was last changed. */
	private static class Held {
		final JsonObject json;
		final long changed;

		Held(JsonObject json, long changed) {
			this.json = json;
			this.changed = changed;
		}
	}

	// Elements by element id, objects by name (the app keys its objects list by name)
	private final Map<Long, Held> elements = Collections.synchronizedMap(new LinkedHashMap<Long, Held>());
	private final Map<String, Held> objects = Collections.synchronizedMap(new LinkedHashMap<String, Held>());

	// What was received
	private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<String, List<Map<String, String>>>();
	private final List<JsonObject> uploadedObjects = new CopyOnWriteArrayList<JsonObject>();
	private final List<Map<String, String>> events = new CopyOnWriteArrayList<Map<String, String>>();
	private volatile Map<String, String> client = null;
	private volatile Map<String, String> position = null;

	private volatile boolean down = false;
	private final AtomicInteger refused = new AtomicInteger();

	private HttpsServer server;
	private ExecutorService executor;

	/** A server holding the elements and objects of the JSON file seedFile. */
	public StandInServer(String seedFile) throws IOException {
		JsonObject seed = JsonParser.parseString(
				new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject();
		if (seed.has("elements")) {
			for (JsonElement e : seed.getAsJsonArray("elements")) {
				putElement(e.getAsJsonObject());
			}
		}
		if (seed.has("objects")) {
			for (JsonElement o : seed.getAsJsonArray("objects")) {
				putObject(o.getAsJsonObject());
			}
		}
	}

	/** An HTTPS server on 127.0.0.1:443 with the key of the JVM's trust store, not yet started. */
	public static HttpsServer createServer(HttpHandler handler) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password);
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.createContext("/", handler);
		return server;
	}

	/** Starts listening on 127.0.0.1:443. After stop() it can be started again, keeping its data. */
	public synchronized void start() throws IOException {
		server = createServer(new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	/** Stops listening; requests then fail to connect. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** While down, every request is answered with HTTP 503 and nothing is kept. */
	public void setDown(boolean down) {
		this.down = down;
	}

	/** Number of requests answered with 503 while down. */
	public int refusedCount() {
		return refused.get();
	}

	/** Adds or replaces (by "id") an element, in the form Element(JSONObject) reads. */
	public void putElement(JsonObject element) {
		elements.put(element.get("id").getAsLong(), new Held(element.deepCopy(), nowSeconds()));
	}

	public void putElement(String elementJson) {
		putElement(JsonParser.parseString(elementJson).getAsJsonObject());
	}

	/** Adds or replaces (by "name") an object, in the form ObjStore.toJsonObject writes. */
	public void putObject(JsonObject object) {
		objects.put(object.get("name").getAsString(), new Held(object.deepCopy(), nowSeconds()));
	}

	public void putObject(String objectJson) {
		putObject(JsonParser.parseString(objectJson).getAsJsonObject());
	}

	/** The form params of each request to script (empty map for a body that is not a form). */
	public List<Map<String, String>> received(String script) {
		List<Map<String, String>> list = received.get(script);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
	}

	/** The params of the last set_client.php call (user_id, device_id, token, appid, ...), or null. */
	public Map<String, String> client() {
		return client;
	}

	/** The params of the last set_client_geo.php call (user_id, device_id, lat, lon, appid), or null. */
	public Map<String, String> position() {
		return position;
	}

	/** The objects uploaded to set_objects_info.php, in the order received. */
	public List<JsonObject> uploadedObjects() {
		return new ArrayList<JsonObject>(uploadedObjects);
	}

	/** The form params of each post to events.php and events_node2.php, in the order received. */
	public List<Map<String, String>> events() {
		return new ArrayList<Map<String, String>>(events);
	}

	private static long nowSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange);

		if (down) {
			refused.incrementAndGet();
			System.out.println("[standin] 503 " + path);
			answer(exchange, 503, "text/plain", "Service Unavailable");
			return;
		}

		String script;
		if (path.startsWith(REFS)) {
			script = path.substring(REFS.length());
		} else if (path.startsWith(SETS)) {
			script = path.substring(SETS.length());
		} else {
			answer(exchange, 404, "text/plain", "Not Found");
			return;
		}

		String text = new String(body, StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		boolean isForm = type != null && type.startsWith("application/x-www-form-urlencoded");
		Map<String, String> form = isForm ? parseForm(text) : new LinkedHashMap<String, String>();
		System.out.println("[standin] " + path + " " + (isForm ? form.toString() : text));

		if (path.startsWith(REFS)) {
			if (script.equals("get_elements.php")) {
				listOf(received, script).add(form);
				answerJson(exchange, getElements(form));
				return;
			} else if (script.equals("notifications/set_client.php")) {
				listOf(received, script).add(form);
				client = form;
				answer(exchange, 200, "text/plain", "OK");
				return;
			} else if (script.equals("notifications/set_client_geo.php")) {
				listOf(received, script).add(form);
				position = form;
				answer(exchange, 200, "text/plain", "OK");
				return;
			}
		} else {
			if (script.equals("get_objects_info.php")) {
				listOf(received, script).add(form);
				answerJson(exchange, getObjects(form));
				return;
			} else if (script.equals("set_objects_info.php")) {
				listOf(received, script).add(form);
				answerJson(exchange, setObjects(isForm ? form.get("obj") : null, isForm ? null : text));
				return;
			} else if (script.equals("events.php") || script.equals("events_node2.php")) {
				listOf(received, script).add(form);
				events.add(form);
				JsonObject ok = new JsonObject();
				ok.addProperty("status", "OK");
				answerJson(exchange, ok);
				return;
			}
		}
		answer(exchange, 404, "text/plain", "Not Found");
	}

	private JsonObject getElements(Map<String, String> form) {
		long now = nowSeconds();
		long since = parseLong(form.get("date"));
		JsonArray data = new JsonArray();
		synchronized (elements) {
			for (Held h : elements.values()) {
				// ">=": an element changed in the second of the last answer's date is sent again
				if (h.changed >= since) {
					data.add(h.json.deepCopy());
				}
			}
		}
		JsonObject res = new JsonObject();
		res.addProperty("status", "OK");
		res.addProperty("date", now);
		res.add("data", data);
		return res;
	}

	private JsonObject getObjects(Map<String, String> form) {
		long now = nowSeconds();
		long since = parseLong(form.get("obj_date"));
		JsonArray content = new JsonArray();
		synchronized (objects) {
			for (Held h : objects.values()) {
				if (h.changed >= since) {
					content.add(h.json.deepCopy());
				}
			}
		}
		JsonObject res = new JsonObject();
		res.addProperty("status", "OK");
		if (content.size() > 0) {
			res.addProperty("response", "list_modified");
			res.add("content", content);
		} else {
			res.addProperty("response", "list_unchanged");
		}
		res.addProperty("date", now);
		return res;
	}

	/** objParam: the form param "obj" (a JSON array); raw: a body of one JSON object per line. */
	private JsonObject setObjects(String objParam, String raw) {
		JsonObject res = new JsonObject();
		List<JsonObject> got = new ArrayList<JsonObject>();
		try {
			if (objParam != null) {
				for (JsonElement e : JsonParser.parseString(objParam).getAsJsonArray()) {
					got.add(e.getAsJsonObject());
				}
			} else if (raw != null) {
				for (String line : raw.split("\n")) {
					if (line.trim().length() > 0) {
						got.add(JsonParser.parseString(line).getAsJsonObject());
					}
				}
			}
		} catch (JsonParseException | IllegalStateException e) {
			res.addProperty("status", "NOK");
			return res;
		}
		uploadedObjects.addAll(got);
		res.addProperty("status", "OK");
		return res;
	}

	private static <T> List<T> listOf(Map<String, List<T>> map, String script) {
		List<T> list = map.get(script);
		if (list == null) {
			map.putIfAbsent(script, new CopyOnWriteArrayList<T>());
			list = map.get(script);
		}
		return list;
	}

	private static long parseLong(String s) {
		try {
			return s == null ? 0L : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return Collections.unmodifiableMap(form);
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	private static void answerJson(HttpExchange exchange, JsonObject json) throws IOException {
		answer(exchange, 200, "application/json", escapeForDecoding(GSON.toJson(json)));
	}

	/** Writes '%' and '+' inside JSON strings as unicode escapes, so URL-decoding keeps them. */
	private static String escapeForDecoding(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString && c == '\\') {
				sb.append(c).append(json.charAt(++i));
				continue;
			}
			if (c == '"') {
				inString = !inString;
			}
			if (inString && c == '%') {
				sb.append("\\u0025");
			} else if (inString && c == '+') {
				sb.append("\\u002b");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void answer(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Starts a server with the seed file args[0] and keeps running. */
	public static void main(String[] args) throws Exception {
		StandInServer standIn = new StandInServer(args[0]);
		standIn.start();
		System.out.println("[standin] listening on 127.0.0.1:" + PORT + " with " + args[0]);
		Thread.currentThread().join();
	}
}
