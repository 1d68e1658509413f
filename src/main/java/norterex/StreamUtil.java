/*
 * Static stream helpers: wrap returns its input unchanged, open adapts a decoder's read method to
 * a content-store reader, and readAll reads a stream to its end.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

final class StreamUtil {
	private StreamUtil() {
	}

	static @NotNull InputStream wrap(@NotNull InputStream in) {
		return in;
	}

	static @NotNull ContentStore.Reader<Object> open(@NotNull ContentDecoder decoder) {
		return decoder::read;
	}

	static byte @NotNull [] readAll(@NotNull InputStream in) throws IOException {
		// Reads until end of stream; closing in remains the caller's job.
		return in.readAllBytes();
	}
}
