// Stand-in for the update server, which cannot be had here: serves one update XML file over HTTP on loopback
// and remembers the last request's query. Start it with `UpdateServer <file.xml> <port>` and set norterex.update.url.
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class UpdateServer implements AutoCloseable {
	private final HttpServer server;
	volatile @Nullable String lastQuery;

	UpdateServer(@NotNull Path xml, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			lastQuery = exchange.getRequestURI().getRawQuery();
			final byte[] body = Files.readAllBytes(xml);
			exchange.getResponseHeaders().add("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@NotNull String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/update";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new UpdateServer(Path.of(args[0]), Integer.parseInt(args[1])).getUrl());
	}
}
