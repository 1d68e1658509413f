/*
 * Holds what Codex detection produced, a settings value and a status message, and exposes their
 * parts. Path, arguments and model pass the settings through Preconditions.checkNotNull with no
 * null branch, so callers check hasSettings() first. Effort and the three message getters return
 * null instead when their source is absent.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What Codex auto-detection found: the settings to apply, or a message why there are none. */
record DetectionOutcome(@Nullable DetectedCodexSettings settings, @Nullable StatusMessage status) {
	boolean hasSettings() {
		return settings != null;
	}

	@NotNull
	Path getPath() {
		return Preconditions.checkNotNull(settings).path();
	}

	@NotNull
	String getArguments() {
		return Preconditions.checkNotNull(settings).arguments();
	}

	@NotNull
	String getModel() {
		return Preconditions.checkNotNull(settings).model();
	}

	@Nullable
	String getEffort() {
		return settings != null ? settings.effort() : null;
	}

	@Nullable
	String getMessageId() {
		return status != null ? status.id() : null;
	}

	@Nullable
	String getMessage() {
		return status != null ? status.message() : null;
	}

	@Nullable
	String getDetails() {
		return status != null ? status.details() : null;
	}
}
