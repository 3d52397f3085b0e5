package oda.islamic.hazratali;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Stand-in for the content service that the app calls at service_url: a small HTTP server on
 * 127.0.0.1, JDK only. It serves the applications of data.json (keyed by app_id) and the images
 * beside it. Runs by itself with: java stubs/service/ContentService.java [data folder]
 */
public class ContentService {

	public static final int PORT = 8765;

	private final Path mDir;
	private final Map<?, ?> mApps;
	private final Map<String, Integer> mDevices = new HashMap<>();
	private String mText;
	private int mAt;

	private ContentService(Path dir) throws IOException {
		mDir = dir;
		mText = new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8);
		mApps = (Map<?, ?>) value();
	}

	public static HttpServer start(String dir) throws IOException {
		ContentService service = new ContentService(Paths.get(dir));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", service::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? args[0] : "stubs/service");
		System.out.println("Content service on http://127.0.0.1:" + PORT + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.endsWith(".png")) {
			Path image = mDir.resolve(Paths.get(path).getFileName());
			if (!Files.exists(image)) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(image);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			body = json(reply(path, query(exchange.getRequestURI().getRawQuery()),
					exchange.getRequestHeaders())).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private Map<String, Object> reply(String path, Map<String, String> query, Headers headers) {
		Map<?, ?> app = (Map<?, ?>) mApps.get(query.get("app_id"));
		if (headers.getFirst("api_email") == null || headers.getFirst("api_password") == null) {
			return error("Missing API credentials");
		}
		if (app == null) {
			return error("Unknown application");
		}
		List<Object> items = new ArrayList<>((List<?>) app.get("items"));
		Map<String, Object> data = new LinkedHashMap<>();
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("response", "success");
		if (path.equals("/app/get/")) {
			synchronized (mDevices) {
				reply.put("device_reg_id", mDevices.computeIfAbsent(query.get("device_id"),
						device -> mDevices.size() + 1));
			}
			data.put("total_items", String.valueOf(items.size()));
			if (app.containsKey("banner")) {
				data.put("banner", app.get("banner"));
			}
			reply.put("data", data);
		} else if (path.equals("/app/items/")) {
			String field = query.getOrDefault("order", "order");
			items.sort((a, b) -> compare(((Map<?, ?>) a).get(field), ((Map<?, ?>) b).get(field)));
			if ("desc".equalsIgnoreCase(query.get("sort"))) {
				Collections.reverse(items);
			}
			reply.put("data", items);
		} else {
			return error("Unknown request " + path);
		}
		return reply;
	}

	private static Map<String, Object> error(String message) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("response", "error");
		reply.put("message", message);
		return reply;
	}

	/** Numbers compare as numbers, other values as text, a missing value first. */
	private static int compare(Object a, Object b) {
		String x = a == null ? "" : a.toString(), y = b == null ? "" : b.toString();
		try {
			return Long.compare(Long.parseLong(x), Long.parseLong(y));
		} catch (NumberFormatException e) {
			return x.compareTo(y);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] field = pair.split("=", 2);
			query.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
					field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	/** Reads the JSON value at mAt: an object, an array or a string (a backslash takes the next character as it is). */
	private Object value() {
		char first = skip();
		mAt++;
		if (first == '"') {
			StringBuilder text = new StringBuilder();
			for (char c; (c = mText.charAt(mAt++)) != '"';) {
				text.append(c == '\\' ? mText.charAt(mAt++) : c);
			}
			return text.toString();
		}
		Map<Object, Object> object = new LinkedHashMap<>();
		List<Object> array = new ArrayList<>();
		if (skip() != (first == '{' ? '}' : ']')) {
			do {
				if (first == '{') {
					Object key = value();
					skip();
					mAt++;
					object.put(key, value());
				} else {
					array.add(value());
				}
			} while (skip() == ',' && mAt++ > 0);
		}
		mAt++;
		return first == '{' ? object : array;
	}

	private char skip() {
		while (Character.isWhitespace(mText.charAt(mAt))) {
			mAt++;
		}
		return mText.charAt(mAt);
	}

	private static String json(Object value) {
		if (value instanceof Map || value instanceof List) {
			boolean object = value instanceof Map;
			StringJoiner out = new StringJoiner(",", object ? "{" : "[", object ? "}" : "]");
			if (object) {
				((Map<?, ?>) value).forEach((key, field) -> out.add(json(key) + ":" + json(field)));
			} else {
				((List<?>) value).forEach(field -> out.add(json(field)));
			}
			return out.toString();
		}
		if (value instanceof Integer) {
			return value.toString();
		}
		return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
