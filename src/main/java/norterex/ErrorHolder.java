package norterex;

import org.jetbrains.annotations.Nullable;

// Holds the value (or the first failure) a piece of work hands back to its caller.
final class ErrorHolder {
	@Nullable
	private Object value;

	void set(@Nullable Object value) {
		this.value = value;
	}

	@Nullable
	Object get() {
		return value;
	}

	void report(DiffException error) {
		if (value == null) {
			value = error;
		}
	}

	@Nullable
	DiffException value() {
		return value instanceof DiffException error ? error : null;
	}
}
