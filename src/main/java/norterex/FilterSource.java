package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FilterSource {
	private final @NotNull ProviderSettings settings;
	private final @NotNull AgentBackend agent;

	FilterSource(@NotNull ProviderSettings settings, @NotNull AgentBackend agent) {
		this.settings = settings;
		this.agent = agent;
	}

	@NotNull
	List<FilterEntry> getEntries() {
		final List<FilterEntry> entries = new ArrayList<>();
		for (Object profile : settings.getProfiles(agent)) {
			final ProfileOption option = (ProfileOption) profile;
			entries.add(new FilterEntry(option.label(), FilterSpec.of(option.values())));
		}
		return entries;
	}

	@Nullable
	String getDefaultModel() {
		return settings.getDefaultConfig(agent).getModel();
	}

	@NotNull
	String resolveEffort(@NotNull String effort) {
		return settings.resolveModel(agent, effort);
	}

	@NotNull
	String getDefaultEffort() {
		return settings.resolveModel(agent, settings.getDefaultConfig(agent).getReasoningEffort());
	}

	@Nullable
	String resolveServiceTier(@NotNull String serviceTier) {
		return settings.normalizeServiceTier(agent, serviceTier);
	}

	@Nullable
	String getDefaultServiceTier() {
		return settings.normalizeServiceTier(agent, settings.getDefaultConfig(agent).getServiceTier());
	}
}
