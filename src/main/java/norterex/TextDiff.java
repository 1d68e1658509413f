/*
 * Holds one text edit: replace replacedLength characters from start with the replacement string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record TextDiff(int start, int replacedLength, @NotNull String replacement) {
}
