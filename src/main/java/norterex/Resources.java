/*
 * Finds the file system location a class was loaded from, by turning its code source URL into a
 * path; any exception, for example from a missing code source or a URL that is not a file, gives
 * null.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Resources {
	@Nullable
	static Path locate(@NotNull Class<?> type) {
		try {
			return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
		}
		catch (Exception ex) {
			return null;
		}
	}
}
