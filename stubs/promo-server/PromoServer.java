/*
 * Stand-in for the promo list server that MainActivity asks at R.string.web (the real one is not to be had here).
 * Run it from the project folder: java stubs/promo-server/PromoServer.java [port]   (port 8765 by default)
 * GET /promo?lang=<language>&package=<package> answers the promos of promos.tsv beside this file in that language
 * (English when there is none), less the asking app's own, as a JSON array of objects with link, text, image,
 * button_yes and button_no; each image is a URL back at this server, GET /images/<file>, which serves that file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromoServer {
	private static final Path DIR = Paths.get("stubs", "promo-server").toAbsolutePath();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/promo", PromoServer::list);
		server.createContext("/images/", PromoServer::image);
		server.start();
		System.out.println("Promo server on http://localhost:" + port + "/promo");
	}

	private static void list(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		List<String[]> promos = new ArrayList<>();
		boolean inLanguage = false;
		for (String line : Files.readAllLines(DIR.resolve("promos.tsv"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.isBlank()) {
				String[] promo = line.split("\t");
				promos.add(promo);
				inLanguage |= promo[0].equals(query.get("lang"));
			}
		}
		String lang = inLanguage ? query.get("lang") : "en";
		String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
		StringBuilder json = new StringBuilder("[");
		for (String[] promo : promos) {
			if (promo[0].equals(lang) && !promo[1].equals(query.get("package"))) {
				json.append(json.length() > 1 ? "," : "")
						.append("{\"link\":").append(quote(promo[2]))
						.append(",\"text\":").append(quote(promo[3]))
						.append(",\"image\":").append(quote(images + promo[4]))
						.append(",\"button_yes\":").append(quote(promo[5]))
						.append(",\"button_no\":").append(quote(promo[6])).append('}');
			}
		}
		send(exchange, 200, "application/json; charset=utf-8", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void image(HttpExchange exchange) throws IOException {
		Path file = DIR.resolve(exchange.getRequestURI().getPath().substring("/images/".length())).normalize();
		if (DIR.equals(file.getParent()) && file.toString().endsWith(".png") && Files.isRegularFile(file)) {
			send(exchange, 200, "image/png", Files.readAllBytes(file));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < ' ') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
