/*
 * Holds token counts for input, cached, output, reasoning and cache-write usage, each exposed
 * through a getter.
 */
package norterex;

public record UsageTotals(long input, long cached, long output, long reasoning, long cacheWrite) {
	public long getInputTokens() {
		return input;
	}

	public long getCachedTokens() {
		return cached;
	}

	public long getOutputTokens() {
		return output;
	}

	public long getReasoningTokens() {
		return reasoning;
	}

	public long getCacheWriteTokens() {
		return cacheWrite;
	}
}
