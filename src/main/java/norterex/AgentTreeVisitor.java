/*
 * Callbacks receiving each file and directory as a key relative to the filesystem root with its
 * basic attributes; deleteVerified and walk hand them to AgentTreeWalker.
 */
package norterex;

import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NotNull;

/** Traversal callbacks that expose root-relative paths. */
public interface AgentTreeVisitor {

    boolean visitFile(@NotNull ContentKey file, @NotNull BasicFileAttributes attributes)
            throws IOException;

    boolean visitDirectory(
            @NotNull ContentKey directory,
            @NotNull BasicFileAttributes attributes) throws IOException;
}
