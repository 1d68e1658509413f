/*
 * Registers a location refresher with the command context.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class RefreshBinder {
	private RefreshBinder() {
	}

	static void bind(@NotNull Consumer<RepoLocation> refresher, @NotNull CommandContext context) {
		context.addRefresher(refresher);
	}
}
