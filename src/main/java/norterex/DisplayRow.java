/*
 * Represents one immutable transcript row. The with methods return copies that change only
 * expansion or role, and the shorter constructor fills in role DEFAULT, start time 0 and an empty
 * command.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record DisplayRow(@NotNull String id, @NotNull TranscriptEntryKind kind, @NotNull String title, @NotNull String text,
                  @NotNull TaskStatus status, @NotNull ExpansionState expansion, boolean defaultExpanded,
                  @NotNull ResultDisplayMode role, long startedAt, @NotNull String command) {
	DisplayRow(@NotNull String id, @NotNull TranscriptEntryKind kind, @NotNull String title, @NotNull String text,
	           @NotNull TaskStatus status, @NotNull ExpansionState expansion, boolean defaultExpanded) {
		this(id, kind, title, text, status, expansion, defaultExpanded, ResultDisplayMode.DEFAULT, 0, "");
	}

	int lineCount() {
		// Empty text has 0 lines, otherwise the count is newlines plus one: "a\nb" gives 2, and
		// "a\n" also gives 2.
		return text.isEmpty() ? 0 : (int) text.chars().filter(c -> c == '\n').count() + 1;
	}

	boolean isExpanded() {
		// Passes defaultExpanded to the expansion state, which makes the decision.
		return expansion.resolve(defaultExpanded);
	}

	@NotNull
	DisplayRow withExpansion(@NotNull ExpansionState expansion, boolean defaultExpanded) {
		// Replaces the state and its default together.
		return new DisplayRow(id, kind, title, text, status, expansion, defaultExpanded, role, startedAt, command);
	}

	@NotNull
	DisplayRow withRole(@NotNull ResultDisplayMode role) {
		return new DisplayRow(id, kind, title, text, status, expansion, defaultExpanded, role, startedAt, command);
	}

	@NotNull
	String getId() {
		return id;
	}

	@NotNull
	TranscriptEntryKind getKind() {
		return kind;
	}

	@NotNull
	String getTitle() {
		return title;
	}

	@NotNull
	String getText() {
		return text;
	}

	@NotNull
	TaskStatus getStatus() {
		return status;
	}

	long getStartedAt() {
		return startedAt;
	}

	@NotNull
	String getCommand() {
		return command;
	}
}
