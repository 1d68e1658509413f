/*
 * A session item for a backend with no conversation yet; its kind is "placeholder:" followed by
 * the provider id.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record PlaceholderItem(@NotNull AgentBackend backend) implements SessionItem {
	@Override
	@NotNull
	public String getKind() {
		return "placeholder:" + backend.getProviderId();
	}

	@NotNull
	String getLabel(@NotNull String agentName) {
		return "No " + agentName + " conversation yet";
	}
}
