package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Accepts a label for an agent key through put.
 */
public interface LabelRegistry {
	void put(@NotNull AgentKey key, @NotNull String label);
}
