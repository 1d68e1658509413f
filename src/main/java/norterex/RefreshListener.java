/*
 * Callback told to refresh a repository root after its notes change.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface RefreshListener {
    void refresh(@NotNull RepoHandle root);
}
