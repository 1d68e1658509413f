/*
 * Copies a profile's model, reasoning effort, service tier and context window to and from
 * CodexSettingsValues; of and toValues map the same four fields in the same order.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record ProfileSettings(@Nullable String getModel, @Nullable String getReasoningEffort, @Nullable String getServiceTier,
                       @Nullable Integer getContextWindow) {
	static ProfileSettings of(CodexSettingsValues values) {
		return new ProfileSettings(values.getModel(), values.getReasoningEffort(), values.getServiceTier(), values.getContextWindow());
	}

	CodexSettingsValues toValues() {
		return new CodexSettingsValues(getModel, getReasoningEffort, getServiceTier, getContextWindow);
	}
}
