/*
 * Converts conversation UUIDs to and from their standard string form for use as file names. decode
 * and toUuid parse the same way, and both throw IllegalArgumentException on a malformed name.
 */
package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** Conversation ids (UUIDs) as file and directory names. */
final class FileNameEncoder {

    private FileNameEncoder() {
    }

    static @NotNull String encode(@NotNull UUID id) {
        return id.toString();
    }

    static @NotNull UUID decode(@NotNull String name) {
        return UUID.fromString(name);
    }

    static @NotNull UUID toUuid(@NotNull String id) {
        return decode(id);
    }
}
