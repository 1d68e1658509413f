/*
 * Immutable holder of optional ref information, which may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record RefDetails(@Nullable RefInfo ref) {
}
