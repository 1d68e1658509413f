package norterex;

import org.jetbrains.annotations.NotNull;

/** Told when a git note is shown or goes away. */
public interface NoteListener {

    void added(@NotNull Note note);

    void removed(@NotNull Note note);
}
