/*
 * A record that wraps one non-null text value and adds no behaviour.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record BlameInfo(@NotNull String text) {
}
