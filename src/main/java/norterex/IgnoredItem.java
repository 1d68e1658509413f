/*
 * Immutable response item with an id, kind, title, status and optional text, adding getters for
 * the kind and the status.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record IgnoredItem(@NotNull String id,
                          @NotNull ItemKind kind,
                          @NotNull String title,
                          @NotNull ItemStatus status,
                          @Nullable String text) implements ResponseItem {
	@NotNull
	public ItemKind getKind() {
		return kind;
	}

	@NotNull
	public ItemStatus getStatus() {
		return status;
	}
}
