/*
 * A file visitor for walking below an agent root. Every directory and file is first checked with
 * checkNotSpecial and then handed to the visitor as the path produced by toVisitedPath. If the
 * visitor answers false, the whole walk stops. Each directory the visitor accepts is pushed onto
 * the front of the caller's deque in visit order. Any I/O failure, on an entry or while listing a
 * directory, is rethrown and ends the walk.
 */
package norterex;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;

import org.jetbrains.annotations.NotNull;

/** Walks below an Agent filesystem root; collects the visited directories, parents first. */
final class AgentTreeWalker implements FileVisitor<Path> {

    private final @NotNull AgentFileSystem fileSystem;
    private final @NotNull ArrayDeque<Path> directories;
    private final @NotNull AgentTreeVisitor visitor;

    AgentTreeWalker(@NotNull AgentFileSystem fileSystem,
                    @NotNull ArrayDeque<Path> directories,
                    @NotNull AgentTreeVisitor visitor) {
        this.fileSystem = fileSystem;
        this.directories = directories;
        this.visitor = visitor;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) throws IOException {
        AgentFileSystem.checkNotSpecial(dir, attributes);
        // On TERMINATE the rejected directory is not pushed and nothing further is visited.
        if (!visitor.visitDirectory(fileSystem.toVisitedPath(dir), attributes)) {
            return FileVisitResult.TERMINATE;
        }
        directories.push(dir);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
        AgentFileSystem.checkNotSpecial(file, attributes);
        return visitor.visitFile(fileSystem.toVisitedPath(file), attributes)
                ? FileVisitResult.CONTINUE
                : FileVisitResult.TERMINATE;
    }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException {
        // Rethrowing instead of returning CONTINUE makes an unreadable entry fail the walk rather
        // than be skipped.
        throw exception;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exception) throws IOException {
        // A non-null exception means listing this directory was cut short by an I/O error.
        if (exception != null) {
            throw exception;
        }
        return FileVisitResult.CONTINUE;
    }
}
