/*
 * Orders ref names for display. When asked, the current ref comes first. After that come local
 * branches, remote branches, tags and the rest, each group sorted by full name. Only the current
 * ref gets a HEAD badge.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RefOrder {
	private final @Nullable RefName current;

	RefOrder(@Nullable RefName current) {
		this.current = current;
	}

	int compare(@NotNull RefName a, @NotNull RefName b, boolean currentFirst) {
		// The current ref is moved ahead only when the two names differ. Equal names fall through
		// and compare as 0.
		if (currentFirst && !a.equals(b) && (a.equals(current) || b.equals(current))) {
			return a.equals(current) ? -1 : 1;
		}
		final int kind = Integer.compare(kind(a), kind(b));
		return kind != 0 ? kind : a.getName().compareTo(b.getName());
	}

	@Nullable
	RefBadge badgeOf(@NotNull RefName option) {
		return option.equals(current) ? new RefBadge("HEAD") : null;
	}

	private static int kind(@NotNull RefName option) {
		final String name = option.getName();
		return option.isLocalBranch() ? 0 : name.startsWith("refs/remotes/") ? 1 : name.startsWith("refs/tags/") ? 2 : 3;
	}
}
