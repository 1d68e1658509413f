/*
 * Holds an optional VcsInfo input and an optional VcsSetup, both fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

final class ModeContent {
	final @Nullable VcsInfo input;
	final @Nullable VcsSetup setup;

	ModeContent(@Nullable VcsInfo input, @Nullable VcsSetup setup) {
		this.input = input;
		this.setup = setup;
	}
}
