package norterex;

import org.jetbrains.annotations.NotNull;

/** A commit with the note it carries. */
record NoteCommit(@NotNull CommitId commit, @NotNull Note note) {

    @NotNull Note getNote() {
        return note;
    }
}
