/*
 * Keeps notes in memory per repository path, each keyed by its notes ref and ref together, and
 * runs every registered Runnable after a change. The maps are concurrent and the listener list is
 * copy-on-write, so concurrent writes, deletes and listener changes do not corrupt them, and a
 * listener removed during a notification does not disturb that pass. listRefs instead asks git
 * directly and never touches the stored notes.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/** The git notes shown per repository; tells its listeners of each change. */
public final class NoteStore {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.notes");

    private final @NotNull Map<Path, Map<String, Note>> notes = new ConcurrentHashMap<>();
    /**
     * A listener added twice runs twice, and remove takes away one registration at a time.
     */
    private final @NotNull List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(@NotNull Runnable listener) {
        listeners.remove(listener);
    }

    void write(@NotNull Path repoPath, @NotNull Note note) {
        // A note with the same notes ref and ref replaces the earlier one; listeners run after
        // every write, even when the note is equal to the stored one.
        notes.computeIfAbsent(repoPath, path -> new ConcurrentHashMap<>()).put(key(note), note);
        listeners.forEach(Runnable::run);
    }

    void delete(@NotNull Path repoPath, @NotNull Note note) {
        final Map<String, Note> repoNotes = notes.get(repoPath);
        // Listeners run only when a note was actually removed; unknown paths or keys are ignored
        // silently.
        if (repoNotes != null && repoNotes.remove(key(note)) != null) {
            listeners.forEach(Runnable::run);
        }
    }

    /** The notes refs of this kind ({@code refs/notes/norterex/ai/<kind>/...}) the repository holds. */
    @NotNull Collection<String> listRefs(@NotNull Path repoPath, @NotNull String kind) {
        final List<String> refs = new ArrayList<>();
        try {
            // for-each-ref prints one full ref name per line under the prefix; an empty output
            // splits into one empty string, which the blank check skips.
            for (String line : GitCommand.run(repoPath, "for-each-ref", "--format=%(refname)", "refs/notes/norterex/ai/" + kind + "/").split("\n")) {
                if (!line.isBlank()) {
                    refs.add(line.strip());
                }
            }
        } catch (IOException e) {
            // A failing git call is logged as a warning and the method returns an empty list
            // instead of throwing.
            LOG.warn("Could not list the notes refs of " + repoPath + ": " + e.getMessage());
        }
        return refs;
    }

    private static @NotNull String key(@NotNull Note note) {
        // The two parts are joined with ':'; e.g. notes ref "refs/notes/x" and ref "abc" give
        // "refs/notes/x:abc".
        return note.getNotesRef() + ":" + note.ref();
    }
}
