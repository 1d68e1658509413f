/*
 * Graph walker that only bundles its collaborators: repository controls, app services, a tree
 * provider and source, a flat flag, a label function and a blob service.
 */
package norterex;

import java.util.function.Function;

import com.syntevo.norterex.AppServices;
import org.jetbrains.annotations.NotNull;

record StdGraphWalker(@NotNull StdRepoControls controls, @NotNull AppServices env, @NotNull TreeProvider trees, @NotNull TreeSource source, boolean flat,
                      @NotNull Function<Object, String> labels, @NotNull BlobService blobs) implements GraphWalker {
}
