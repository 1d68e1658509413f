package norterex;

import org.jetbrains.annotations.Nullable;

/** How an agent process ended; no exit code when it was stopped before it exited. */
public record AgentRunResult(@Nullable Integer exitCode) {
	@Nullable
	public Integer getExitCode() {
		return exitCode;
	}

	public boolean isSuccessful() {
		return exitCode != null && exitCode == 0;
	}
}
