/*
 * Computes moved ranges for a change set, and may stop with CancelCheckException when the cancel
 * checker asks.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

interface MoveComputer {
	@NotNull
	List<Move> computeMoves(@NotNull Object taskKey, @NotNull ChangeSet changes, @NotNull CancelChecker cancel) throws CancelCheckException;
}
