/*
 * Callback that refreshes the shown session for the given repository.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface SessionRefresher {
    void refresh(@NotNull RepoHandle repo);
}
