package norterex;

import org.jetbrains.annotations.Nullable;

/** Model, reasoning effort, service tier and context window of a run; null means the configured default. */
public record CodexSettingsValues(@Nullable String model,
                                  @Nullable String reasoningEffort,
                                  @Nullable String serviceTier,
                                  @Nullable Integer contextWindow) {
	@Nullable
	public String getModel() {
		return model;
	}

	@Nullable
	public String getReasoningEffort() {
		return reasoningEffort;
	}

	@Nullable
	public String getServiceTier() {
		return serviceTier;
	}

	@Nullable
	public Integer getContextWindow() {
		return contextWindow;
	}
}
