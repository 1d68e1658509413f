/*
 * A record pairing a RevisionItem with a RefInfo named context, plus get-style accessor aliases.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record RevisionRef(@NotNull RevisionItem item, @NotNull RefInfo context) {
	@NotNull
	RevisionItem getItem() {
		return item;
	}

	@NotNull
	RefInfo getContext() {
		return context;
	}
}
