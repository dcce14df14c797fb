// Stand-in for the game's score server (http://www.scores.example/gm/highscore/storescore.php), which
// can't be had here: a small working replacement on the JDK's own HTTP server. It keeps the scores in
// memory while it runs. Start it on its own with `java stubs/server/scores/ScoreServer.java [port]`
// (port 80 by default); the tests start it themselves.
package scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	private static class Player {
		final String device;
		String name;
		int score = Integer.MIN_VALUE;

		Player(String device) {
			this.device = device;
		}
	}

	/** One row per device id, in the order the devices first sent a score. */
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final HttpServer server;

	public ScoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gm/highscore/storescore.php", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new ScoreServer(port);
		System.out.println("Score server on http://127.0.0.1:" + port + "/gm/highscore/storescore.php");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer = null;
		if ("POST".equals(exchange.getRequestMethod())) {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			int at = type == null ? -1 : type.indexOf("charset=");
			Charset charset = at < 0 ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(at + 8).trim());
			answer = store(form(new String(exchange.getRequestBody().readAllBytes(), charset), charset));
		}
		byte[] body = (answer == null ? "refused" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(String body, Charset charset) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return fields;
	}

	/** Keeps the score and answers with the ranking, or null when the request is refused. */
	private synchronized String store(Map<String, String> fields) {
		String name = fields.get("name");
		// a device with no id (a tablet) sends "unicode" with no value: its scores share the empty id
		String device = fields.getOrDefault("unicode", "");
		int score;
		try {
			score = Integer.parseInt(fields.get("score"));
			if (name == null || Integer.parseInt(fields.get("code")) != (name.length() + score + 3) * 7 - 11) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		Player player = players.computeIfAbsent(device, Player::new);
		player.name = name;
		player.score = Math.max(player.score, score);

		List<Player> ranking = new ArrayList<>(players.values());
		ranking.sort(Comparator.comparingInt((Player p) -> p.score).reversed());
		StringBuilder answer = new StringBuilder();
		for (int i = 0; i < ranking.size(); i++) {
			Player p = ranking.get(i);
			answer.append(i + 1).append(". ").append(p.name).append(' ').append(p.score).append("<br>").append(p.device).append("</br>");
		}
		return answer.append(ranking.size()).append(" players").toString();
	}
}
