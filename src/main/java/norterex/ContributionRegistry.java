/*
 * Collects view contributions in registration order, duplicates included, and hands out
 * unmodifiable snapshots that later registrations don't change.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ContributionRegistry {
	private final List<ViewContribution> contributions = new ArrayList<>();

	void register(@NotNull ViewContribution contribution) {
		contributions.add(contribution);
	}

	@NotNull
	List<ViewContribution> getContributions() {
		return List.copyOf(contributions);
	}
}
