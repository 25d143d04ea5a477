/*
 * Stand-in for the devotional web API that NetworkUtilities calls, for runs and tests on this
 * machine. It answers the app's form-encoded POSTs with one line of JSON each, from the plain
 * text files in its data folder: accounts, words by day and language, favorites, meditations.
 * Tokens, favorites and email preferences change in memory only.
 *
 * Run: java stubs/api/apistub/ApiServer.java [port] [data folder]
 * and start the app with -Ddailyword.api.url=http://127.0.0.1:<port>/api
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Loads the four tab-separated data files once in the constructor, sorting words newest first so
 * that get-last-date.json can take the first entry and search and favorites results come out
 * newest first. Each request is handled one at a time under synchronized handle, which decodes the
 * form body, picks the call by the last segment of the path and asks answer for a JSON line. A
 * null answer, or any RuntimeException raised while answering, gives a 404 with an empty body. One
 * such case is a loginid that names no user in users.txt: the favorites and email calls then throw
 * a NullPointerException, which becomes a 404.
 */
public class ApiServer {

	static final int PAGE_SIZE = 10;

	/** username, password, email, "active" or "lapsed", email preference */
	private final Map<String, String[]> users = new HashMap<>();
	private final List<Word> words = new ArrayList<>();
	/** language, title, path */
	private final List<String[]> meditations = new ArrayList<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Set<String>> favorites = new HashMap<>();

	static class Word {
		String nid, lang, word, affirmation, body, verse, audio, url;
		LocalDate date;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/api/data");
		start(port, data);
		System.out.println("API stand-in on http://127.0.0.1:" + port + "/api with data from " + data);
	}

	/** Loads the data folder and serves it on 127.0.0.1 at the given port until stopped. */
	public static HttpServer start(int port, Path data) throws IOException {
		ApiServer api = new ApiServer(data);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", api::handle);
		server.start();
		return server;
	}

	ApiServer(Path data) throws IOException {
		LocalDate today = LocalDate.now();
		for (String[] u : read(data.resolve("users.txt"))) {
			users.put(u[0], u);
			favorites.put(u[0], new LinkedHashSet<>());
		}
		for (String[] w : read(data.resolve("words.txt"))) {
			Word word = new Word();
			word.nid = w[0];
			// A day is yyyy-MM-dd or a number of days from today, such as +0 or -3.
			word.date = w[1].matches("[+-]\\d+") ? today.plusDays(Integer.parseInt(w[1].replace("+", "")))
					: LocalDate.parse(w[1]);
			word.lang = w[2];
			word.word = w[3];
			word.affirmation = w[4];
			word.body = w[5];
			word.verse = w[6];
			word.audio = "-".equals(w[7]) ? null : w[7];
			word.url = w[8];
			words.add(word);
		}
		words.sort(Comparator.comparing((Word w) -> w.date).reversed());
		for (String[] f : read(data.resolve("favorites.txt"))) {
			favorites.get(f[0]).add(f[1]);
		}
		meditations.addAll(read(data.resolve("meditations.txt")));
	}

	private static List<String[]> read(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(exchange);
		String path = exchange.getRequestURI().getPath();
		String answer;
		try {
			answer = answer(path.substring(path.lastIndexOf('/') + 1), form);
		} catch (RuntimeException e) {
			answer = null;
		}
		byte[] body = answer == null ? new byte[0] : (answer + "\n").getBytes(StandardCharsets.US_ASCII);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The JSON answer to one call, or null for a 404. */
	String answer(String call, Map<String, String> form) {
		String user = form.get("loginid");
		String language = form.getOrDefault("language", "en");
		switch (call) {
		case "login.json": {
			String[] u = users.get(form.get("username"));
			if (u == null || !u[1].equals(form.get("password"))) {
				return "{\"token\":\"false\"}";
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, u[0]);
			return "{\"token\":" + quote(token) + "}";
		}
		case "authorize.json": {
			String name = tokens.get(form.get("token"));
			boolean access = name != null && "active".equals(users.get(name)[3]);
			return "{\"access\":" + access + "}";
		}
		case "word.json": {
			LocalDate date = LocalDate.parse(form.get("date"));
			for (Word w : words) {
				if (w.date.equals(date) && w.lang.equals(language)) {
					return "{\"date\":" + quote(w.date.toString()) + ",\"formattedDate\":" + quote(formatDate(w))
							+ ",\"word\":" + quote(w.word) + ",\"affirmation\":" + quote(w.affirmation)
							+ ",\"body\":" + quote(w.body) + ",\"verse\":" + quote(w.verse)
							+ ",\"audio\":" + quote(w.audio) + ",\"url\":" + quote(w.url)
							+ ",\"nid\":" + quote(w.nid) + ",\"lang\":" + quote(w.lang) + "}";
				}
			}
			return null;
		}
		case "get-last-date.json":
			return words.isEmpty() ? null : "{\"date\":" + quote(words.get(0).date.toString()) + "}";
		case "search.json": {
			String[] keywords = form.getOrDefault("keywords", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
			List<Word> found = new ArrayList<>();
			for (Word w : words) {
				String text = (w.word + " " + w.affirmation + " " + w.body).replaceAll("<[^>]*>", " ")
						.toLowerCase(Locale.ROOT);
				boolean all = w.lang.equals(language);
				for (String k : keywords) {
					all &= text.contains(k);
				}
				if (all) {
					found.add(w);
				}
			}
			int from = Integer.parseInt(form.getOrDefault("page", "0")) * PAGE_SIZE;
			return "{\"results\":" + rows(found.subList(Math.min(from, found.size()),
					Math.min(from + PAGE_SIZE, found.size()))) + "}";
		}
		case "get-favorites.json": {
			List<Word> found = new ArrayList<>();
			for (Word w : words) {
				if (favorites.get(user).contains(w.nid) && w.lang.equals(language)) {
					found.add(w);
				}
			}
			return "{\"favorites\":" + rows(found) + "}";
		}
		case "add-favorite.json":
			if (find(form.get("nid")) == null) {
				return null;
			}
			favorites.get(user).add(form.get("nid"));
			return "{}";
		case "remove-favorite.json":
			return favorites.get(user).remove(form.get("nid")) ? "{}" : null;
		case "is-favorite.json":
			return "{\"isFavorite\":" + favorites.get(user).contains(form.get("nid")) + "}";
		case "get-email-pref.json":
			return "{\"emailPreference\":" + quote(users.get(user)[4]) + "}";
		case "update-email-pref.json":
			users.get(user)[4] = form.get("preference");
			return "{}";
		case "forgot-password-request.json":
			return "{\"result\":" + users.containsKey(user) + "}";
		case "forgot-username.json": {
			boolean known = false;
			for (String[] u : users.values()) {
				known |= u[2].equalsIgnoreCase(form.getOrDefault("email", ""));
			}
			return "{\"result\":" + known + "}";
		}
		case "get-meditation-audio.json": {
			StringBuilder list = new StringBuilder();
			for (String[] m : meditations) {
				if (m[0].equals(language)) {
					list.append(list.length() == 0 ? "" : ",").append("{\"title\":").append(quote(m[1]))
							.append(",\"path\":").append(quote(m[2])).append("}");
				}
			}
			return "{\"meditations\":[" + list + "]}";
		}
		default:
			return null;
		}
	}

	private Word find(String nid) {
		for (Word w : words) {
			if (w.nid.equals(nid)) {
				return w;
			}
		}
		return null;
	}

	private static String rows(List<Word> found) {
		StringBuilder json = new StringBuilder("[");
		for (Word w : found) {
			json.append(json.length() == 1 ? "" : ",").append("{\"date\":").append(quote(w.date.toString()))
					.append(",\"formattedDate\":").append(quote(formatDate(w))).append(",\"word\":")
					.append(quote(w.word)).append(",\"affirmation\":").append(quote(w.affirmation))
					.append(",\"nid\":").append(quote(w.nid)).append("}");
		}
		return json.append("]").toString();
	}

	private static String formatDate(Word w) {
		return w.date.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", new Locale(w.lang)));
	}

	/** A JSON string in plain ASCII, or null. */
	static String quote(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
		// The app's form bodies name their charset in the Content-Type (ISO-8859-1 by default).
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=")
				? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim())
				: StandardCharsets.UTF_8;
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), charset),
						URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return form;
	}
}
