/*
 * Stand-in for the app's backend, which can't be had: a small HTTP server on the JDK alone.
 * Start: java stubs/StandIn.java <port>. The app reaches it through the JVM proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>) with its URLs as written; the request
 * line then carries the app's host, and the path picks the handler. State lives in memory,
 * seeded from stubs/data.json; /stub/reset reseeds it (for tests).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandIn {
	static Path dataFile;
	static Map<String, Object> data;
	/** JSESSIONID -> user */
	static Map<String, Map<String, Object>> sessions = new HashMap<>();
	static Map<String, Function<Req, Object>> routes = new LinkedHashMap<>();

	/** one request: its parameters (query and form body) and its session's user */
	static class Req {
		Map<String, String> params = new HashMap<>();
		Map<String, Object> user;
		String setCookie;
		String contentType = "application/json;charset=UTF-8";

		String p(String name) {
			return params.get(name);
		}

		int i(String name) {
			return Integer.parseInt(params.get(name));
		}
	}

	public static void main(String[] args) throws IOException {
		dataFile = Path.of(args.length > 1 ? args[1] : "stubs/data.json");
		reset();
		routes();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", StandIn::handle);
		server.start();
		System.out.println("stand-in listening on 127.0.0.1:" + args[0]);
	}

	static void reset() throws IOException {
		data = asMap(Json.parse(Files.readString(dataFile)));
		sessions.clear();
	}

	static synchronized void handle(HttpExchange ex) throws IOException {
		Req req = new Req();
		parse(req.params, ex.getRequestURI().getRawQuery());
		parse(req.params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null && cookie.startsWith("JSESSIONID=")) {
			req.user = sessions.get(cookie.substring(11).split(";")[0]);
		}
		Function<Req, Object> route = routes.get(ex.getRequestURI().getPath());
		Object body;
		try {
			body = route == null ? null : route.apply(req);
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = null;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = body instanceof byte[] ? (byte[]) body
				: (body instanceof String ? (String) body : Json.write(body)).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", req.contentType);
		if (req.setCookie != null) {
			ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + req.setCookie + "; Path=/");
		}
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static void parse(Map<String, String> into, String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
			}
		}
	}

	/** the app sends its JSON and reasons unencoded: only a value that decodes cleanly is decoded */
	static String decode(String value) {
		try {
			return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return value;
		}
	}

	// ---------- replies ----------

	/** {"ret":0,"errorCode":0,"data":...}, which the app unwraps */
	static Map<String, Object> ok(Object data) {
		return map("ret", 0, "errorCode", 0, "data", data);
	}

	static Map<String, Object> ret(int ret) {
		return map("ret", ret);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> asMap(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(String name) {
		return (List<Map<String, Object>>) data.get(name);
	}

	static Map<String, Object> find(String list, String key, Object value) {
		for (Map<String, Object> item : list(list)) {
			if (String.valueOf(value).equals(String.valueOf(item.get(key)))) {
				return item;
			}
		}
		return null;
	}

	static int num(Object o) {
		return ((Number) o).intValue();
	}

	// ---------- endpoints ----------

	static void routes() {
		routes.put("/stub/reset", r -> {
			try {
				reset();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return ret(0);
		});
		routes.put("/stub/set", r -> {
			data.put(r.p("key"), Json.parse(r.p("value")));
			return ret(0);
		});
		routes.put("/app/member/login.jhtml", r -> {
			Map<String, Object> user = find("users", "name", r.p("userName"));
			if (user == null) {
				return ret(1);
			}
			if (!user.get("password").equals(r.p("password"))) {
				return ret(2);
			}
			if (Boolean.TRUE.equals(user.get("disabled"))) {
				return ret(3);
			}
			r.setCookie = UUID.randomUUID().toString();
			sessions.put(r.setCookie, user);
			return ret(0);
		});
		routes.put("/app/version/retrieve.json", r -> map("ret", 0, "data", data.get("version")));
		routes.put("/customer/app/version/retrieve.jhtml", r -> map("ret", 0, "data", data.get("version")));
		routes.put("/app/download/order.apk", r -> {
			r.contentType = "application/vnd.android.package-archive";
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("version"));
				zip.write(String.valueOf(asMap(data.get("version")).get("version")).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return bytes.toByteArray();
		});
		routes.put("/app/account/auth/check.json", r -> ok(map("accessable",
				r.user != null && ((List<?>) r.user.get("permissions")).contains(r.p("authId")))));
	}

	/** the least JSON this needs: objects, arrays, strings, numbers, true, false, null */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			return new Json(text).value();
		}

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				while (next() != '}') {
					i--;
					String key = (String) value();
					next();
					m.put(key, value());
					if (next() != ',') {
						i--;
					}
				}
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				while (next() != ']') {
					i--;
					l.add(value());
					if (next() != ',') {
						i--;
					}
				}
				return l;
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'u' ? (char) Integer.parseInt(s.substring(i + 1, i += 4), 16) : ch;
					}
					sb.append(ch);
				}
				i++;
				return sb.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) {
				i++;
			}
			String word = s.substring(start, i);
			if (word.equals("true") || word.equals("false")) {
				return Boolean.valueOf(word);
			}
			if (word.equals("null")) {
				return null;
			}
			return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		char next() {
			skip();
			return s.charAt(i++);
		}

		static String write(Object o) {
			if (o == null || o instanceof Number || o instanceof Boolean) {
				return String.valueOf(o);
			}
			if (o instanceof Map) {
				StringBuilder sb = new StringBuilder("{");
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
				}
				return sb.append('}').toString();
			}
			if (o instanceof List) {
				StringBuilder sb = new StringBuilder("[");
				for (Object item : (List<?>) o) {
					sb.append(sb.length() > 1 ? "," : "").append(write(item));
				}
				return sb.append(']').toString();
			}
			StringBuilder sb = new StringBuilder("\"");
			for (char c : o.toString().toCharArray()) {
				sb.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return sb.append('"').toString();
		}
	}
}
