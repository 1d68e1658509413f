/*
 * Immutable project description holding only its name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ProjectInfo(@NotNull String name) {
}
