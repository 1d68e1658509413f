package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Receives a display label for each agent key passed to put.
 */
public interface LabelCollector {
	void put(@NotNull AgentKey key, @NotNull String label);
}
