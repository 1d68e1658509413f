/*
 * Holds an optional speech transcriber and an optional reason text, both fixed at construction and
 * returned as given.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

final class TranscriberSetup {
	private final @Nullable SpeechTranscriber transcriber;
	private final @Nullable String unavailableReason;

	TranscriberSetup(@Nullable SpeechTranscriber transcriber, @Nullable String unavailableReason) {
		this.transcriber = transcriber;
		this.unavailableReason = unavailableReason;
	}

	@Nullable
	SpeechTranscriber getTranscriber() {
		return transcriber;
	}

	@Nullable
	String getUnavailableReason() {
		return unavailableReason;
	}
}
