package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

/**
 * Stand-in for CAS, the WebRTC media service, which cannot run here: prints each event posted to it
 * and serves the files of a folder, so that a downloadUrl can point at it.
 * Run: java stubs/standin/CasStandIn.java PORT FOLDER
 */
public class CasStandIn {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), System.out::println);
	}

	/** Port 0 takes a free one. */
	public static HttpServer start(int port, Path folder, Consumer<String> events) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
			if ("POST".equals(exchange.getRequestMethod())) {
				events.accept(new String(body, StandardCharsets.UTF_8));
				exchange.sendResponseHeaders(200, -1);
			} else if (Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				Files.copy(file, exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
