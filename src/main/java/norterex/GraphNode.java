/*
 * Immutable wrapper of one revision item, with an accessor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record GraphNode(@NotNull RevisionItem item) {
	@NotNull
	RevisionItem getItem() {
		return item;
	}
}
