package norterex;

import org.jetbrains.annotations.NotNull;

/** The key of an agent action label. */
public record AgentKey(@NotNull String id) {
	@NotNull
	public static AgentKey of(@NotNull String id) {
		return new AgentKey(id);
	}
}
