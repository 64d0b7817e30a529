/*
 * Stand-in for the app's own server, which cannot be had here. A small working replacement on 127.0.0.1:
 * it serves the files of its folder (the language list, language and dictionary archives, custom fonts) to
 * POST, GET and HEAD with their Content-Length; counts language installs (languageCount.php); records keypress
 * statistics (kpStatistics.php); keeps uploads and answers with a token (upload.php); and, standing in for a
 * licence server, always refuses the validity check (checkVersionValidity.php): the trial ends today.
 * What it serves and records comes from its folder and the requests.
 *
 * Start: java -cp target/classes server.ServerStandIn <port> <folder>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ServerStandIn {
	private final HttpServer server;
	private final File folder;

	public ServerStandIn(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL that AppSettings.baseUrl takes (system property velocity.baseUrl). */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/android/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/android/")) {
				path = path.substring("/android/".length());
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			switch (path) {
			case "languageCount.php": {
				Map<String, String> form = form(body);
				File counts = new File(folder, "languageCount.txt");
				Map<String, Integer> table = new LinkedHashMap<>();
				if (counts.exists()) {
					for (String line : Files.readAllLines(counts.toPath(), StandardCharsets.UTF_8)) {
						String[] parts = line.split("\t");
						if (parts.length == 2) table.put(parts[0], Integer.parseInt(parts[1]));
					}
				}
				table.merge(String.valueOf(form.get("languagename")), 1, Integer::sum);
				StringBuilder out = new StringBuilder();
				for (Map.Entry<String, Integer> e : table.entrySet()) {
					out.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
				}
				Files.write(counts.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
				reply(exchange, 200, "counted " + form.get("languagename"));
				return;
			}
			case "kpStatistics.php": {
				Map<String, String> form = form(body);
				Files.write(new File(folder, "kpStatistics.log").toPath(),
						(form.toString() + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				reply(exchange, 200, "recorded");
				return;
			}
			case "upload.php": {
				String name = "upload-" + System.currentTimeMillis() + ".bin";
				byte[] data = body;
				if (type != null && type.startsWith("multipart/form-data")) {
					int at = type.indexOf("boundary=");
					Part part = firstFilePart(body, "--" + type.substring(at + 9).replace("\"", ""));
					if (part == null) {
						reply(exchange, 400, "error: no file in the upload");
						return;
					}
					name = part.name;
					data = part.data;
				}
				File uploads = new File(folder, "uploads");
				uploads.mkdirs();
				Files.write(new File(uploads, new File(name).getName()).toPath(), data);
				reply(exchange, 200, "Received " + data.length + " bytes. Token: "
						+ UUID.randomUUID().toString().replace("-", "") + ".");
				return;
			}
			case "checkVersionValidity.php":
				// A licence server's stand-in: every check is refused, the trial ends today.
				reply(exchange, 200, "[{\"expirydate\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\"}]");
				return;
			default:
				File file = new File(folder, URLDecoder.decode(path, StandardCharsets.UTF_8));
				if (path.contains("..") || !file.isFile()) {
					reply(exchange, 404, "not found: " + path);
					return;
				}
				byte[] content = Files.readAllBytes(file.toPath());
				if ("HEAD".equals(exchange.getRequestMethod())) {
					exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(200, content.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(content);
				}
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, "error: " + e);
		}
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static final class Part {
		String name;
		byte[] data;
	}

	/** The first part of a multipart body that carries a filename. */
	private static Part firstFilePart(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(boundary);
		while (start >= 0) {
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + boundary, headersEnd);
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			String headers = text.substring(start, headersEnd);
			int at = headers.indexOf("filename=\"");
			if (at >= 0) {
				Part part = new Part();
				part.name = headers.substring(at + 10, headers.indexOf('"', at + 10));
				part.data = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
				return part;
			}
			start = next + 2;
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "stubs/server-data");
		ServerStandIn standIn = new ServerStandIn(port, folder);
		System.out.println("Server stand-in on " + standIn.baseUrl() + " serving " + folder.getAbsolutePath());
	}
}
