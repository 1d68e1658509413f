package norterex;

import org.jetbrains.annotations.Nullable;

record FilterSpec(@Nullable String getBranchName, @Nullable String getCommitSha, @Nullable String getScope,
                  @Nullable Integer getMode) {
	static FilterSpec of(CodexSettingsValues values) {
		return new FilterSpec(values.getModel(), values.getReasoningEffort(), values.getServiceTier(), values.getContextWindow());
	}

	CodexSettingsValues toValues() {
		return new CodexSettingsValues(getBranchName, getCommitSha, getScope, getMode);
	}
}
