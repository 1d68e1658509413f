/*
 * Wraps a map of ContentKey to NotesRefDescriptor; of copies the input into a LinkedHashMap, so
 * later changes to the caller's map do not show and the input's iteration order is kept.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Notes refs by ref, in order. */
record NotesRefSet(@NotNull Map<ContentKey, NotesRefDescriptor> refs) {

    static @NotNull NotesRefSet of(@NotNull Map<ContentKey, NotesRefDescriptor> refs) {
        return new NotesRefSet(new LinkedHashMap<>(refs));
    }
}
