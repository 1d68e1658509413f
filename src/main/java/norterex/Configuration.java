/*
 * Record whose only part is the graph options.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record Configuration(@NotNull GraphOptions graphOptions) {
}
