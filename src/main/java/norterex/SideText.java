/*
 * Holds one side's loaded text with its charset, load status, read-only flag and line ending; the
 * predicates test the status.
 */
package norterex;

import java.nio.charset.Charset;

final class SideText {
	final TextLines text;
	final Charset charset;
	final LoadedText.Status status;
	final boolean readOnly;
	final LineEnding lineEnding;

	SideText(TextLines text, Charset charset, LoadedText.Status status, boolean readOnly, LineEnding lineEnding) {
		this.text = text;
		this.charset = charset;
		this.status = status;
		this.readOnly = readOnly;
		this.lineEnding = lineEnding;
	}

	TextLines getLines() {
		return text;
	}

	boolean exists() {
		// Any status except MISSING counts as existing, including binary, truncated and skipped.
		return status != LoadedText.Status.MISSING;
	}

	boolean isBinary() {
		return status == LoadedText.Status.BINARY;
	}

	boolean isTruncated() {
		return status == LoadedText.Status.TRUNCATED;
	}

	boolean isSkipped() {
		return status == LoadedText.Status.SKIPPED;
	}
}
