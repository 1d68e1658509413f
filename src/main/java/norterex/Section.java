package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * lines is stored as passed in; the record does not copy it.
 */
record Section(@NotNull LogEntryKind kind, long sequence, @NotNull SessionEvent payload,
               @NotNull List<TranscriptLine> lines, @NotNull Omission omission, boolean hasEarlierHidden) {
}
