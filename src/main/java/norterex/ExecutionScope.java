package norterex;

import org.jetbrains.annotations.Nullable;

/** Where a run works: the agent's execution branch, if it has one. */
public record ExecutionScope(@Nullable String executionBranch) {
	@Nullable
	public String getExecutionBranch() {
		return executionBranch;
	}
}
