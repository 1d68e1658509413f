package norterex;

import java.nio.charset.Charset;

final class SideText {
	final TextLines text;
	final Charset charset;
	final Walker.Status status;
	final boolean readOnly;
	final LineEnding lineEnding;

	SideText(TextLines text, Charset charset, Walker.Status status, boolean readOnly, LineEnding lineEnding) {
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
		return status != Walker.Status.MISSING;
	}

	boolean isBinary() {
		return status == Walker.Status.BINARY;
	}

	boolean isTruncated() {
		return status == Walker.Status.TRUNCATED;
	}

	boolean isSkipped() {
		return status == Walker.Status.SKIPPED;
	}
}
