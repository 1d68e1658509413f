/*
 * Carries details of a major version: its version text, an optional location URL, a message and an
 * optional UpdateDensity. All fields are final, so an instance never changes after construction,
 * and callers must check location and density for null.
 */
package norterex;

import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MajorInfo {
	private final String version;
	private final @Nullable URL location;
	private final String message;
	private final @Nullable UpdateDensity density;

	MajorInfo(@NotNull String version, @NotNull Date date, @Nullable URL location, @NotNull String message, @NotNull String note,
	          @Nullable UpdateDensity density) {
		this.version = version;
		this.location = location;
		this.message = message;
		this.density = density;
	}

	@NotNull String getVersion() {
		return version;
	}

	@Nullable URL getLocation() {
		return location;
	}

	@NotNull String getMessage() {
		return message;
	}

	@Nullable UpdateDensity getDensity() {
		return density;
	}
}
