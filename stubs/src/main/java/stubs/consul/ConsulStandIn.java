/*
 * ConsulStandIn: a stand-in for the Consul HTTP API, written for this project's runs and tests.
 * It is NOT Consul. Consul cannot be installed here, so this small in-memory server answers the
 * subset of the API that consul-api 1.4.5 (ConsulClient) and Spring Cloud Consul 3.1 use, with
 * Consul's JSON shapes and field names. One node ("standin", 127.0.0.1, datacenter "dc1"), no ACLs,
 * no raft, no persistence; HTTP checks are recorded as passing and never probed.
 *
 * Endpoints served:
 *   GET    /v1/kv/<key>[?recurse]              read one key or a prefix (blocking with index/wait)
 *   PUT    /v1/kv/<key>                        write the raw body as the value
 *   DELETE /v1/kv/<key>[?recurse]              delete one key or a prefix
 *   PUT    /v1/agent/service/register          register a service with optional TTL / HTTP checks
 *   PUT    /v1/agent/service/deregister/<id>
 *   PUT    /v1/agent/check/pass/<checkId>[?note=]
 *   GET    /v1/catalog/services                (blocking with index/wait)
 *   GET    /v1/catalog/service/<name>[?tag=]   (blocking with index/wait)
 *   GET    /v1/health/service/<name>[?passing&tag=]  (blocking with index/wait)
 *   GET    /v1/status/leader, GET /v1/agent/self
 * Anything else answers 404.
 *
 * Run: java -cp stubs/target/classes stubs.consul.ConsulStandIn [port]   (default 8500, binds 127.0.0.1)
 * In-process: ConsulStandIn c = ConsulStandIn.start(0); c.getPort(); c.stop();
 */
package stubs.consul;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ConsulStandIn {

	private static final String NODE = "standin", ADDR = "127.0.0.1", DC = "dc1";
	private static final long DEFAULT_WAIT = 5 * 60_000L, MAX_WAIT = 10 * 60_000L;
	private static final Pattern DURATION = Pattern.compile("(\\d+(?:\\.\\d+)?)(ns|us|µs|ms|s|m|h)");

	private static final class KvEntry {
		String key;
		long createIndex, modifyIndex;
		byte[] value;
	}

	private static final class Service {
		String id, name, address;
		List<Object> tags;
		Map<String, Object> meta;
		long port, createIndex, modifyIndex;
		boolean enableTagOverride;
		final List<Check> checks = new ArrayList<>();
	}

	private static final class Check {
		String id, name, status, output = "";
		long ttlMillis, expiresAt; // ttlMillis 0 = not a TTL check
	}

	/** Guards all state below; blocking reads wait on it and every change calls notifyAll. */
	private final Object lock = new Object();
	private final TreeMap<String, KvEntry> kv = new TreeMap<>();
	private final TreeMap<String, Long> tombstones = new TreeMap<>(); // deleted key -> index of deletion
	private final Map<String, Service> services = new LinkedHashMap<>(); // by service id
	private long index = 1;     // global, monotonically increasing modify counter; a missing key reads as 1
	private long servicesIndex; // last catalog / health change
	private boolean stopped;

	private final HttpServer server;
	private final ExecutorService executor;

	private ConsulStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ADDR), port), 0);
		AtomicInteger n = new AtomicInteger();
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "consul-standin-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 8500;
		ConsulStandIn c = start(port);
		System.out.println("Consul stand-in listening on " + ADDR + ":" + c.getPort());
	}

	/** Starts a stand-in on 127.0.0.1; port 0 picks a free port. */
	public static ConsulStandIn start(int port) {
		try {
			ConsulStandIn c = new ConsulStandIn(port);
			c.server.start();
			return c;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot start Consul stand-in on port " + port, e);
		}
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() {
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
		server.stop(0);
		executor.shutdownNow();
	}

	// ---------------------------------------------------------------- routing

	private void handle(HttpExchange ex) {
		try {
			String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath(); // getPath() is URL-decoded
			Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
			boolean get = m.equals("GET"), put = m.equals("PUT") || m.equals("POST");
			// Consul's /v1/status/leader names the current raft leader, and /v1/agent/self returns
			// the agent's full configuration and member data. Below, the leader is a fixed
			// address, and self carries only the datacenter, node name and address.
			if (path.startsWith("/v1/kv/")) kv(ex, m, path.substring(7), q);
			else if (put && path.equals("/v1/agent/service/register")) register(ex);
			else if (put && path.startsWith("/v1/agent/service/deregister/")) deregister(ex, path.substring(29));
			else if (put && path.startsWith("/v1/agent/check/pass/")) pass(ex, path.substring(21), q);
			else if (get && path.equals("/v1/catalog/services")) catalogServices(ex, q);
			else if (get && path.startsWith("/v1/catalog/service/")) catalogService(ex, path.substring(20), q);
			else if (get && path.startsWith("/v1/health/service/")) healthService(ex, path.substring(19), q);
			else if (get && path.equals("/v1/status/leader")) json(ex, 200, ADDR + ":8300");
			else if (get && path.equals("/v1/agent/self")) json(ex, 200, map("Config", map("Datacenter", DC, "NodeName", NODE),
					"Member", map("Name", NODE, "Addr", ADDR)));
			else text(ex, 404, "Consul stand-in: no handler for " + m + " " + path + "\n");
		} catch (Exception e) {
			try {
				text(ex, 500, "Consul stand-in error: " + e + "\n");
			} catch (Exception ignored) {
				// headers already sent or connection gone
			}
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- KV

	private void kv(HttpExchange ex, String method, String key, Map<String, List<String>> q) throws Exception {
		boolean recurse = flag(q, "recurse");
		switch (method) {
			case "GET": {
				List<Object> out = new ArrayList<>();
				long idx;
				synchronized (lock) {
					await(() -> kvIndex(key, recurse), q);
					idx = kvIndex(key, recurse);
					for (KvEntry e : matching(key, recurse)) {
						// LockIndex and Flags are always 0 here, whereas Consul reports the flags
						// stored by a PUT and the lock index raised by acquire.
						out.add(map("LockIndex", 0, "Key", e.key, "Flags", 0,
								"Value", e.value.length == 0 ? null : Base64.getEncoder().encodeToString(e.value),
								"CreateIndex", e.createIndex, "ModifyIndex", e.modifyIndex));
					}
				}
				indexHeaders(ex, idx);
				if (out.isEmpty()) send(ex, 404, null, null);
				else json(ex, 200, out);
				return;
			}
			case "PUT": {
				byte[] body = ex.getRequestBody().readAllBytes();
				synchronized (lock) {
					KvEntry e = kv.get(key);
					long i = ++index;
					if (e == null) {
						e = new KvEntry();
						e.key = key;
						e.createIndex = i;
						kv.put(key, e);
					}
					e.modifyIndex = i;
					e.value = body;
					lock.notifyAll();
				}
				json(ex, 200, true);
				return;
			}
			case "DELETE": {
				synchronized (lock) {
					long i = ++index;
					for (KvEntry e : matching(key, recurse)) {
						kv.remove(e.key);
						tombstones.put(e.key, i);
					}
					lock.notifyAll();
				}
				json(ex, 200, true);
				return;
			}
			default:
				text(ex, 405, "method " + method + " not allowed\n");
		}
	}

	/** Live entries for a key, or for a prefix when recursing; sorted by key. Caller holds the lock. */
	private List<KvEntry> matching(String key, boolean recurse) {
		List<KvEntry> out = new ArrayList<>();
		if (!recurse) {
			KvEntry e = kv.get(key);
			if (e != null) out.add(e);
			return out;
		}
		for (KvEntry e : kv.tailMap(key, true).values()) {
			if (!e.key.startsWith(key)) break;
			out.add(e);
		}
		return out;
	}

	/** Highest ModifyIndex of the key / prefix, deletions included; at least 1. Caller holds the lock. */
	private long kvIndex(String key, boolean recurse) {
		long max = 1;
		for (KvEntry e : matching(key, recurse)) max = Math.max(max, e.modifyIndex);
		if (!recurse) return Math.max(max, tombstones.getOrDefault(key, 0L));
		for (Map.Entry<String, Long> t : tombstones.tailMap(key, true).entrySet()) {
			if (!t.getKey().startsWith(key)) break;
			max = Math.max(max, t.getValue());
		}
		return max;
	}

	/**
	 * Blocking query: with index=N, waits (lock held, released while waiting) until current index
	 * exceeds N, the wait time runs out, or the stand-in stops.
	 */
	private void await(LongSupplier current, Map<String, List<String>> q) throws InterruptedException {
		long target;
		try {
			target = Long.parseLong(param(q, "index"));
		} catch (NumberFormatException e) {
			return; // absent or unparsable: not a blocking read
		}
		if (target <= 0) return;
		// Consul adds random jitter of up to a sixteenth of the wait time to a blocking query.
		// Here the wait ends at the exact deadline.
		long wait = parseDuration(param(q, "wait"), DEFAULT_WAIT);
		long deadline = System.currentTimeMillis() + Math.min(wait <= 0 ? DEFAULT_WAIT : wait, MAX_WAIT);
		while (!stopped && current.getAsLong() <= target) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) return;
			lock.wait(Math.min(left, 1000)); // wake at least every second so TTL expiries are noticed
		}
	}

	// ---------------------------------------------------------------- agent

	@SuppressWarnings("unchecked")
	private void register(HttpExchange ex) throws IOException {
		Object parsed;
		try {
			parsed = new JsonReader(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).parse();
		} catch (RuntimeException e) {
			parsed = e.getMessage();
		}
		if (!(parsed instanceof Map)) {
			text(ex, 400, "Request decode failed: expected a JSON object (" + parsed + ")\n");
			return;
		}
		Map<String, Object> b = (Map<String, Object>) parsed;
		Service s = new Service();
		s.name = str(b.get("Name"));
		if (s.name == null || s.name.isEmpty()) {
			text(ex, 400, "Missing service name\n");
			return;
		}
		String id = str(b.get("ID"));
		s.id = id == null || id.isEmpty() ? s.name : id;
		s.address = str(b.get("Address")) == null ? "" : str(b.get("Address"));
		s.tags = b.get("Tags") instanceof List ? new ArrayList<>((List<Object>) b.get("Tags")) : new ArrayList<>();
		s.meta = b.get("Meta") instanceof Map ? new LinkedHashMap<>((Map<String, Object>) b.get("Meta")) : new LinkedHashMap<>();
		s.port = b.get("Port") instanceof Number ? ((Number) b.get("Port")).longValue() : 0;
		s.enableTagOverride = Boolean.TRUE.equals(b.get("EnableTagOverride"));

		List<Map<String, Object>> defs = new ArrayList<>();
		if (b.get("Check") instanceof Map) defs.add((Map<String, Object>) b.get("Check"));
		if (b.get("Checks") instanceof List) {
			for (Object o : (List<Object>) b.get("Checks")) if (o instanceof Map) defs.add((Map<String, Object>) o);
		}
		defs.removeIf(d -> d.get("TTL") == null && d.get("HTTP") == null && d.get("TCP") == null
				&& d.get("GRPC") == null && d.get("Script") == null && d.get("Args") == null);
		long now = System.currentTimeMillis();
		for (int i = 0; i < defs.size(); i++) {
			Map<String, Object> d = defs.get(i);
			Check c = new Check();
			c.id = str(d.get("CheckID")) != null ? str(d.get("CheckID"))
					: "service:" + s.id + (defs.size() > 1 ? ":" + (i + 1) : "");
			c.name = str(d.get("Name")) != null ? str(d.get("Name")) : "Service '" + s.name + "' check";
			c.ttlMillis = d.get("TTL") == null ? 0 : Math.max(1, parseDuration(str(d.get("TTL")), 0));
			if (c.ttlMillis > 0) {
				c.status = str(d.get("Status")) != null ? str(d.get("Status")) : "critical";
				c.expiresAt = now + c.ttlMillis;
			} else {
				c.status = "passing"; // the stand-in does not probe HTTP/TCP checks
			}
			s.checks.add(c);
		}
		synchronized (lock) {
			s.createIndex = s.modifyIndex = servicesIndex = ++index;
			services.put(s.id, s);
			lock.notifyAll();
		}
		send(ex, 200, null, null);
	}

	private void deregister(HttpExchange ex, String id) throws IOException {
		synchronized (lock) {
			if (services.remove(id) != null) {
				servicesIndex = ++index;
				lock.notifyAll();
			}
		}
		send(ex, 200, null, null);
	}

	private void pass(HttpExchange ex, String checkId, Map<String, List<String>> q) throws IOException {
		boolean found = false;
		synchronized (lock) {
			refreshChecks();
			for (Service s : services.values()) {
				for (Check c : s.checks) {
					if (!c.id.equals(checkId) || c.ttlMillis == 0) continue;
					found = true;
					String was = c.status;
					c.status = "passing";
					c.output = param(q, "note") == null ? "" : param(q, "note");
					c.expiresAt = System.currentTimeMillis() + c.ttlMillis;
					if (!"passing".equals(was)) {
						servicesIndex = ++index;
						lock.notifyAll();
					}
				}
			}
		}
		if (found) send(ex, 200, null, null);
		else text(ex, 500, "CheckID \"" + checkId + "\" does not have associated TTL");
	}

	/** Lazily turns TTL checks whose time ran out critical. Caller holds the lock. */
	private void refreshChecks() {
		// Consul turns a TTL check critical on its own timer. Here a lapsed TTL is noticed only
		// when a pass, catalog or health call runs this, including each time a blocked read wakes.
		long now = System.currentTimeMillis();
		for (Service s : services.values()) {
			for (Check c : s.checks) {
				if (c.ttlMillis > 0 && !"critical".equals(c.status) && now > c.expiresAt) {
					c.status = "critical";
					c.output = "TTL expired";
					servicesIndex = ++index;
					lock.notifyAll();
				}
			}
		}
	}

	private long servicesIdx() { // caller holds the lock
		refreshChecks();
		return Math.max(1, servicesIndex);
	}

	// ---------------------------------------------------------------- catalog and health

	private void catalogServices(HttpExchange ex, Map<String, List<String>> q) throws Exception {
		Map<String, Set<Object>> out = new TreeMap<>();
		long idx;
		synchronized (lock) {
			await(this::servicesIdx, q);
			idx = servicesIdx();
			out.put("consul", new LinkedHashSet<>());
			for (Service s : services.values()) out.computeIfAbsent(s.name, k -> new LinkedHashSet<>()).addAll(s.tags);
		}
		indexHeaders(ex, idx);
		json(ex, 200, out);
	}

	private void catalogService(HttpExchange ex, String name, Map<String, List<String>> q) throws Exception {
		List<Object> out = new ArrayList<>();
		long idx;
		synchronized (lock) {
			await(this::servicesIdx, q);
			idx = servicesIdx();
			for (Service s : services.values()) {
				if (!s.name.equals(name) || !hasTags(s, q.get("tag"))) continue;
				out.add(map("ID", "", "Node", NODE, "Address", ADDR, "Datacenter", DC, "TaggedAddresses", map(), "NodeMeta", map(),
						"ServiceID", s.id, "ServiceName", s.name, "ServiceTags", s.tags, "ServiceAddress", s.address,
						"ServiceMeta", s.meta, "ServicePort", s.port, "ServiceEnableTagOverride", s.enableTagOverride,
						"CreateIndex", s.createIndex, "ModifyIndex", s.modifyIndex));
			}
		}
		indexHeaders(ex, idx);
		json(ex, 200, out);
	}

	private void healthService(HttpExchange ex, String name, Map<String, List<String>> q) throws Exception {
		boolean passingOnly = flag(q, "passing");
		List<Object> out = new ArrayList<>();
		long idx;
		synchronized (lock) {
			await(this::servicesIdx, q);
			idx = servicesIdx();
			for (Service s : services.values()) {
				if (!s.name.equals(name) || !hasTags(s, q.get("tag"))) continue;
				if (passingOnly && s.checks.stream().anyMatch(c -> !"passing".equals(c.status))) continue;
				List<Object> checks = new ArrayList<>();
				for (Check c : s.checks) {
					// Consul echoes the Notes of the check definition and also lists node-level
					// checks such as serfHealth in Checks. Here Notes is always empty, and only
					// the service's own checks appear.
					checks.add(map("Node", NODE, "CheckID", c.id, "Name", c.name, "Status", c.status, "Notes", "",
							"Output", c.output, "ServiceID", s.id, "ServiceName", s.name, "ServiceTags", s.tags));
				}
				out.add(map("Node", map("ID", "", "Node", NODE, "Address", ADDR, "Datacenter", DC, "TaggedAddresses", map(), "Meta", map()),
						"Service", map("ID", s.id, "Service", s.name, "Tags", s.tags, "Address", s.address, "Meta", s.meta,
								"Port", s.port, "EnableTagOverride", s.enableTagOverride),
						"Checks", checks));
			}
		}
		indexHeaders(ex, idx);
		json(ex, 200, out);
	}

	private static boolean hasTags(Service s, List<String> tags) { return tags == null || s.tags.containsAll(tags); }

	// ---------------------------------------------------------------- HTTP helpers

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new HashMap<>();
		if (raw == null) return q;
		for (String part : raw.split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
			q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
		return q;
	}

	private static String param(Map<String, List<String>> q, String name) { return q.containsKey(name) ? q.get(name).get(0) : null; }

	/** A flag parameter: present without value, or =true / =1. */
	private static boolean flag(Map<String, List<String>> q, String name) {
		String v = param(q, name);
		return v != null && (v.isEmpty() || v.equalsIgnoreCase("true") || v.equals("1"));
	}

	/** Go-style duration ("55s", "5m", "100ms", "1m30s"); a bare number means seconds. */
	static long parseDuration(String s, long dflt) {
		if (s == null || s.isBlank()) return dflt;
		s = s.trim();
		if (s.matches("\\d+")) return Long.parseLong(s) * 1000;
		Matcher m = DURATION.matcher(s);
		double total = 0;
		int end = 0;
		while (m.find()) {
			if (m.start() != end) return dflt;
			String u = m.group(2);
			double unit = u.equals("h") ? 3_600_000 : u.equals("m") ? 60_000 : u.equals("s") ? 1000
					: u.equals("ms") ? 1 : u.equals("ns") ? 1e-6 : 1e-3;
			total += Double.parseDouble(m.group(1)) * unit;
			end = m.end();
		}
		return end > 0 && end == s.length() ? Math.round(total) : dflt;
	}

	private static void indexHeaders(HttpExchange ex, long idx) {
		Headers h = ex.getResponseHeaders();
		h.set("X-Consul-Index", Long.toString(Math.max(1, idx)));
		h.set("X-Consul-Knownleader", "true");
		h.set("X-Consul-Lastcontact", "0");
	}

	private static void json(HttpExchange ex, int code, Object body) throws IOException {
		StringBuilder sb = new StringBuilder();
		writeJson(body, sb);
		send(ex, code, "application/json", sb.toString());
	}

	private static void text(HttpExchange ex, int code, String body) throws IOException { send(ex, code, "text/plain; charset=utf-8", body); }

	private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
		if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
		byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		}
	}

	// ---------------------------------------------------------------- minimal JSON

	/** Ordered map from alternating keys and values. */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String str(Object o) { return o == null ? null : o.toString(); }

	private static void writeJson(Object o, StringBuilder sb) {
		if (o == null) sb.append("null");
		else if (o instanceof Number || o instanceof Boolean) sb.append(o);
		else if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				writeJson(e.getValue(), sb);
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object v : (Collection<?>) o) {
				sb.append(sep);
				writeJson(v, sb);
				sep = ",";
			}
			sb.append(']');
		} else quote(o.toString(), sb);
	}

	private static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}

	/** Recursive-descent JSON reader: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
	private static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) { this.s = s; }

		Object parse() {
			Object v = value();
			ws();
			if (i < s.length()) throw error("trailing data");
			return v;
		}

		private Object value() {
			ws();
			if (i >= s.length()) throw error("unexpected end");
			char c = s.charAt(i);
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<>();
				if (eat('}')) return m;
				do {
					ws();
					String k = string();
					if (!eat(':')) throw error("':' expected");
					m.put(k, value());
				} while (eat(','));
				if (!eat('}')) throw error("'}' expected");
				return m;
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<>();
				if (eat(']')) return l;
				do l.add(value()); while (eat(','));
				if (!eat(']')) throw error("']' expected");
				return l;
			}
			if (c == '"') return string();
			if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
			if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
			if (s.startsWith("null", i)) { i += 4; return null; }
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
			String num = s.substring(start, i);
			if (num.isEmpty()) throw error("unexpected character '" + c + "'");
			return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
		}

		private String string() {
			if (i >= s.length() || s.charAt(i) != '"') throw error("string expected");
			i++;
			StringBuilder sb = new StringBuilder();
			while (i < s.length()) {
				char c = s.charAt(i++);
				if (c == '"') return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				char e = s.charAt(i++);
				if (e == 'u') {
					sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
			}
			throw error("unterminated string");
		}

		private boolean eat(char c) {
			ws();
			boolean hit = i < s.length() && s.charAt(i) == c;
			if (hit) i++;
			return hit;
		}

		private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

		private IllegalArgumentException error(String msg) { return new IllegalArgumentException("JSON: " + msg + " at offset " + i); }
	}
}
