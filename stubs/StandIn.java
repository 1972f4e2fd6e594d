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
		String path;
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
		req.path = ex.getRequestURI().getPath();
		parse(req.params, ex.getRequestURI().getRawQuery());
		parse(req.params, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null && cookie.startsWith("JSESSIONID=")) {
			req.user = sessions.get(cookie.substring(11).split(";")[0]);
		}
		String path = ex.getRequestURI().getPath();
		Function<Req, Object> route = routes.containsKey(path) || !path.endsWith(".png") ? routes.get(path) : StandIn::image;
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

	/** values come URL-encoded; one that does not decode is taken as sent */
	static String decode(String value) {
		try {
			return URLDecoder.decode(value, StandardCharsets.UTF_8);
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

	/** the dish images on the image hosts: a plain placeholder, one colour per path */
	static Object image(Req r) {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new java.awt.Color(r.path.hashCode() & 0x7f7f7f | 0x404040));
		g.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		r.contentType = "image/png";
		return out.toByteArray();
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
		// key "shop.wechatPay" sets one field of the shop
		routes.put("/stub/set", r -> {
			String[] key = r.p("key").split("\\.");
			(key.length > 1 ? asMap(data.get(key[0])) : data).put(key[key.length - 1], Json.parse(r.p("value")));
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
		tables();
		menu();
		orders();
		checkout();
		verification();
		queue();
	}

	// ---------- tables: a table holds the id of the order on it ----------

	static Map<String, Object> order(Object id) {
		return id == null ? null : find("orders", "orderId", id);
	}

	/** the unpaid order sitting on a table, or null */
	static Map<String, Object> unpaidOrderOn(Map<String, Object> table) {
		Map<String, Object> o = table == null ? null : order(table.get("orderId"));
		return o == null || Boolean.TRUE.equals(o.get("paid")) ? null : o;
	}

	/** a table stays taken while it holds an order, paid or not, until it is freed */
	static boolean taken(Map<String, Object> table) {
		return table != null && order(table.get("orderId")) != null;
	}

	static Map<String, Object> tableOf(Map<String, Object> order) {
		return find("tables", "orderId", order.get("orderId"));
	}

	static void tables() {
		routes.put("/app/shop/table/list.json", r -> {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> t : list("tables")) {
				l.add(map("id", t.get("id"), "name", t.get("name"), "status", taken(t) ? "Y" : "N"));
			}
			return ok(l);
		});
		routes.put("/app/table/order/id.json", r -> {
			Map<String, Object> o = unpaidOrderOn(find("tables", "id", r.p("tableId")));
			return o == null ? ret(1) : map("ret", 0, "data", map("orderId", o.get("orderId")));
		});
		routes.put("/app/table/release.json", r -> {
			Map<String, Object> t = find("tables", "id", r.p("tableId"));
			if (unpaidOrderOn(t) != null) {
				return ret(1);
			}
			t.put("orderId", null);
			return ret(0);
		});
		routes.put("/app/order/table/change.json", r -> {
			Map<String, Object> from = find("tables", "id", r.p("fromTable")), to = find("tables", "id", r.p("toTable"));
			if (!taken(from)) {
				return ret(2);
			}
			if (taken(to)) {
				return ret(1);
			}
			to.put("orderId", from.get("orderId"));
			from.put("orderId", null);
			return ret(0);
		});
		routes.put("/app/order/table/set.json", r -> {
			Map<String, Object> o = order(r.p("orderId"));
			if (num(o.get("orderType")) % 2 == 0) {
				return ret(1);
			}
			Map<String, Object> old = tableOf(o);
			if (old != null) {
				old.put("orderId", null);
			}
			find("tables", "id", r.p("tableId")).put("orderId", o.get("orderId"));
			return ret(0);
		});
	}

	// ---------- menu, new orders and changed orders ----------

	static Map<String, Object> shop() {
		return asMap(data.get("shop"));
	}

	static void menu() {
		routes.put("/app/menu/category/list.json", r -> ok(data.get("categories")));
		routes.put("/app/menu/detail/list.json", r -> {
			// encoded twice by the app: the second decoding is this one
			String name = r.p("menuName") == null || r.p("menuName").equals("null") ? ""
					: URLDecoder.decode(r.p("menuName"), StandardCharsets.UTF_8);
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> m : list("menus")) {
				if ((r.i("category") == -1 || ((List<?>) m.get("categories")).contains((long) r.i("category")))
						&& ((String) m.get("name")).contains(name)) {
					l.add(map("id", m.get("id"), "menuImage", m.get("image"), "menuName", m.get("name"),
							"menuPrice", m.get("price"), "menuUnit", m.get("unit")));
				}
			}
			return ok(l);
		});
		routes.put("/app/menu/detail.json", r -> {
			Map<String, Object> m = find("menus", "id", r.p("id"));
			List<Object> categories = new ArrayList<>();
			for (Object c : (List<?>) m.get("categories")) {
				categories.add(map("categoryName", find("categories", "id", c).get("name")));
			}
			Map<String, Object> d = map("id", m.get("id"), "menuName", m.get("name"), "price", m.get("price"),
					"unit", m.get("unit"), "shopName", shop().get("name"), "categories", categories, "menuLogo",
					"," + m.get("image"), "properties", m.get("properties"));
			if (m.get("desc") != null) {
				d.put("menuDesc", m.get("desc"));
			}
			return ok(d);
		});
		routes.put("/app/order/setting.json", r -> ok(asMap(data.get("orderSettings")).get(r.p("orderType"))));
		routes.put("/app/customer/detail/bytelephone.json", r -> {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> c : list("customers")) {
				if (String.valueOf(c.get("id")).equals(r.p("t")) || c.get("telephone").equals(r.p("t"))) {
					l.add(map("id", c.get("id"), "name", c.get("name"), "telephone", c.get("telephone"), "address",
							c.get("address")));
				}
			}
			return map("ret", 0, "data", l);
		});
		routes.put("/app/order/submit.json", r -> {
			Map<String, Object> in = asMap(Json.parse(r.p("order")));
			int type = num(in.get("orderType"));
			Map<String, Object> who = asMap(Json.parse((String) in.get(type == 1 ? "shopCustomer" : "customer")));
			Map<String, Object> table = who.get("tableId") == null ? null : find("tables", "id", who.get("tableId"));
			if (taken(table)) {
				return ret(2);
			}
			List<Map<String, Object>> lines = new ArrayList<>();
			for (Object g : (List<?>) Json.parse((String) in.get("orderGoods"))) {
				lines.add(line(asMap(g), null));
			}
			String shortOf = takeStock(lines, List.of());
			if (shortOf != null) {
				return map("ret", 3, "goods", shortOf);
			}
			int id = nextId("orders", "orderId");
			Map<String, Object> o = map("orderId", id, "orderNumber", String.valueOf(1000 + id), "orderType", type,
					"orderStatus", 0, "deliveryStatus", "0", "paid", false, "orderDate", now(), "comment",
					who.getOrDefault("remark", ""), "payType", "线下支付", "customerId", in.get("customerId"),
					"lines", lines, "customInfos", customInfos(in));
			if (type == 1) {
				o.put("shopCustomer", map("name", who.getOrDefault("name", ""), "peopleCount", who.getOrDefault("count", ""),
						"telephone", who.getOrDefault("phone", "")));
			} else {
				o.put("customer", map("name", who.getOrDefault("contactName", ""), "telephone",
						who.getOrDefault("contactPhone", ""), "address", who.getOrDefault("address", "")));
			}
			list("orders").add(o);
			if (table != null) {
				table.put("orderId", id);
			}
			return map("ret", 0, "data", map("orderId", id));
		});
		routes.put("/app/order/menu/list.json", r -> {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> line : lines(order(r.p("orderId")))) {
				l.add(map("goodsName", line.get("name"), "id", line.get("menuId"), "price", ((Number) line.get("price")).doubleValue()
						- ((List<?>) line.get("properties")).stream().mapToDouble(p -> ((Number) asMap(p).get("price")).doubleValue()).sum(), "unit",
						line.get("unit"), "count", line.get("amount"), "omId", line.get("omId"), "properties",
						line.get("properties")));
			}
			return map("ret", 0, "data", map("orderMenus", l));
		});
		routes.put("/app/order/modify/submit.json", r -> {
			Map<String, Object> in = asMap(Json.parse(r.p("order")));
			Map<String, Object> o = order(in.get("orderId"));
			// the older menu screen sends "orderGoods": the whole new list by dish, without line ids
			boolean older = in.containsKey("orderGoods");
			List<Map<String, Object>> old = lines(o), now = new ArrayList<>(), returned = new ArrayList<>();
			for (Object g : (List<?>) Json.parse((String) in.get(older ? "orderGoods" : "orderMenus"))) {
				Map<String, Object> item = asMap(g);
				String key = older ? "menuId" : "omId";
				Object value = item.get(older ? "id" : "omId");
				Map<String, Object> before = value == null ? null
						: old.stream().filter(l -> String.valueOf(l.get(key)).equals(String.valueOf(value))).findFirst().orElse(null);
				now.add(line(item, before));
			}
			String shortOf = takeStock(now, old);
			if (shortOf != null) {
				return map("ret", 1, "goods", shortOf);
			}
			for (Map<String, Object> before : old) {
				int left = now.stream().filter(l -> num(l.get("omId")) == num(before.get("omId")))
						.mapToInt(l -> num(l.get("amount"))).sum();
				if (left < num(before.get("amount"))) {
					Map<String, Object> back = new LinkedHashMap<>(before);
					back.put("amount", num(before.get("amount")) - left);
					returned.add(back);
				}
			}
			o.put("lines", now);
			if (returned.isEmpty() || older) {
				return ret(0);
			}
			String backId = String.valueOf(list("backOrders").size() + 1);
			list("backOrders").add(map("backId", backId, "orderId", o.get("orderId"), "lines", returned, "reason", null));
			return map("ret", 2, "backId", backId);
		});
		routes.put("/app/order/backlog/reason.json", r -> {
			find("backOrders", "backId", r.p("backId")).put("reason", r.p("reason"));
			return map("ret", "0");
		});
	}

	/** an order line from an item the app sends ({amount, id, omId?, properties?}); before is the stored line it changes */
	static Map<String, Object> line(Map<String, Object> item, Map<String, Object> before) {
		Map<String, Object> m = find("menus", "id", item.get("id"));
		List<Object> properties = new ArrayList<>();
		double price = ((Number) m.get("price")).doubleValue();
		if (item.get("properties") != null) {
			for (Object p : (List<?>) Json.parse((String) item.get("properties"))) {
				Map<String, Object> prop = asMap(p);
				prop.put("id", properties.size() + 1);
				price += ((Number) prop.get("price")).doubleValue();
				properties.add(prop);
			}
		} else if (before != null) {
			properties.addAll((List<?>) before.get("properties"));
			price = ((Number) before.get("price")).doubleValue();
		}
		int omId = before != null ? num(before.get("omId")) : num(data.merge("nextOmId", 1L, (a, b) -> num(a) + 1L));
		return map("omId", omId, "menuId", m.get("id"), "name", m.get("name"), "unit", m.get("unit"), "price", price,
				"amount", num(item.get("amount")), "properties", properties);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> lines(Map<String, Object> order) {
		return (List<Map<String, Object>>) order.get("lines");
	}

	/** takes the stock that the new lines need beyond the old ones; the name of a dish short of stock, or null */
	static String takeStock(List<Map<String, Object>> now, List<Map<String, Object>> old) {
		Map<Object, Integer> need = new HashMap<>();
		now.forEach(l -> need.merge(l.get("menuId"), num(l.get("amount")), Integer::sum));
		old.forEach(l -> need.merge(l.get("menuId"), -num(l.get("amount")), Integer::sum));
		for (Map.Entry<Object, Integer> e : need.entrySet()) {
			Map<String, Object> m = find("menus", "id", e.getKey());
			if (e.getValue() > num(m.get("stock"))) {
				return (String) m.get("name");
			}
		}
		need.forEach((id, n) -> find("menus", "id", id).put("stock", num(find("menus", "id", id).get("stock")) - n));
		return null;
	}

	static List<Object> customInfos(Map<String, Object> in) {
		List<Object> l = new ArrayList<>();
		if (in.get("customFields") != null) {
			for (Object f : (List<?>) Json.parse((String) in.get("customFields"))) {
				for (Object setting : (List<?>) asMap(asMap(data.get("orderSettings")).get(String.valueOf(in.get("orderType")))).get("customFields")) {
					if (String.valueOf(asMap(setting).get("id")).equals(String.valueOf(asMap(f).get("id")))) {
						l.add(map("name", asMap(setting).get("fieldName"), "value", asMap(f).get("value")));
					}
				}
			}
		}
		return l;
	}

	static int nextId(String list, String key) {
		return list(list).stream().mapToInt(m -> num(m.get(key))).max().orElse(0) + 1;
	}

	static String now() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	static double total(Map<String, Object> order) {
		return lines(order).stream().mapToDouble(l -> ((Number) l.get("price")).doubleValue() * num(l.get("amount"))).sum();
	}

	/** what is left to pay: the total less what checkout took off */
	static double payAmount(Map<String, Object> order) {
		Object pay = order.get("payAmount");
		return pay != null ? ((Number) pay).doubleValue() : total(order);
	}

	// ---------- orders ----------

	static void orders() {
		routes.put("/app/order/list.json", r -> {
			List<Map<String, Object>> all = new ArrayList<>(list("orders"));
			all.removeIf(o -> r.p("orderStatus") != null && !r.p("orderStatus").equals(String.valueOf(o.get("orderStatus"))));
			all.sort((a, b) -> num(b.get("orderId")) - num(a.get("orderId")));
			int size = num(shop().get("pageSize")), from = (r.i("currentPage") - 1) * size;
			List<Object> page = new ArrayList<>();
			for (Map<String, Object> o : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))) {
				Map<String, Object> t = tableOf(o);
				page.add(map("orderId", o.get("orderId"), "orderDate", o.get("orderDate"), "orderStatus",
						String.valueOf(o.get("orderStatus")), "orderNumber", o.get("orderNumber"), "orderType",
						String.valueOf(o.get("orderType")), "customerName", t != null ? t.get("name")
								: asMap(o.getOrDefault("customer", o.get("shopCustomer"))).get("name"),
						"deliveryStatus", o.get("deliveryStatus")));
			}
			return ok(page);
		});
		routes.put("/app/order/detail.json", r -> {
			Map<String, Object> o = order(r.p("orderId"));
			List<Object> menus = new ArrayList<>();
			for (Map<String, Object> l : lines(o)) {
				menus.add(map("amount", l.get("amount"), "menu", map("id", l.get("menuId"), "menuName", l.get("name"),
						"menuPrice", l.get("price"), "menuUnit", l.get("unit"), "omId", String.valueOf(l.get("omId")))));
			}
			int type = num(o.get("orderType"));
			Map<String, Object> d = map("orderMenus", menus, "orderStatus", String.valueOf(o.get("orderStatus")),
					"shopName", shop().get("name"), "comment", o.get("comment"), "orderNumber", o.get("orderNumber"),
					"totalAmount", total(o), "payAmount", payAmount(o), "orderType", String.valueOf(type), "orderDate",
					o.get("orderDate"), "payType", o.get("payType"), "orderCustomInfos", o.get("customInfos"));
			if (type % 2 == 0) {
				Map<String, Object> c = new LinkedHashMap<>(asMap(o.get("customer")));
				c.putAll(asMap(asMap(data.get("orderSettings")).get("0")));
				c.remove("customFields");
				d.put("customer", c);
			} else {
				Map<String, Object> c = new LinkedHashMap<>(asMap(o.get("shopCustomer")));
				Map<String, Object> t = tableOf(o);
				c.put("seat", t == null ? "" : t.get("name"));
				d.put("shopCustomer", c);
			}
			if (type >= 2) {
				d.put("bookOrderDate", o.get("bookOrderDate"));
			}
			return ok(d);
		});
		routes.put("/app/order/status/update.json", r -> {
			Map<String, Object> o = order(r.p("orderId"));
			if ("Y".equals(r.p("orderCheckout"))) {
				return checkout(o, r);
			}
			// the statuses from which the code offers each action
			String from = Map.of("confirm", "0", "disable", "01", "delete", "01245", "revert", "23", "complete", "14")
					.get(r.p("action"));
			if (from == null || from.indexOf(String.valueOf(o.get("orderStatus"))) < 0) {
				return map("ret", 1, "errorCode", 1);
			}
			o.put("orderStatus", Map.of("confirm", 1, "disable", 2, "delete", 3, "revert", 1, "complete", 5).get(r.p("action")));
			if (r.p("action").equals("complete") && num(o.get("orderType")) % 2 == 0) {
				o.put("deliveryStatus", "1");
			}
			return map("ret", 0, "errorCode", 0);
		});
		routes.put("/app/order/deliverymain/list.json", r -> ok(data.get("deliveryMen")));
		routes.put("/app/order/delivery.json", r -> {
			Map<String, Object> o = order(r.p("orderId"));
			if (num(o.get("orderStatus")) != 1 || find("deliveryMen", "id", r.p("deliveryManId")) == null) {
				return map("ret", 1, "errorCode", 1);
			}
			o.put("orderStatus", 4);
			o.put("deliveryStatus", "0");
			o.put("deliveryManId", r.i("deliveryManId"));
			return map("ret", 0, "errorCode", 0);
		});
		// the printer is a device: the request is recorded for the shop's printer
		routes.put("/app/order/print.json", r -> {
			if (!Boolean.TRUE.equals(shop().get("wirelessPrint"))) {
				return ret(1);
			}
			list("prints").add(map("orderId", r.i("id"), "at", now()));
			return ret(0);
		});
		// pay services are not rebuilt: an order stays unpaid until a test marks it paid (/stub/pay)
		routes.put("/stub/pay", r -> {
			order(r.p("orderId")).put("paid", true);
			return ret(0);
		});
		routes.put("/app/order/pay/wechat/qr.json", r -> {
			Map<String, Object> o = order(r.p("id"));
			if (Boolean.TRUE.equals(o.get("paid")) || payAmount(o) <= 0) {
				return ret(1);
			}
			if (!Boolean.TRUE.equals(shop().get("wechatPay"))) {
				return ret(2);
			}
			return map("ret", 0, "code_url", "weixin://wxpay/bizpayurl?pr=order" + o.get("orderId"));
		});
		// the pay page: it tells the app through window.orderBrigde.payCallback, reloading itself while it waits
		routes.put("/app/order/pay/qr.jhtml", r -> {
			Map<String, Object> o = order(r.p("id"));
			r.contentType = "text/html;charset=UTF-8";
			boolean paid = Boolean.TRUE.equals(o.get("paid"));
			String status = num(o.get("orderStatus")) == 5 && !paid ? "3"
					: paid || payAmount(o) <= 0 ? (r.p("waiting") != null ? "2" : "1") : null;
			return "<html><head><meta charset=\"UTF-8\">"
					+ (status == null ? "<meta http-equiv=\"refresh\" content=\"3;url=?id=" + o.get("orderId") + "&waiting=1\">" : "")
					+ "</head><body><p>订单" + o.get("orderNumber") + "，应付" + payAmount(o) + "元</p>"
					+ (status == null ? "<p>请扫码支付</p>"
							: "<script>window.orderBrigde.payCallback(\"" + status + "\");</script>")
					+ "</body></html>";
		});
	}

	// ---------- checkout ----------

	static Map<String, Object> customer(Object id) {
		return id == null ? null : find("customers", "id", id);
	}

	/** the customer's coupons of this shop that are neither used nor expired */
	static List<Map<String, Object>> coupons(Map<String, Object> customer) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> c : list("coupons")) {
			if (customer != null && c.get("customerId").equals(customer.get("id")) && num(c.get("shopId")) == num(shop().get("id"))
					&& c.get("consumedDate") == null && ((String) c.get("expiry")).compareTo(now()) > 0) {
				l.add(c);
			}
		}
		return l;
	}

	static void checkout() {
		routes.put("/app/order/checkout/detail.json", r -> {
			Map<String, Object> o = order(r.p("id"));
			Map<String, Object> c = customer(o.get("customerId"));
			List<Object> couponList = new ArrayList<>();
			for (Map<String, Object> coupon : coupons(c)) {
				couponList.add(map("id", coupon.get("id"), "name", coupon.get("name"), "value", String.valueOf(coupon.get("value"))));
			}
			Map<String, Object> d = map("totalAmount", total(o), "payAmount", payAmount(o), "orderNumber",
					o.get("orderNumber"), "orderDate", o.get("orderDate"), "customerId", c == null ? "" : c.get("id"),
					"couponList", couponList, "remainValue", c == null ? 0 : c.get("balance"), "remainScore",
					c == null ? 0 : c.get("score"), "useScoreValueWhenConsume", shop().get("scoreValue"),
					"cannotDiscountValue", shop().get("cannotDiscountValue"));
			Map<String, Object> t = tableOf(o);
			if (t != null) {
				d.put("tableId", t.get("id"));
			}
			return map("ret", 0, "data", d);
		});
		routes.put("/app/order/customer/change.json", r -> {
			order(r.p("id")).put("customerId", customer(r.p("customerId")).get("id"));
			return ret(0);
		});
	}

	/** checks out: takes the coupon, balance and points used, then completes the order, paid */
	static Map<String, Object> checkout(Map<String, Object> o, Req r) {
		Map<String, Object> c = customer(o.get("customerId"));
		double due = payAmount(o);
		Map<String, Object> coupon = r.p("customerCouponId") == null ? null : find("coupons", "id", r.p("customerCouponId"));
		if (coupon != null && ((Number) coupon.get("minimum")).doubleValue() > due) {
			return ret(13);
		}
		double balance = r.p("remainValuePay") == null ? 0 : Double.parseDouble(r.p("remainValuePay"));
		int score = r.p("remainScorePay") == null ? 0 : Integer.parseInt(r.p("remainScorePay"));
		if (balance > (c == null ? 0 : ((Number) c.get("balance")).doubleValue())) {
			return ret(11);
		}
		if (score > (c == null ? 0 : num(c.get("score")))) {
			return ret(12);
		}
		if (coupon != null) {
			coupon.put("consumedDate", now());
			due -= ((Number) coupon.get("value")).doubleValue();
		}
		if (c != null) {
			c.put("balance", ((Number) c.get("balance")).doubleValue() - balance);
			c.put("score", num(c.get("score")) - score);
		}
		due -= balance + score * Double.parseDouble((String) shop().get("scoreValue"));
		if (r.p("discountValue") != null) {
			due -= Double.parseDouble(r.p("discountValue"));
		}
		o.put("payAmount", Math.max(0, Math.round(due * 100) / 100.0));
		o.put("checkoutType", r.p("checkoutType"));
		o.put("orderStatus", 5);
		o.put("paid", true);
		return ret(0);
	}

	// ---------- order, group-buy and coupon passwords ----------

	static Map<String, Object> checkKind(String kind, Map<String, Object> found) {
		if (found == null) {
			return ret(1);
		}
		Map<String, Object> reply;
		if (kind.equals("0")) {
			reply = map("ret", found.get("consumedDate") == null ? 0 : 2, "orderId", found.get("orderId"), "consumedDate",
					found.get("consumedDate"));
		} else if (kind.equals("1")) {
			if (((String) found.get("expiry")).compareTo(now()) < 0) {
				return map("ret", 2, "act", kind);
			}
			reply = map("ret", 0, "orderId", found.get("orderId"), "token", found.get("token"));
			if (found.get("consumedDate") != null) {
				reply.put("consumedDate", found.get("consumedDate"));
			}
		} else {
			int ret = num(found.get("shopId")) != num(shop().get("id")) ? 2
					: ((String) found.get("expiry")).compareTo(now()) < 0 ? 3 : found.get("consumedDate") != null ? 4 : 0;
			reply = map("ret", ret, "id", found.get("id"), "token", found.get("token"));
		}
		reply.put("act", kind);
		if (!kind.equals("2") && found.get("consumedDate") == null) {
			found.put("consumedDate", now());
		}
		return reply;
	}

	static final String[] KINDS = { "orderPasswords", "tuans", "coupons" };

	static void verification() {
		routes.put("/app/order/password/check.json", r -> {
			for (int kind = 0; kind < KINDS.length; kind++) {
				Map<String, Object> found = find(KINDS[kind], "password", r.p("password"));
				if (found != null) {
					return checkKind(String.valueOf(kind), found);
				}
			}
			return ret(1);
		});
		routes.put("/app/order/password/qr/check.json", r -> {
			Map<String, Object> found = find(KINDS[r.i("act")], "id", r.p("id"));
			return checkKind(r.p("act"), found != null && found.get("token").equals(r.p("token")) ? found : null);
		});
		routes.put("/app/coupon/consumed/set.json", r -> {
			Map<String, Object> c = find("coupons", "id", r.p("id"));
			if (num(c.get("shopId")) != num(shop().get("id"))) {
				return ret(1);
			}
			c.put("consumedDate", now());
			return map("ret", 0, "id", c.get("id"), "token", c.get("token"));
		});
		// the group-buy page is asked for by its order's id
		routes.put("/app/tuan/detail.jhtml", r -> page(r, find("tuans", "orderId", r.p("id")), "团购"));
		routes.put("/app/coupon/detail.jhtml", r -> page(r, find("coupons", "id", r.p("id")), "优惠券"));
	}

	static Object page(Req r, Map<String, Object> item, String kind) {
		if (item == null || !item.get("token").equals(r.p("token"))) {
			return null;
		}
		r.contentType = "text/html;charset=UTF-8";
		return "<html><head><meta charset=\"UTF-8\"></head><body><h3>" + kind + item.get("id") + "</h3><p>"
				+ item.getOrDefault("name", "") + "</p><p>有效期至" + item.get("expiry") + "</p><p>"
				+ (item.get("consumedDate") == null ? "未使用" : "已于" + item.get("consumedDate") + "验证") + "</p></body></html>";
	}

	// ---------- the waiting queue: status 0 waiting, 1 called, 2 invalid, 3 deleted ----------

	static void queue() {
		routes.put("/app/queue/seat/list.json", r -> map("ret", 0, "data",
				map("isNeedSeat", asMap(data.get("queue")).get("isNeedSeat"), "seatList", list("seats"))));
		routes.put("/app/queue/number/list.json", r -> {
			List<Object> l = new ArrayList<>();
			for (Map<String, Object> n : list("queueNumbers")) {
				if (String.valueOf(n.get("status")).equals(r.p("queueStatus"))
						&& (r.p("categoryId").isEmpty() || String.valueOf(n.get("categoryId")).equals(r.p("categoryId")))) {
					l.add(map("id", n.get("id"), "createdAt", n.get("createdAt"), "customer", n.get("customer"), "number",
							n.get("number")));
				}
			}
			int size = num(shop().get("pageSize")), from = (r.i("currentPage") - 1) * size;
			return map("ret", 0, "data", l.subList(Math.min(from, l.size()), Math.min(from + size, l.size())));
		});
		routes.put("/app/queue/current/number.json", r -> {
			Object current = asMap(asMap(data.get("queue")).get("current")).get(r.p("seat"));
			return current == null ? ret(0) : map("ret", 0, "data", map("current", current));
		});
		routes.put("/app/queue/number/next.json", r -> {
			for (Map<String, Object> n : list("queueNumbers")) {
				if (num(n.get("status")) == 0 && (r.p("categoryId").isEmpty() || String.valueOf(n.get("categoryId")).equals(r.p("categoryId")))) {
					n.put("status", 1);
					asMap(asMap(data.get("queue")).get("current")).put(r.p("categoryId"), n.get("number"));
					return map("ret", 0, "data", n.get("number"));
				}
			}
			return ret(1);
		});
		routes.put("/app/queue/number/detail.json", r -> {
			Map<String, Object> n = find("queueNumbers", "id", r.p("id"));
			Map<String, Object> seat = find("seats", "id", n.get("categoryId"));
			return map("ret", 0, "data", map("shopName", shop().get("name"), "customerId", n.get("customerId"), "seat",
					seat == null ? "" : seat.get("name"), "name", n.get("name"), "peopleCount", n.get("peopleCount"),
					"telephone", n.get("telephone"), "number", n.get("number"), "status", String.valueOf(n.get("status")),
					"createdAt", n.get("createdAt")));
		});
		routes.put("/app/queue/number/status/update.json", r -> {
			find("queueNumbers", "id", r.p("id")).put("status", r.i("status"));
			return ret(0);
		});
	}

	/** the least JSON this needs: objects, arrays, strings, numbers, true, false, null */
	static class Json {
		final String s;
		int i;

		Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			// Text after the first value is never read, so input such as [1] x parses as [1],
			// unlike standard JSON, which rejects trailing content.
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
					// The separator after a key is consumed without being checked, and so is the
					// one after each value. Input such as {"a";1}, [1 2] or [1,] therefore reads
					// as if well formed, where standard JSON rejects it.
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
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else {
							ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
						}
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
			// Any bare word other than true, false, null or a whole number goes to Double.valueOf.
			// Words standard JSON rejects, such as Infinity or 1d, therefore come back as numbers
			// here, while a whole number beyond the long range throws instead of parsing.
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
			// NaN and infinite doubles are written as bare NaN or Infinity, which standard JSON
			// does not allow.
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
