/*
 * Accepts every path and takes no action when a path changes.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

class PathAcceptor implements PathObserver {
    PathAcceptor(AgentsTab tab) {
    }

    @Override
    public boolean accept(@NotNull Path p) {
        return true;
    }

    @Override
    public void onPathChanged(@NotNull Path p) {
    }
}
