package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A settings page's input is not valid: the field to focus, a message id, the message and details. */
public final class ValidationException extends Exception {
	@NotNull
	private final Object field;
	@NotNull
	private final String id;
	@Nullable
	private final String details;

	public ValidationException(@NotNull Object field, @NotNull String id, @NotNull String message, @Nullable String details) {
		super(message);
		this.field = field;
		this.id = id;
		this.details = details;
	}

	@NotNull
	public Object getField() {
		return field;
	}

	@NotNull
	public String getId() {
		return id;
	}

	@Nullable
	public String getDetails() {
		return details;
	}
}
