/*
 * Reports delete failures by joining them one per line into the message, while keeping the list
 * for callers.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class DeleteException extends Exception {
	private final @NotNull List<String> failures;

	DeleteException(@NotNull List<String> failures) {
		super(String.join("\n", failures));
		this.failures = failures;
	}

	@NotNull
	List<String> getFailures() {
		return failures;
	}
}
