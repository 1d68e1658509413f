/*
 * Token totals and cost of an agent run, each nullable; the getters return the record components
 * under other names.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public record AgentUsage(@Nullable UsageTotals tokens, @Nullable Double cost) {
	@Nullable
	public UsageTotals getTotals() {
		return tokens;
	}

	@Nullable
	public Double getCostUsd() {
		return cost;
	}
}
