package norterex;

import java.util.Deque;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A run's notes split into those on commits still targeted and the others. */
record NoteDiff(@NotNull Map<String, Note> matches, @NotNull Deque<Note> unmatched) {

    @Nullable Note findMatch(@NotNull String ref) {
        return matches.remove(ref);
    }

    @Nullable Note pollUnmatched() {
        return unmatched.pollFirst();
    }

    /** The notes neither matched nor relocated. */
    @NotNull Iterable<Note> leftover() {
        final Deque<Note> rest = new java.util.ArrayDeque<>(matches.values());
        rest.addAll(unmatched);
        return rest;
    }
}
