package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RowLookup {
	final @NotNull Object rows;
	final @Nullable Object info;

	RowLookup(@NotNull Object rows, @Nullable Object info) {
		this.rows = rows;
		this.info = info;
	}
}
