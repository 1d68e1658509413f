package norterex;

import org.jetbrains.annotations.NotNull;

/** A prompt with the back-end and settings it is meant for. */
record PromptRequest(@NotNull String prompt, @NotNull String backendId, @NotNull CodexSettingsValues settings) {

    @NotNull String getPrompt() {
        return prompt;
    }

    @NotNull String getBackendId() {
        return backendId;
    }

    @NotNull CodexSettingsValues getSettings() {
        return settings;
    }
}
