/*
 * Commands implementation built only through create, which returns a new instance holding no
 * state.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CommandSet implements Commands {
	private CommandSet() {
	}

	@NotNull
	static CommandSet create(@NotNull RepoCommandProvider provider, @NotNull CommandContext context) {
		return new CommandSet();
	}
}
