/*
 * Immutable record holding the text of a ref badge.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record RefBadge(@NotNull String text) {
}
