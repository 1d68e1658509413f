/*
 * Holds a default model and effort, and reads the model and reasoning effort chosen on an agent
 * command line. Both scans stop one element before the end, so a flag always has a following
 * value, and a trailing flag yields null.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record RunModels(@Nullable String defaultModel, @Nullable String defaultEffort) {
	@Nullable
	String modelFor(@NotNull List<String> command) {
		return optionValue(command, "--model", "-m");
	}

	@Nullable
	String effortFor(@NotNull List<String> command) {
		for (int i = 0; i + 1 < command.size(); i++) {
			if (command.get(i).equals("-c") && command.get(i + 1).startsWith("model_reasoning_effort=")) {
				// The first match wins: for "-c model_reasoning_effort=high" this returns "high".
				return command.get(i + 1).substring("model_reasoning_effort=".length());
			}
		}
		return null;
	}

	@Nullable
	private static String optionValue(@NotNull List<String> command, @NotNull String longName, @NotNull String shortName) {
		for (int i = 0; i + 1 < command.size(); i++) {
			if (command.get(i).equals(longName) || command.get(i).equals(shortName)) {
				return command.get(i + 1);
			}
		}
		return null;
	}
}
