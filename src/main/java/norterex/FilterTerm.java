/*
 * Immutable holder of a single non-null noun string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record FilterTerm(@NotNull String noun) {
}
