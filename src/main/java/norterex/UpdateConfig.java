/*
 * Gathers the inputs for an update check: a base URL parsed at construction, a query parameter
 * name, keys derived from the system's name and architecture, the build's product id, and an
 * optional salt.
 */
package norterex;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class UpdateConfig {
	static final String BASE_URL_KEY = "norterex.update.url";

	private final UpdateSettings settings;
	private final URL baseUrl;
	private final @Nullable String densitySalt;

	UpdateConfig(@NotNull UpdateSettings settings, @NotNull String baseUrl, @Nullable String densitySalt) throws MalformedURLException {
		this.settings = settings;
		// URI.create throws IllegalArgumentException for a malformed string, and toURL throws
		// MalformedURLException, for example for a relative URI.
		this.baseUrl = URI.create(baseUrl).toURL();
		this.densitySalt = densitySalt;
	}

	@NotNull URL getBaseUrl() {
		return baseUrl;
	}

	@NotNull UpdateSettings getSettings() {
		return settings;
	}

	@NotNull String getParamName() {
		return "check";
	}

	@NotNull String getBaseKey() {
		// Example: an os.name of "Mac OS X" becomes "mac-os-x", and Locale.ROOT keeps the
		// lowercasing independent of the user's locale.
		return System.getProperty("os.name").toLowerCase(Locale.ROOT).replace(' ', '-');
	}

	@NotNull Collection<? extends String> getExtraKeys() {
		return List.of(System.getProperty("os.arch").toLowerCase(Locale.ROOT));
	}

	@NotNull String getProductId() {
		return getBuildInfo().getId();
	}

	@NotNull BuildInfo getBuildInfo() {
		return Build.get();
	}

	@Nullable String getDensitySalt() {
		return densitySalt;
	}
}
