/*
 * Creates a token-based move computer and a default comparison context for each instance.
 */
package norterex;

public final class DiffTools {
	final MoveComputer moveComputer = new TokenMoveComputer();
	final ComparisonContext comparison = new ComparisonContext(Comparison.DEFAULT, true);
}
