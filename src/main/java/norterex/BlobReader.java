package norterex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Reads a commit (or a file of it) as text: from a line (1-based) on, each line cut to a maximum length.
final class BlobReader {
	private final ClientEnvironment env;

	BlobReader(@NotNull ClientEnvironment env) {
		this.env = env;
	}

	byte @NotNull [] read(@NotNull CommitId commit, @Nullable String path, @Nullable Charset charset, int line,
	                      @Nullable Integer maxLineLength) throws DiffException {
		String text = env.git(null, "cat-file", "-p", commit.asString() + (path != null ? ":" + path : ""));
		StringBuilder content = new StringBuilder();
		String[] lines = text.split("(?<=\n)");
		for (int i = Math.max(0, line - 1); i < lines.length; i++) {
			String lineText = lines[i];
			if (maxLineLength != null && lineText.stripTrailing().length() > maxLineLength) {
				lineText = lineText.substring(0, maxLineLength) + (lineText.endsWith("\n") ? "\n" : "");
			}
			content.append(lineText);
		}
		return content.toString().getBytes(charset != null ? charset : StandardCharsets.UTF_8);
	}
}
