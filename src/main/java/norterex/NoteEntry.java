/*
 * Holds a git note body as an ordered map of header attributes plus free text, and never changes
 * once built: withAttribute and withKind copy the map and return a new entry. format writes each
 * header as a "key: value" line, then an empty line, then the text. parse reads that layout back,
 * ending the header at the first empty line, so a formatted entry parses to the same attributes
 * and text.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The body of a git note: header lines {@code key: value} (continued lines start with a space), an empty line,
 * then the text.
 */
public final class NoteEntry {

    private static final String KIND = "kind";

    private final @NotNull String text;
    private final @NotNull Map<String, String> attributes;

    private NoteEntry(@NotNull String text, @NotNull Map<String, String> attributes) {
        this.text = text;
        this.attributes = attributes;
    }

    static @NotNull NoteEntry of(@NotNull String text) {
        return new NoteEntry(text, new LinkedHashMap<>());
    }

    @NotNull NoteEntry withKind(@NotNull String kind) {
        return withAttribute(KIND, kind);
    }

    /**
     * A null value removes the key instead of storing it. The copy leaves this entry unchanged and
     * keeps insertion order, so format writes headers in the order they were first added.
     */
    @NotNull NoteEntry withAttribute(@NotNull String key, @Nullable String value) {
        final Map<String, String> copy = new LinkedHashMap<>(attributes);
        if (value == null) {
            copy.remove(key);
        } else {
            copy.put(key, value);
        }
        return new NoteEntry(text, copy);
    }

    @Nullable String getAttribute(@NotNull String key) {
        return attributes.get(key);
    }

    @NotNull String getText() {
        return text;
    }

    @NotNull String format() {
        final StringBuilder builder = new StringBuilder();
        // Each newline inside a value becomes a newline plus a space, which parse reads as a
        // continuation line; for example, value "a\nb" under key k is written as "k: a\n b".
        attributes.forEach((key, value) -> builder.append(key).append(": ").append(value.replace("\n", "\n ")).append('\n'));
        return builder.append('\n').append(text).append('\n').toString();
    }

    static @NotNull NoteEntry parse(@NotNull String body) {
        final Map<String, String> attributes = new LinkedHashMap<>();
        // CRLF is turned into LF first, and the limit -1 keeps trailing empty strings, so the
        // empty line after the last header is still seen when the text is empty.
        final String[] lines = body.replace("\r\n", "\n").split("\n", -1);
        String last = null;
        int index = 0;
        for (; index < lines.length && !lines[index].isEmpty(); index++) {
            final String line = lines[index];
            final int colon = line.indexOf(": ");
            // A line starting with a space extends the previous key's value. It is dropped if no
            // key came before it, as is any line whose ": " is missing or sits at position 0.
            if (line.startsWith(" ") && last != null) {
                attributes.put(last, attributes.get(last) + "\n" + line.substring(1));
            } else if (colon > 0) {
                last = line.substring(0, colon);
                attributes.put(last, line.substring(colon + 2));
            }
        }
        final StringBuilder text = new StringBuilder();
        // The index++ skips the empty separator line. If the body had no empty line, the index is
        // already past the end and the text stays empty.
        for (index++; index < lines.length; index++) {
            text.append(lines[index]).append('\n');
        }
        // stripTrailing removes the newline appended after the last line, along with any trailing
        // blank lines.
        return new NoteEntry(text.toString().stripTrailing(), attributes);
    }
}
