/*
 * Scans the storage root, when it exists as a directory, and deletes each regular .json file whose
 * UTF-8 content is empty or only whitespace.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/** Removes the empty JSON files an interrupted overwrite leaves in a conversation's storage. */
final class StorageRecovery {

    private StorageRecovery() {
    }

    static void recover(@NotNull AgentFileSystem storage) throws IOException {
        if (!storage.isDirectory(ContentKey.ROOT)) {
            return;
        }
        for (ContentKey file : storage.list(ContentKey.ROOT)) {
            // The blank check reads the whole file, so it runs last and is skipped for other names
            // and for anything that is not a regular file.
            if (file.getPath().endsWith(".json") && storage.isRegularFile(file)
                    && storage.readString(file, StandardCharsets.UTF_8).isBlank()) {
                storage.deleteIfExists(file);
            }
        }
    }
}
