/*
 * Pairs a byte array with a Hash64 value in a record.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record Element(byte @NotNull [] bytes, @NotNull Hash64 hash) {
}
