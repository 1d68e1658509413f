/*
 * Builds a ClientEnvironment for a repository. The repository can be given as a location, or as a
 * path or handle whose directory is first resolved to a location.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Opens git client environments for repositories. */
public final class ClientFactory {

    @NotNull ClientEnvironment createClientEnvironment(@NotNull RepositoryLocation location) {
        return new ClientEnvironment(this, location);
    }

    @NotNull ClientEnvironment createClientEnvironment(@NotNull RepositoryPath path) throws DiffException {
        return createClientEnvironment(locate(path.path()));
    }

    @NotNull ClientEnvironment createClientEnvironment(@NotNull RepoHandle repo) throws DiffException {
        return createClientEnvironment(locate(repo.getRoot()));
    }

    /**
     * A directory that RepositoryLocation cannot resolve is reported as a RepositoryException
     * naming the directory and the cause's message.
     */
    private static @NotNull RepositoryLocation locate(@NotNull Path directory) throws DiffException {
        try {
            return RepositoryLocation.of(directory);
        } catch (IOException e) {
            throw new RepositoryException("Not a git repository: " + directory + " (" + e.getMessage() + ")");
        }
    }
}
