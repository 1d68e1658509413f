/*
 * Holds one line of transcript text as an immutable record.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record TranscriptLine(@NotNull String text) {
}
