/*
 * Holds one tool call in a response: its id, kind, fallback text, input, output, optional exit
 * code, status and error flag. Getters are provided for the kind, input, output, exit code and
 * status.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record ToolCallItem(@NotNull String id,
                           @NotNull EntryKind kind,
                           @NotNull String fallbackText,
                           @NotNull String input,
                           @NotNull String output,
                           @Nullable Integer exitCode,
                           @NotNull ItemStatus status,
                           boolean isError) implements ResponseItem {
	@NotNull
	public EntryKind getKind() {
		return kind;
	}

	@NotNull
	public String getInput() {
		return input;
	}

	@NotNull
	public String getOutput() {
		return output;
	}

	@Nullable
	public Integer getExitCode() {
		return exitCode;
	}

	@NotNull
	public ItemStatus getStatus() {
		return status;
	}
}
