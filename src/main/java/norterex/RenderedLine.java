/*
 * Immutable value for one rendered line: an id, label, detail and status text, plus the task
 * status and display flags. getText joins the non-empty text parts into a single display string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RenderedLine {
	private final @NotNull String id;
	private final @NotNull String label;
	private final @NotNull String detail;
	private final @NotNull String statusLabel;
	private final @NotNull TaskStatus status;
	private final boolean result;
	private final boolean prompt;
	private final boolean expanded;
	private final boolean collapsible;
	private final boolean compact;

	RenderedLine(@NotNull String id, @NotNull String label, @NotNull String detail, @NotNull String statusLabel,
	             @NotNull TaskStatus status, boolean result, boolean prompt, boolean expanded, boolean collapsible,
	             boolean compact) {
		this.id = id;
		this.label = label;
		this.detail = detail;
		this.statusLabel = statusLabel;
		this.status = status;
		this.result = result;
		this.prompt = prompt;
		this.expanded = expanded;
		this.collapsible = collapsible;
		this.compact = compact;
	}

	@NotNull
	String getId() {
		return id;
	}

	@NotNull
	String getLabel() {
		return label;
	}

	@NotNull
	String getDetail() {
		return detail;
	}

	@NotNull
	String getStatusLabel() {
		return statusLabel;
	}

	@NotNull
	TaskStatus getStatus() {
		return status;
	}

	boolean isResult() {
		return result;
	}

	boolean isPrompt() {
		return prompt;
	}

	boolean isExpanded() {
		return expanded;
	}

	boolean isCollapsible() {
		return collapsible;
	}

	boolean isCompact() {
		return compact;
	}

	@NotNull
	String getText() {
		// The bracketed status and the detail are each added only when non-empty: label "Build",
		// status "done" and detail "2s" give "Build [done] 2s", and with both empty the result is
		// just "Build".
		final String status = statusLabel.isEmpty() ? "" : " [" + statusLabel + "]";
		return label + status + (detail.isEmpty() ? "" : " " + detail);
	}
}
