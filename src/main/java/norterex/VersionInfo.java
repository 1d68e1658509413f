/*
 * Holds a version's build number and name, with an optional location, message and update density,
 * each returned as given.
 */
package norterex;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class VersionInfo {
	private final int build;
	private final String name;
	private final @Nullable URL location;
	private final @Nullable String message;
	private final @Nullable UpdateDensity density;

	/**
	 * UpdateNotifier shows the name, message and location of such a value in its dialog.
	 */
	VersionInfo(int build, @NotNull String name, @Nullable URL location, @Nullable URL changelog, @Nullable String message,
	            @Nullable String note, @Nullable UpdateDensity density) {
		this.build = build;
		this.name = name;
		this.location = location;
		this.message = message;
		this.density = density;
	}

	int getBuild() {
		return build;
	}

	@NotNull String getName() {
		return name;
	}

	@Nullable URL getLocation() {
		return location;
	}

	@Nullable String getMessage() {
		return message;
	}

	@Nullable UpdateDensity getDensity() {
		return density;
	}
}
