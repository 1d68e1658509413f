package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A notes ref (relative to {@code refs/notes/}) with the label it is shown under. */
record NotesRefDescriptor(@NotNull String label, @NotNull ContentKey ref, @Nullable String description,
                          @Nullable String color) {
}
