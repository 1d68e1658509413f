/*
 * Owns one contribution registry, created with the object and returned on every call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class Contributions {
	private final ContributionRegistry registry = new ContributionRegistry();

	@NotNull
	ContributionRegistry getRegistry() {
		return registry;
	}
}
