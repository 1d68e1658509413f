/*
 * Bundles an optional root with a tree kind, settings, a file scope and application services.
 */
package norterex;

import com.syntevo.norterex.AppServices;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record TreeProvider(@Nullable Object root, @NotNull TreeKinds kind, @NotNull TreeSettings settings, @NotNull FileScopes scope, @NotNull AppServices env) {
}
