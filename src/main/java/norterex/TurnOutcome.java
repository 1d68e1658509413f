/*
 * Holds a turn's optional run result and whether the turn was cancelled.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record TurnOutcome(@Nullable AgentRunResult result, boolean cancelled) {
	@Nullable
	AgentRunResult getResult() {
		return result;
	}

	boolean isCancelled() {
		return cancelled;
	}
}
