/*
 * A response item with an id and text; getText returns the text component.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record MessageItem(@NotNull String id, @NotNull String text) implements ResponseItem {
	@NotNull
	public String getText() {
		return text;
	}
}
