/*
 * Label provider that falls back to the underlay colours whenever the base provider gives none for
 * a ref.
 */
package norterex;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RefsViewLabelProvider extends RefLabelProvider {
	private final @NotNull Supplier<LabelColors> underlay;

	RefsViewLabelProvider(@Nullable GraphModel model, @NotNull GraphDataSource dataSource, @NotNull Resources resources, boolean dimmed, @NotNull Supplier<LabelColors> underlay, @NotNull BiFunction<Ref, LabelStyle, LabelColors> colors) {
		super(model, dataSource, resources, colors);
		this.underlay = underlay;
	}

	@NotNull
	@Override
	LabelColors colorsOf(@NotNull Ref ref) {
		final LabelColors colors = super.colorsOf(ref);
		// The supplier is called on each fallback, so it can return the current underlay each time
		// rather than a value fixed at construction.
		return colors != null ? colors : underlay.get();
	}
}
