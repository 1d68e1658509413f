/*
 * Bundles a pending-deletion marker with the values resolved for it: the agent's execution branch,
 * its provider config, and three paths, namely the common root, the execution root and the path
 * being deleted. The getters return the record components unchanged.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

record ResolvedPendingDeletion(@NotNull PendingDeletionMarker marker, @NotNull RefName agentExecutionBranch,
                               @NotNull AgentProviderConfig config, @NotNull Path commonRoot,
                               @NotNull Path executionRootPath, @NotNull Path deletingPath) {

    @NotNull PendingDeletionMarker getMarker() {
        return marker;
    }

    @NotNull RefName getAgentExecutionBranch() {
        return agentExecutionBranch;
    }

    @NotNull AgentProviderConfig getConfig() {
        return config;
    }

    @NotNull Path getCommonRoot() {
        return commonRoot;
    }

    @NotNull Path getExecutionRootPath() {
        return executionRootPath;
    }

    @NotNull Path getDeletingPath() {
        return deletingPath;
    }
}
