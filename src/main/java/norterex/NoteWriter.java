/*
 * Reads and writes notes by running "git notes" through the client, always under the note's own
 * notes ref. read parses what git shows for the commit. create, update and relocate all go through
 * write, which replaces the note with the formatted entry and returns a new Note carrying the
 * given state and entry. relocate writes on the new commit before removing the old note.
 */
package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** Reads and writes git notes through git's command line. */
final class NoteWriter {

    private final @NotNull ClientEnvironment client;

    NoteWriter(@NotNull ClientEnvironment client) {
        this.client = client;
    }

    /**
     * Builds a note with no state and no entry; read or write fills these in.
     */
    static @NotNull Note create(@NotNull ContentKey notesRef, @NotNull CommitId commit, @NotNull String kind, @NotNull UUID id) {
        return new Note(notesRef, commit, kind, id, null, null);
    }

    @NotNull Note read(@NotNull Note note) throws DiffException {
        // The whole output of "notes show" is parsed as the body. The state is copied from the
        // given note, because the state is not read back from the note text.
        final NoteEntry entry = NoteEntry.parse(client.git(null, "notes", "--ref=" + note.getNotesRef(), "show", note.ref()));
        return new Note(note.notesRef(), note.commit(), note.kind(), note.id(), note.state(), entry);
    }

    @NotNull Note create(@NotNull Note note, @NotNull NoteState state, @NotNull NoteEntry entry, @NotNull RefUpdateFlags flags) throws DiffException {
        return write(note, note.commit(), state, entry);
    }

    @NotNull Note update(@NotNull Note note, @NotNull NoteState state, @NotNull NoteEntry entry, @NotNull RefUpdateFlags flags) throws DiffException {
        return write(note, note.commit(), state, entry);
    }

    @NotNull Note relocate(@NotNull Note note, @NotNull String newRef, @NotNull NoteState state, @NotNull NoteEntry entry,
                           @NotNull RefUpdateFlags flags) throws DiffException {
        // Writing comes first: if the add throws, delete is never reached and the old note stays.
        final Note moved = write(note, new CommitId(newRef), state, entry);
        delete(note, flags);
        return moved;
    }

    void delete(@NotNull Note note, @NotNull RefUpdateFlags flags) throws DiffException {
        // The --ignore-missing option keeps removal from failing when the commit has no note.
        client.git(null, "notes", "--ref=" + note.getNotesRef(), "remove", "--ignore-missing", note.ref());
    }

    private @NotNull Note write(@NotNull Note note, @NotNull CommitId commit, @NotNull NoteState state, @NotNull NoteEntry entry)
            throws DiffException {
        // The --force option replaces a note already on the commit, and --file=- has git read the
        // note body from standard input.
        client.git(entry.format(), "notes", "--ref=" + note.getNotesRef(), "add", "--force", "--file=-", commit.asString());
        return new Note(note.notesRef(), commit, note.kind(), note.id(), state, entry);
    }
}
