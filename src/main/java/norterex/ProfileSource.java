/*
 * Exposes one agent's profiles and defaults by calling its ProviderSettings, passing the agent
 * with every call.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ProfileSource {
	private final @NotNull ProviderSettings settings;
	private final @NotNull AgentBackend agent;

	ProfileSource(@NotNull ProviderSettings settings, @NotNull AgentBackend agent) {
		this.settings = settings;
		this.agent = agent;
	}

	@NotNull
	List<ProfileEntry> getEntries() {
		final List<ProfileEntry> entries = new ArrayList<>();
		// getProfiles returns a raw List, and each element is cast to ProfileOption, so any other
		// element type throws ClassCastException.
		for (Object profile : settings.getProfiles(agent)) {
			final ProfileOption option = (ProfileOption) profile;
			entries.add(new ProfileEntry(option.label(), ProfileSettings.of(option.values())));
		}
		return entries;
	}

	@Nullable
	String getDefaultModel() {
		return settings.getDefaultConfig(agent).getModel();
	}

	@NotNull
	String resolveEffort(@NotNull String effort) {
		return settings.resolveEffort(agent, effort);
	}

	@NotNull
	String getDefaultEffort() {
		// The configured default effort goes through resolveEffort, so a blank or unknown value is
		// handled the same way as one the user picked.
		return settings.resolveEffort(agent, settings.getDefaultConfig(agent).getReasoningEffort());
	}

	@Nullable
	String resolveServiceTier(@NotNull String serviceTier) {
		return settings.normalizeServiceTier(agent, serviceTier);
	}

	@Nullable
	String getDefaultServiceTier() {
		// Unlike the effort, the result can be null; the interface's default normalizeServiceTier
		// always returns null.
		return settings.normalizeServiceTier(agent, settings.getDefaultConfig(agent).getServiceTier());
	}
}
