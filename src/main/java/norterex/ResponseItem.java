package norterex;

import org.jetbrains.annotations.NotNull;

/** The content of an {@link ItemEntry}. */
public sealed interface ResponseItem permits MessageItem, ToolCallItem, IgnoredItem {
	@NotNull
	String id();

	@NotNull
	default String getId() {
		return id();
	}
}
