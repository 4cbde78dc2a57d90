// Stand-in for the Poopbook web service that jp.melvono.unko.Poopbook calls, which cannot be had
// here. It keeps its accounts in memory and answers what the app reads:
//   newid/?s_id=X                reserves X and answers X
//   login/?s_id=X&nm&bd&uk&...   stores the pet on X's account, answers its number ("failed" for
//                                an X it never gave out)
//   friends/?id=N                every other account: the app offers no way to make friends
//   detail/?id=N, guardian_info/?s_id=X, submit_guardian_info/?s_id=X&gn&gp&gs&gy&gm&gd,
//   deleteid/?s_id=X
// Start: java stubs/poopbook/PoopbookServer.java PORT, then point Poopbook.root_uri at
// http://127.0.0.1:PORT/poopbook/poopbook/ (any path before the call's name will do).
package poopbook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PoopbookServer {
	static final String[] FRIEND = { "id", "nm", "gn", "cl", "uk", "fd", "st", "fl", "sm", "dc1", "dc2" };
	static final String[] DETAIL = { "nm", "bd", "uk", "fd", "cl", "st", "fl", "sm", "dc1", "dc2", "fr", "gn", "gp", "gs", "gy", "gm", "gd" };
	static final String[] GUARDIAN = { "gn", "gp", "gs", "gy", "gm", "gd" };

	private final HttpServer server;
	/** Accounts by s_id, in the order they were given out; "id" is set at the first login. */
	private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
	private int lastId = 0;

	public PoopbookServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		PoopbookServer server = new PoopbookServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("Poopbook stand-in on http://127.0.0.1:" + server.port() + "/poopbook/poopbook/");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** What the service holds for X, or null. */
	public synchronized Map<String, String> account(String sId) {
		return accounts.get(sId);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String body = answer(path.length == 0 ? "" : path[path.length - 1], query(exchange.getRequestURI().getRawQuery()));
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	synchronized String answer(String call, Map<String, String> q) {
		Map<String, String> account = accounts.get(q.get("s_id"));
		switch (call) {
		case "newid":
			if (q.get("s_id") == null || account != null) return "failed";
			accounts.put(q.get("s_id"), new HashMap<String, String>());
			return q.get("s_id");
		case "login":
			if (account == null) return "failed";
			q.remove("s_id");
			account.putAll(q);
			if (!account.containsKey("id")) account.put("id", String.valueOf(++lastId));
			return account.get("id");
		case "friends": {
			Map<String, String> me = byId(q.get("id"));
			if (me == null) return "failed";
			StringBuilder sb = new StringBuilder("[");
			for (Map<String, String> friend : accounts.values()) {
				if (friend == me || !friend.containsKey("id")) continue;
				if (sb.length() > 1) sb.append(',');
				sb.append(json(friend, FRIEND));
			}
			return sb.append(']').toString();
		}
		case "detail": {
			Map<String, String> pet = byId(q.get("id"));
			if (pet == null) return "failed";
			Map<String, String> shown = new HashMap<>(pet);
			if (pet.get("bd") != null) shown.put("bd", pet.get("bd") + "T00:00:00Z");
			int friends = 0;
			for (Map<String, String> other : accounts.values()) {
				if (other != pet && other.containsKey("id")) friends++;
			}
			shown.put("fr", String.valueOf(friends));
			return json(shown, DETAIL);
		}
		case "guardian_info":
			return account == null ? "failed" : json(account, GUARDIAN);
		case "submit_guardian_info":
			if (account == null) return "failed";
			for (String key : GUARDIAN) {
				String value = q.get(key);
				if (value == null || value.equals("null")) account.remove(key);
				else account.put(key, value);
			}
			return "ok";
		case "deleteid":
			return accounts.remove(q.get("s_id")) == null ? "failed" : "ok";
		default:
			return "failed";
		}
	}

	private Map<String, String> byId(String id) {
		for (Map<String, String> account : accounts.values()) {
			if (id != null && id.equals(account.get("id"))) return account;
		}
		return null;
	}

	/** The given keys as a JSON object; numbers bare, other text quoted, a key never set null. */
	static String json(Map<String, String> values, String[] keys) {
		StringBuilder sb = new StringBuilder("{");
		for (String key : keys) {
			if (sb.length() > 1) sb.append(',');
			sb.append('"').append(key).append("\":");
			String value = values.get(key);
			if (value == null) sb.append("null");
			else if (value.matches("-?\\d+(\\.\\d+)?([eE]-?\\d+)?")) sb.append(value);
			else sb.append('"').append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append('}').toString();
	}

	static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}
}
