package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BackendRegistry {
	@NotNull
	List<AgentBackend> getBackends();

	/** The backend with this provider id (trimmed, any case), or null. */
	@Nullable
	AgentBackend findBackend(@Nullable String providerId);
}
