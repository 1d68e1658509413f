/*
 * Base for elements that may belong to a `ChangeModel`, set at construction and never changed.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

abstract class ChangeElement {
	@Nullable
	private final ChangeModel sequenceBlock;

	ChangeElement(@Nullable ChangeModel sequenceBlock) {
		this.sequenceBlock = sequenceBlock;
	}

	@Nullable
	ChangeModel getSequenceBlock() {
		return sequenceBlock;
	}
}
