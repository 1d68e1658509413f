/*
 * Turns one file source into lines. It reads the bytes, then sorts them into missing, skipped,
 * binary, truncated or plain text. Text is decoded with the charset from the options or a detected
 * one, a UTF-8 byte order mark is dropped, and an optional filter is applied. The text is then
 * split into lines that keep their terminators. The result never changes after load, and it is
 * writable only when it holds complete text from a writable source.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Reads one side of a comparison into lines.
final class LoadedText {
	enum Status {
		MISSING, TEXT, BINARY, TRUNCATED, SKIPPED
	}

	/**
	 * This is 8,388,608 bytes. Longer content is cut to this length and marked TRUNCATED, which
	 * also makes it read-only.
	 */
	static final int MAX_BYTES = 8 * 1024 * 1024;

	private final TextLines lines;
	private final Charset charset;
	private final Status status;
	private final boolean writable;
	private final LineEnding lineEnding;

	private LoadedText(TextLines lines, Charset charset, Status status, boolean writable, LineEnding lineEnding) {
		this.lines = lines;
		this.charset = charset;
		this.status = status;
		this.writable = writable;
		this.lineEnding = lineEnding;
	}

	static LoadedText load(@NotNull FileSource source, @Nullable TextOptions options, @Nullable LineEnding forcedLineEnding,
	                       @Nullable UnaryOperator<String> filter, boolean skip, int contextLines, @NotNull CancelToken cancelToken)
		throws IOException, CancelledException {
		if (cancelToken.isCancelled()) {
			throw new CancelledException();
		}
		// With skip set, the source is never read. A null from read() means the source is missing.
		byte[] bytes = skip ? null : source.read();
		if (bytes == null) {
			return new LoadedText(TextLines.of(List.of()), StandardCharsets.UTF_8, skip ? Status.SKIPPED : Status.MISSING,
			                      source.isWritable(), LineEnding.NONE);
		}
		Status status = Status.TEXT;
		if (bytes.length > MAX_BYTES) {
			bytes = Arrays.copyOf(bytes, MAX_BYTES);
			status = Status.TRUNCATED;
		}
		// Only the first 8000 bytes are scanned. One zero byte there makes the whole content
		// BINARY, with no lines, and not writable.
		for (int i = 0, n = Math.min(bytes.length, 8000); i < n; i++) {
			if (bytes[i] == 0) {
				return new LoadedText(TextLines.of(List.of()), StandardCharsets.ISO_8859_1, Status.BINARY, false, LineEnding.NONE);
			}
		}
		Charset charset = options != null && options.charset != null ? options.charset : detect(bytes);
		// The mark is stripped only when the chosen charset is UTF-8. For example, bytes EF BB BF
		// 41 decode from offset 3 to "A".
		int bom = charset == StandardCharsets.UTF_8 && bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF
			&& (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF ? 3 : 0;
		String text = new String(bytes, bom, bytes.length - bom, charset);
		if (filter != null) {
			text = filter.apply(text);
		}
		TextLines lines = split(text);
		// Truncated text is never writable, because only the TEXT status allows it.
		return new LoadedText(lines, charset, status, status == Status.TEXT && source.isWritable(), LineEnding.of(lines));
	}

	// Adds the lines the collector makes of the content the callback reads.
	static void readLines(@NotNull BinaryContentLines collector, @NotNull List<String> out, @NotNull ReadCallback callback) throws IOException {
		out.addAll((List<String>) callback.read(collector));
	}

	private static Charset detect(byte[] bytes) {
		try {
			// The strict decoder throws on any invalid sequence. The fallback is ISO-8859-1, which
			// maps every byte to a character.
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return StandardCharsets.UTF_8;
		}
		catch (CharacterCodingException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * Each \n, \r or \r\n ends a line and stays at its end. A final line without a terminator is
	 * added only if it is non-empty. For example, "a\r\nb\rc" gives ["a\r\n", "b\r", "c"], and ""
	 * gives no lines.
	 */
	static TextLines split(String text) {
		List<String> lines = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				lines.add(text.substring(start, i + 1));
				start = i + 1;
			}
		}
		if (start < text.length()) {
			lines.add(text.substring(start));
		}
		return TextLines.of(lines);
	}

	TextLines getLines() {
		return lines;
	}

	Charset getCharset() {
		return charset;
	}

	Status getStatus() {
		return status;
	}

	boolean isWritable() {
		return writable;
	}

	LineEnding getLineEnding() {
		return lineEnding;
	}
}
