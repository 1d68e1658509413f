/*
 * Immutable drag state of an optional source index and an optional target depth; IDLE has neither.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

final class DragState {
	static final DragState IDLE = new DragState(null, null);

	final @Nullable Source source;
	final @Nullable Target target;

	DragState(@Nullable Source source, @Nullable Target target) {
		this.source = source;
		this.target = target;
	}

	record Source(int index) {
	}

	record Target(int depth) {
	}
}
