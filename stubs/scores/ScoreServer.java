/*
 * Stand-in for the game's score server, which can't be had here: a small HTTP server on this
 * machine (the JDK's own HttpServer) that does the server's work for the two calls the app makes.
 * insertScore.php checks the request's check code as the app computes it and stores the score;
 * selectPagByScoreDesc.php pages the stored scores of a game, mode and difficulty, best first,
 * ten a page. Scores live in memory while it runs.
 *
 *   java -cp target/classes scores.ScoreServer [PORT]
 */
package scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {

	private static final int PAGE = 10;

	/** Each row: id, level, gamecode, gamemode, difficulty, score; users apart. */
	private final List<int[]> rows = new ArrayList<int[]>();
	private final List<String> users = new ArrayList<String>();

	public static HttpServer start(int port) throws IOException {
		ScoreServer scores = new ScoreServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/insertScore.php", e -> scores.answer(e, scores.insert(query(e))));
		server.createContext("/selectPagByScoreDesc.php", e -> scores.answer(e, scores.page(query(e))));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("score server on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static Map<String, String> query(HttpExchange e) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = e.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static int number(Map<String, String> q, String key) {
		try {
			return Integer.parseInt(q.get(key));
		} catch (RuntimeException ex) {
			return -1;
		}
	}

	private synchronized String insert(Map<String, String> q) {
		String user = q.get("user");
		if (user == null || user.trim().isEmpty()) {
			return "{\"msg\":\"Score not saved: missing user\"}";
		}
		int level = number(q, "level"), mode = number(q, "gamemode"), difficulty = number(q, "difficulty");
		int score = number(q, "score");
		int check = (2 * level + score) * (2 * (level + 1) + 2 * (difficulty + 1) + 2 * (mode + 1));
		if (level < 0 || score < 0 || check != number(q, "check")) {
			return "{\"msg\":\"Score not saved: bad check\"}";
		}
		rows.add(new int[] { rows.size(), level, number(q, "gamecode"), mode, difficulty, score });
		users.add(user);
		return "{\"msg\":\"Score saved: " + quote(user) + " " + score + "\"}";
	}

	private synchronized String page(Map<String, String> q) {
		List<int[]> found = new ArrayList<int[]>();
		for (int[] r : rows) {
			if (r[2] == number(q, "gamecode") && r[3] == number(q, "gamemode") && r[4] == number(q, "difficulty")) {
				found.add(r);
			}
		}
		if (found.isEmpty()) {
			return "[{\"id\":-1}]";
		}
		found.sort((a, b) -> Integer.compare(b[5], a[5]));
		int pages = (found.size() + PAGE - 1) / PAGE;
		int from = Math.max(0, number(q, "pagina") - 1) * PAGE;
		StringBuilder out = new StringBuilder("[");
		for (int i = from; i < Math.min(from + PAGE, found.size()); i++) {
			int[] r = found.get(i);
			out.append("{\"id\":").append(r[0]).append(",\"level\":").append(r[1])
				.append(",\"user\":\"").append(quote(users.get(r[0]))).append("\",\"score\":").append(r[5]).append("},");
		}
		return out.append("{\"id\":-2,\"total_regs\":").append(found.size()).append(",\"total_pags\":").append(pages).append("}]").toString();
	}

	private static String quote(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private void answer(HttpExchange e, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		e.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
		e.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}
}
