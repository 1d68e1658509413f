/*
 * Opens a read stream for a URL with fixed connect and read timeouts and a cache flag chosen by
 * the caller.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.jetbrains.annotations.NotNull;

final class Connector {
	/**
	 * Used for both connecting and reading, in milliseconds, so a stalled server fails with an
	 * IOException after 15 seconds.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	@NotNull InputStream open(@NotNull URL url, @NotNull AuthInfo auth, boolean useCaches) throws IOException {
		final URLConnection connection = url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setUseCaches(useCaches);
		return connection.getInputStream();
	}

	/**
	 * Delegates to the three-argument overload with the same URL, auth and cache flag.
	 */
	@NotNull InputStream open(@NotNull String productId, @NotNull URL url, @NotNull AuthInfo auth, @NotNull Context context, boolean useCaches) throws IOException {
		return open(url, auth, useCaches);
	}
}
