/*
 * Mutable holder of a color, which may be null, and a stash ref list that starts empty; each
 * setter replaces its value as given.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StashColorizer {
	@Nullable Color color;
	@NotNull List<Ref> stashes = List.of();

	void setColor(@Nullable Color color) {
		this.color = color;
	}

	void setStashes(@NotNull List<Ref> stashes) {
		this.stashes = stashes;
	}
}
