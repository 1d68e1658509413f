package norterex;

import org.jetbrains.annotations.NotNull;

record PlaceholderItem(@NotNull AgentBackend getBackend) implements SessionItem {
	@Override
	@NotNull
	public String getKind() {
		return "placeholder:" + getBackend.getProviderId();
	}

	@NotNull
	String getLabel(@NotNull String agentName) {
		return "No " + agentName + " conversation yet";
	}
}
