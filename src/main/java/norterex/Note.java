package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A git note on one commit below a notes ref (relative to {@code refs/notes/}). */
public record Note(@NotNull ContentKey notesRef, @NotNull CommitId commit, @NotNull String kind, @NotNull UUID id,
                   @Nullable NoteState state, @Nullable NoteEntry entry) {

    /** The commit the note annotates. */
    @NotNull String ref() {
        return commit.asString();
    }

    @NotNull String getNotesRef() {
        // notesRef is relative: a path of "review" gives refs/notes/review.
        return "refs/notes/" + notesRef.getPath();
    }

    @NotNull NoteEntry getEntry() {
        // With no entry, returns an empty entry without attributes instead of null.
        return entry != null ? entry : NoteEntry.of("");
    }
}
