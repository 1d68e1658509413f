/*
 * Loads build metadata once, while the class initialises, from a build.properties resource next to
 * this class, and get returns that single BuildInfo on every call.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

final class Build {
	private static final BuildInfo INFO = load();

	private Build() {
	}

	static @NotNull BuildInfo get() {
		return INFO;
	}

	private static @NotNull BuildInfo load() {
		try (InputStream in = Build.class.getResourceAsStream("build.properties")) {
			final Properties p = new Properties();
			// A missing resource gives a null stream, which is passed through checkNotNull before
			// loading.
			p.load(Preconditions.checkNotNull(in));
			// The date must match yyyy-MM-dd and build must parse as an int. A missing or
			// non-numeric build throws NumberFormatException, which the catch below does not
			// handle. Any exception that escapes load fails class initialisation.
			return new BuildInfo(p.getProperty("id"), p.getProperty("name"), Integer.parseInt(p.getProperty("build")),
					p.getProperty("major"), new SimpleDateFormat("yyyy-MM-dd").parse(p.getProperty("date")),
					Boolean.parseBoolean(p.getProperty("preview")));
		}
		catch (IOException | ParseException e) {
			throw new UncheckedException(e);
		}
	}
}
