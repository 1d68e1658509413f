/*
 * Joins arguments with spaces into one POSIX shell command line.
 */
package norterex;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class ShellQuoter {

    private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9_@%+=:,./-]+");

    private ShellQuoter() {
    }

    public static @NotNull String quote(@NotNull List<String> arguments) {
        return arguments.stream().map(ShellQuoter::quoteArgument).collect(Collectors.joining(" "));
    }

    private static @NotNull String quoteArgument(@NotNull String argument) {
        // Arguments made only of the pattern's characters pass unchanged; any other is
        // single-quoted, and each inner quote becomes '\'' so it closes, escapes and reopens the
        // quote, e.g. it's becomes 'it'\''s'. An empty string fails the + pattern and becomes ''.
        return PLAIN.matcher(argument).matches() ? argument : "'" + argument.replace("'", "'\\''") + "'";
    }
}
