/*
 * Change model that wraps one sequence block, held as given.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class SequenceBlockRef implements ChangeModel {
	final SequenceBlock block;

	SequenceBlockRef(@NotNull SequenceBlock block) {
		this.block = block;
	}
}
