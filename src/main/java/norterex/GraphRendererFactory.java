/*
 * Functional interface that creates a PreparedRenderer from an optional model and options; prepare
 * passes typed render options straight to create.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface GraphRendererFactory {
	@NotNull
	PreparedRenderer create(@Nullable GraphModel model, @Nullable Object options);

	@NotNull
	default PreparedRenderer prepare(@Nullable GraphModel model, @NotNull RenderOptions options) {
		return create(model, options);
	}
}
