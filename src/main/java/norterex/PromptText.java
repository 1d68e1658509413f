/*
 * Static text helpers for prompts and session titles. Prompts are shown with each run of
 * whitespace collapsed to a single space. Summaries are cut at 80 characters, and new-session
 * titles name the branch if given, otherwise the commit.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PromptText {
	@NotNull
	static String summarize(@NotNull String prompt) {
		String collapsed = collapseWhitespace(prompt);
		// Text longer than 80 characters keeps its first 79 and gets Ellipsis.ELLIPSIS appended;
		// text of exactly 80 is returned unchanged.
		return collapsed.length() > 80
				? collapsed.substring(0, 79) + Ellipsis.ELLIPSIS
				: collapsed;
	}

	@NotNull
	static String normalizePrompt(@NotNull String prompt) {
		// Strips first, so whitespace-only input collapses to nothing and becomes the "(empty
		// prompt)" placeholder.
		return collapseWhitespace(prompt.strip()).equals("")
				? "(empty prompt)"
				: collapseWhitespace(prompt.strip());
	}

	@NotNull
	static String describeSession(
			@NotNull String title,
			@Nullable String model,
			@Nullable String effortOrMode,
			@Nullable String comment,
			@NotNull String prompt) {
		// Example: title "Run", model "m1", effort "xhigh", comment "c" and prompt " fix   bug "
		// give "Run (m1, xHigh) from c: fix bug".
		StringBuilder builder = new StringBuilder(title);
		List<String> details = new ArrayList<>(2);
		String modelPart = StringUtil.emptyToNull(model);
		if (modelPart != null) {
			details.add(modelPart.strip());
		}
		String modePart = normalizeEffort(effortOrMode);
		if (modePart != null) {
			details.add(modePart);
		}
		if (!details.isEmpty()) {
			builder
					.append(" (")
					.append(String.join(", ", details))
					.append(')');
		}
		String commentPart = StringUtil.emptyToNull(comment);
		if (commentPart != null) {
			builder
					.append(" from ")
					.append(commentPart.strip());
		}
		builder.append(": ").append(normalizePrompt(prompt));
		return builder.toString();
	}

	@NotNull
	static String describeSession(@NotNull String title, @Nullable SessionTarget target) {
		return newSessionTitle(title,
				target != null ? target.revision() : null,
				target != null ? target.branch() : null);
	}

	@NotNull
	static String newSessionTitle(
			@NotNull String agentName,
			@Nullable CommitId revision,
			@Nullable RefName option) {
		StringBuilder builder = new StringBuilder("New ");
		builder.append(agentName).append(" Session");
		// A branch takes precedence over the revision; with neither, the title is just "New
		// <agent> Session".
		if (option != null) {
			builder.append(" on ").append(option.getDisplayName());
		} else if (revision != null) {
			builder.append(" on commit ").append(CommitParsers.toDisplayString(revision));
		}
		return builder.toString();
	}

	@NotNull
	private static String collapseWhitespace(@NotNull String text) {
		StringBuilder builder = new StringBuilder(text.length());
		boolean pendingSpace = false;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (Character.isWhitespace(ch)) {
				// Leading whitespace adds no space because pendingSpace stays false while the
				// builder is empty. Trailing whitespace is dropped, since a space is written only
				// before the next non-whitespace character, so "  a \n b  " becomes "a b".
				pendingSpace = builder.length() > 0;
				continue;
			}
			if (pendingSpace) {
				builder.append(' ');
				pendingSpace = false;
			}
			builder.append(ch);
		}
		return builder.toString();
	}

	@Nullable
	private static String normalizeEffort(@Nullable String effortOrMode) {
		effortOrMode = StringUtil.emptyToNull(effortOrMode);
		if (effortOrMode == null) {
			return null;
		}
		// Only "xhigh" is recapitalized; any other value is returned stripped.
		return switch (effortOrMode.strip()) {
			case "xhigh" -> "xHigh";
			default -> effortOrMode.strip();
		};
	}
}
