/*
 * Stand-in for the game's file servers (app update, resources, log and crash upload, voice files),
 * JDK only. GET serves the files of a folder; POST keeps the request body in the folder under the
 * request's path and answers with the URL it can be fetched from.
 * Run: java -cp target/classes stubserver.StubServer PORT FOLDER
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class StubServer {
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(folder, path);
				if ("POST".equals(exchange.getRequestMethod())) {
					file.getParentFile().mkdirs();
					File part = new File(file.getPath() + ".part");
					copy(exchange.getRequestBody(), new FileOutputStream(part));
					part.renameTo(file);
					byte[] url = ("http://" + exchange.getRequestHeaders().getFirst("Host") + path).getBytes("UTF-8");
					exchange.sendResponseHeaders(200, url.length);
					exchange.getResponseBody().write(url);
				} else if (file.isFile()) {
					exchange.sendResponseHeaders(200, file.length());
					copy(new FileInputStream(file), exchange.getResponseBody());
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream from = in; OutputStream to = out) {
			from.transferTo(to);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + new File(args[1]).getAbsolutePath() + " at http://127.0.0.1:" + args[0] + "/");
	}
}
