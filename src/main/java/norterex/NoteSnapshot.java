package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The notes written for a live run. */
record NoteSnapshot(@NotNull List<Note> notes) {

    @NotNull NoteSnapshot withNotes(@NotNull List<Note> notes) {
        return new NoteSnapshot(List.copyOf(notes));
    }
}
