/*
 * Checks and normalizes full hexadecimal commit hashes of a fixed length, and shortens ids for
 * display.
 */
package norterex;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/** Parsers of full commit hashes: SHA-1 and SHA-256 object names. */
final class CommitParsers {

    static final Format SHA1_FORMAT = new Format(40);
    static final Format SHA256_FORMAT = new Format(64);
    /**
     * hashFormat is the format used by default, here the 64-digit one.
     */
    static final Format hashFormat = SHA256_FORMAT;

    private CommitParsers() {
    }

    static @NotNull String toDisplayString(@NotNull CommitId commit) {
        final String hash = commit.asString();
        // Keeps the first 8 characters for display; ids of 8 characters or fewer come back
        // unchanged.
        return hash.length() > 8 ? hash.substring(0, 8) : hash;
    }

    static final class Format {
        private final int length;
        private final Pattern pattern;

        private Format(int length) {
            this.length = length;
            // The regex accepts exactly length hex digits of either case, because matches()
            // requires the whole text to match.
            this.pattern = Pattern.compile("[0-9a-fA-F]{" + length + "}");
        }

        int hashLength() {
            return length;
        }

        boolean matches(@NotNull String text) {
            return pattern.matcher(text).matches();
        }

        @NotNull CommitId parse(@NotNull String text) {
            if (!matches(text)) {
                throw new IllegalArgumentException("Not a " + length + "-digit commit hash: " + text);
            }
            // Lower-casing with Locale.ROOT makes one hash typed in different cases give equal
            // CommitIds.
            return new CommitId(text.toLowerCase(Locale.ROOT));
        }
    }
}
