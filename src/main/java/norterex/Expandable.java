package norterex;

import org.jetbrains.annotations.NotNull;

// Expands the folded range of a meta row.
interface Expandable {
	void expand(int row, @NotNull Object meta);
}
