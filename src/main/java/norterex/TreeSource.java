/*
 * Bundles a supplier of commit nodes, application services, and a function that turns objects into
 * label strings.
 */
package norterex;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.syntevo.norterex.AppServices;
import org.jetbrains.annotations.NotNull;

record TreeSource(@NotNull Supplier<List<CommitNode>> selection, @NotNull AppServices env, @NotNull Function<Object, String> labels) {
}
