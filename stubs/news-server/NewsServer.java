// Stand-in for the news feed server: answers the app's feed requests from a data folder,
// each answer one JSON line in the feed's envelope. The app reaches it as its HTTP proxy.
// Run: java stubs/news-server/NewsServer.java PORT [DATA_DIR]
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NewsServer {

	public static void main(String[] args) throws IOException {
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/news-server/data");
		start(Integer.parseInt(args[0]), data);
		System.out.println("News feed stand-in on port " + args[0] + ", data in " + data);
	}

	/** Starts the server on the port (0: a free one) and returns it. */
	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, data);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path data) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String page = path.substring(path.lastIndexOf('/') + 1);
		String body;
		switch (page) {
			case "and_home.php":
				body = envelope(data.resolve("home/" + query.getOrDefault("id", "") + ".json"), "Unknown app");
				break;
			case "and_latest.php":
				body = envelope(data.resolve("latest.json"), "No latest news");
				break;
			case "and_newspaper.php":
				body = envelope(edition(data.resolve("newspaper"), query.getOrDefault("dt", ""), query.getOrDefault("ct", "")), "NA");
				break;
			case "and_nidaemillat.php":
				body = envelope(newest(data.resolve("magazine")), "No magazine");
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
				return;
		}
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The held edition newspaper/DATE/CITY.json: a blank city takes the first held (on the date, when given), a blank date the newest for the city. */
	private static Path edition(Path dir, String date, String city) throws IOException {
		if (!Files.isDirectory(dir)) return null;
		List<Path> held;
		try (Stream<Path> files = Files.walk(dir, 2)) {
			held = files.filter(f -> f.toString().endsWith(".json"))
					.sorted(Comparator.comparing((Path f) -> f.getFileName()).thenComparing(Path::getParent))
					.collect(Collectors.toList());
		}
		Path found = null;
		for (Path file : held) {
			String heldCity = file.getFileName().toString().replace(".json", "");
			boolean onDate = date.isEmpty() || file.getParent().getFileName().toString().equals(date);
			if (city.isEmpty() && onDate) city = heldCity;
			if (heldCity.equals(city) && onDate) found = file;
		}
		return found;
	}

	/** The last file of the folder by name, the newest when files are named by date. */
	private static Path newest(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) return null;
		try (Stream<Path> files = Files.list(dir)) {
			return files.max(Path::compareTo).orElse(null);
		}
	}

	private static String envelope(Path file, String error) throws IOException {
		if (file == null || !Files.isRegularFile(file))
			return "{\"success\":0,\"error\":\"" + error + "\"}";
		String json = Files.readString(file).replaceAll("\\s*[\\r\\n]\\s*", "");
		return "{\"success\":1,\"data\":" + json + "}";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return query;
	}
}
