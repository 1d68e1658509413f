/*
 * Value record of a score, its start and end positions, and a local flag.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ScoringNode(int value, @NotNull ScoringPosition from, @NotNull ScoringPosition to, boolean local) {
}
