/*
 * Pairs an audio TargetDataLine with an AudioFormat; callers need the format to interpret the
 * bytes they read from the line.
 */
package norterex;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;

import org.jetbrains.annotations.NotNull;

final class OpenedMicrophone {
	private final @NotNull TargetDataLine line;
	private final @NotNull AudioFormat format;

	OpenedMicrophone(@NotNull TargetDataLine line, @NotNull AudioFormat format) {
		this.line = line;
		this.format = format;
	}

	@NotNull
	TargetDataLine getLine() {
		return line;
	}

	@NotNull
	AudioFormat getFormat() {
		return format;
	}
}
