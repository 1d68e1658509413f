/*
 * Immutable record of an id, an optional URL, a message, a note and an optional update density.
 * Callers must null-check the location and the density.
 */
package norterex;

import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class InfoEntry {
	private final String id;
	private final @Nullable URL location;
	private final String message;
	private final String note;
	private final @Nullable UpdateDensity density;

	/**
	 * The channel argument is accepted but not stored in any field.
	 */
	InfoEntry(@NotNull String id, @Nullable Channel channel, @Nullable URL location, @NotNull String message, @NotNull String note,
	          @Nullable UpdateDensity density) {
		this.id = id;
		this.location = location;
		this.message = message;
		this.note = note;
		this.density = density;
	}

	@NotNull String getId() {
		return id;
	}

	@Nullable URL getLocation() {
		return location;
	}

	@NotNull String getMessage() {
		return message;
	}

	@NotNull String getNote() {
		return note;
	}

	@Nullable UpdateDensity getDensity() {
		return density;
	}
}
