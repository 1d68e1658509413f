/*
 * Turns a display model's rows into a StyledText document in which each row takes one placeholder
 * line holding a single space, followed by its body when the row is expanded. A map from document
 * line index to RenderedLine holds the header data for each placeholder line. The text carries no
 * header text itself: paintOutput draws the headers over those lines during an SWT paint event,
 * looking up each visible line in the map. Header labels are summarized, truncated and
 * control-escaped. Bodies are rendered as markdown, error-styled text or plain text, and diffTexts
 * reduces two rendered texts to one prefix/suffix replacement.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Converts transcript entries into the styled text and header metadata used by the agent output areas. */
final class TranscriptRenderer {
	/**
	 * Muted style for the "..." that replaces a plain-body line reading exactly "Older output
	 * hidden".
	 */
	private static final ThemeKey ellipsisStyle = new ThemeKey(ThemeColors.MUTED_FOREGROUND);

	/**
	 * Passes the current wall-clock time, so elapsed labels grow with each re-render;
	 * renderEntriesAt takes the time explicitly.
	 */
	@NotNull
	static RenderedOutput renderEntries(@NotNull DisplayModel run, int spinnerTick) {
		return renderEntriesAt(run, spinnerTick, System.currentTimeMillis());
	}

	@NotNull
	static RenderedOutput renderEntriesAt(@NotNull DisplayModel run, int spinnerTick, long now) {
		StyledTextBuilder content = new StyledTextBuilder();
		// Keys are document line indexes of header lines only; body lines have no entry, so
		// paintOutput skips them.
		LinkedHashMap<Integer, RenderedLine> lines = new LinkedHashMap<>();
		int line = 0;
		boolean hasRows = false;
		for (DisplayRow row : run.getRows()) {
			// A break goes before every row but the first, so the text never ends with a newline.
			if (hasRows)
				content.appendLineBreaks(1);
			lines.put(line, toRenderedLine(row, spinnerTick, now));
			// The placeholder gives the header line real content for StyledText to lay out;
			// paintLine draws over it.
			content.append(" ");
			hasRows = true;
			line++;
			if (row.isExpanded() && !row.getText().isBlank()) {
				content.appendLineBreaks(1);
				int start = content.length();
				appendEntryBody(content, row);
				line += countLines(content.getText().substring(start));
			}
		}
		// A model with no rows yields the shared empty output instead of an empty builder.
		return hasRows ? new RenderedOutput(content.getText(), content, lines) : RenderedOutput.empty();
	}

	@NotNull
	static TextDiff diffTexts(@NotNull String previous, @NotNull String next) {
		int prefix = StringUtil.commonPrefixLength(previous, next);
		int prefixEnd = Math.min(previous.length(), next.length()) - prefix;
		int suffix = Math.min(prefixEnd, StringUtil.commonSuffixLength(previous, next));
		return new TextDiff(prefix, previous.length() - prefix - suffix,
				next.substring(prefix, next.length() - suffix));
	}

	static void paintOutput(@NotNull RenderedOutput rendered, @NotNull StyledText outputText, @Nullable Font font,
			@Nullable String currentRunId, @NotNull Event paintEvent) {
		if (rendered.getLines().isEmpty())
			return;
		// Clipping is intersected with the client area so that only visible lines are converted to
		// indexes.
		Rectangle clientArea = outputText.getClientArea();
		Rectangle clip = clientArea.intersection(paintEvent.gc.getClipping());
		int startLine = outputText.getLineIndex(clip.y);
		// The line under the clip's bottom edge is included, so a partly exposed last line is
		// repainted.
		int endLine = outputText.getLineIndex(clip.y + clip.height);
		for (int line = startLine; line <= endLine; line++) {
			RenderedLine renderedLine = rendered.getLines().get(line);
			if (renderedLine != null)
				paintLine(renderedLine, line, outputText, font, currentRunId, paintEvent, clientArea);
		}
	}

	private static void appendEntryBody(@NotNull StyledTextBuilder output, @NotNull DisplayRow row) {
		// Trailing whitespace is stripped so trailing blank lines don't add body lines to the
		// count.
		String text = row.getText().stripTrailing();
		if (isMarkdownKind(row))
			MarkdownRenderer.render(CommitLinks.linkifyMarkdown(text), output, new ThemeKey("markdown.background"),
					MarkdownOptions.DEFAULT, LinkRenderPolicy.INSTANCE, false);
		else if (row.getKind() == TranscriptEntryKind.STDERR || row.getKind() == TranscriptEntryKind.TERMINAL)
			output.append(text, new ThemeKey("agent.output.errorForeground"));
		else
			appendText(output, text);
	}

	private static void appendText(@NotNull StyledTextBuilder output, @NotNull String text) {
		// The limit -1 keeps trailing empty pieces, so every newline in the text is reproduced.
		String[] lines = text.split("\n", -1);
		for (int index = 0; index < lines.length; index++) {
			if (index > 0)
				output.append("\n");
			String line = lines[index];
			if (line.equals("Older output hidden"))
				output.append("...", ellipsisStyle);
			else
				output.append(line);
		}
	}

	/**
	 * Same kinds as the first case in detailSummary; these bodies render as markdown and their
	 * summaries are reduced to plain text.
	 */
	private static boolean isMarkdownKind(@NotNull DisplayRow row) {
		return switch (row.getKind()) {
			case PROMPT, ASSISTANT_OUTPUT, REASONING, PLAN_UPDATE, WEB_SEARCH, MCP_TOOL -> true;
			default -> false;
		};
	}

	@NotNull
	private static RenderedLine toRenderedLine(@NotNull DisplayRow row, int spinnerTick, long now) {
		if (DisplayModelBuilder.isWorkingRow(row))
			return compactLine(row, escapeControls(runningLabel(row, spinnerTick, now)));
		if (DisplayModelBuilder.isSkippedRow(row))
			return compactLine(row, escapeControls(row.getTitle()));
		boolean result = DisplayModelBuilder.isOutcomeRow(row);
		boolean successfulResult = result && row.getStatus() == TaskStatus.COMPLETED;
		return new RenderedLine(row.getId(), escapeControls(resultLabel(row, now, successfulResult)),
				escapeControls(detailSummary(row)), statusLabel(row.getStatus(), spinnerTick), row.getStatus(), result,
				row.getKind() == TranscriptEntryKind.PROMPT, row.isExpanded(), true, false);
	}

	@NotNull
	private static RenderedLine compactLine(@NotNull DisplayRow row, @NotNull String label) {
		// Compact lines carry no detail or status label and are never treated as result, prompt or
		// expanded.
		return new RenderedLine(row.getId(), label, "", "", row.getStatus(), false, false, false, false, true);
	}

	@NotNull
	private static String resultLabel(@NotNull DisplayRow row, long now, boolean successfulResult) {
		return withElapsed(successfulResult ? "Result" : row.getTitle(), row.getStartedAt(), now);
	}

	@NotNull
	private static String withElapsed(@NotNull String label, long startedAt, long now) {
		if (startedAt <= 0)
			return label;
		return label + " (" + formatDuration(Math.max(0, now - startedAt)) + ")";
	}

	@NotNull
	private static String labelWithElapsed(@NotNull DisplayRow row, long now) {
		return withElapsed(row.getTitle(), row.getStartedAt(), now);
	}

	@NotNull
	private static String runningLabel(@NotNull DisplayRow row, int spinnerTick, long now) {
		return labelWithElapsed(row, now) + " " + spinnerFrame(spinnerTick);
	}

	@NotNull
	private static String statusLabel(@NotNull TaskStatus status, int spinnerTick) {
		return switch (status) {
			case IN_PROGRESS -> "Running " + spinnerFrame(spinnerTick);
			case COMPLETED -> "done";
			case FAILED -> "failed";
		};
	}

	@NotNull
	private static String spinnerFrame(int spinnerTick) {
		// floorMod keeps negative ticks in range 0..3, so tick -1 gives frame 3, "|".
		return switch (Math.floorMod(spinnerTick, 4)) {
			case 0 -> "/";
			case 1 -> "-";
			case 2 -> "\\";
			default -> "|";
		};
	}

	@NotNull
	private static String detailSummary(@NotNull DisplayRow row) {
		List<String> lines = splitLines(row.getText());
		String summary = switch (row.getKind()) {
		case PROMPT, ASSISTANT_OUTPUT, REASONING, PLAN_UPDATE, WEB_SEARCH, MCP_TOOL -> truncateSummary(firstLine(lines));
		// Uses the last line that is not a "Repository: " or "$ " line.
		case LAUNCHER -> truncateSummary(pickSummaryLine(lines, "Repository: ", "$ "));
		// A non-blank command takes priority over the text's lines.
		case TOOL_USE, BASH -> truncateSummary(
				!row.getCommand().isBlank() ? row.getCommand() : pickSummaryLine(lines, "$ ", "Exit code: "));
		case FILE_CHANGE -> truncateSummary(joinSummaries(lines));
		case LAUNCH_PARAMETERS, STDERR, TERMINAL, OTHER -> truncateSummary(firstLine(lines));
		};
		String result = summary;
		if (isMarkdownKind(row))
			result = truncateSummary(MarkdownRenderer.toPlainText(result));
		if (result.isBlank())
			return "";
		// Avoids repeating the title; for example, title "Run: ls" with summary "ls" shows no
		// detail.
		return result.equals(row.getTitle()) || row.getTitle().endsWith(result) ? "" : result;
	}

	@NotNull
	private static String joinSummaries(@NotNull List<String> lines) {
		StringJoiner joiner = new StringJoiner(", ");
		for (String line : lines)
			joiner.add(baseName(line));
		return joiner.toString();
	}

	@NotNull
	private static String baseName(@NotNull String line) {
		int separator = line.indexOf(' ');
		String path = separator >= 0 ? line.substring(separator + 1) : line;
		String trimmed = path.trim();
		int slash = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
		return slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
	}

	@NotNull
	private static String formatDuration(long elapsedMs) {
		long seconds = elapsedMs / 1000;
		if (seconds < 60)
			return seconds + "s";
		long minutes = seconds / 60;
		seconds = seconds % 60;
		if (minutes < 60)
			return seconds == 0 ? minutes + "m" : minutes + "m " + seconds + "s";
		long hours = minutes / 60;
		minutes = minutes % 60;
		if (hours < 24)
			return minutes == 0 ? hours + "h" : hours + "h " + minutes + "m";
		long days = hours / 24;
		hours = hours % 24;
		return hours == 0 ? days + "d" : days + "d " + hours + "h";
	}
	/**
	 * Fills the row, tints it for the current run, draws the status gutter, then the bullet,
	 * label, bracketed status and detail, choosing colors from the row's result and prompt state.
	 */
	private static void paintLine(@NotNull RenderedLine line, int lineIndex, @NotNull StyledText outputText, @Nullable Font font,
			@Nullable String currentRunId, @NotNull Event paintEvent, @NotNull Rectangle clientArea) {
		int lineOffset = outputText.getOffsetAtLine(lineIndex);
		Point lineStart = outputText.getLocationAtOffset(lineOffset);
		int top = outputText.getLinePixel(lineIndex);
		int height = outputText.getLineHeight(lineOffset);
		int charWidth = GraphicsState.getCharWidth(outputText);
		GC gc = paintEvent.gc;
		boolean successfulResult = line.isResult() && line.getStatus() == TaskStatus.COMPLETED;
		boolean failedResult = line.isResult() && line.getStatus() == TaskStatus.FAILED;
		boolean showStatusBadge = successfulResult || failedResult || line.isPrompt();
		// Result rows that are neither completed nor failed draw their label in the bar color.
		boolean dimInput = !showStatusBadge && line.isResult();
		Color backgroundColor;
		Color labelColor;
		if (successfulResult) {
			backgroundColor = ColorRegistry.getColor("agent.output.result.background", paintEvent.display);
			labelColor = ColorRegistry.getColor("agent.output.result.foreground", paintEvent.display);
		} else if (failedResult) {
			backgroundColor = ColorRegistry.getColor("agent.output.failure.background", paintEvent.display);
			labelColor = ColorRegistry.getColor("agent.output.failure.foreground", paintEvent.display);
		} else if (line.isPrompt()) {
			backgroundColor = ColorRegistry.getColor("agent.output.prompt.background", paintEvent.display);
			labelColor = ColorRegistry.getColor("agent.output.prompt.foreground", paintEvent.display);
		} else {
			backgroundColor = ColorRegistry.getColor("agent.output.header.background", paintEvent.display);
			labelColor = ColorRegistry.getColor("agent.output.header.foreground", paintEvent.display);
		}
		Color secondaryColor = ColorRegistry.getColor("agent.output.header.secondaryForeground", paintEvent.display);
		Color statusColor = lineBarColor(paintEvent.display, line);
		boolean currentRun = Objects.equals(currentRunId, line.getId());
		// Compact rows skip the bullet and status, but their label starts at the same x that a
		// full row's label would.
		if (line.isCompact()) {
			gc.setBackground(backgroundColor);
			gc.fillRectangle(clientArea.x, top, clientArea.width, height);
			paintSelection(gc, clientArea, top, height, paintEvent.display, currentRun);
			if (DisplayModelBuilder.isSkippedId(line.getId())) {
				gc.setBackground(statusColor);
				gc.fillRectangle(clientArea.x, top, gutterWidth(charWidth), height);
			}
			gc.setForeground(secondaryColor);
			drawLabel(gc, line.getLabel(), advanceWidth(lineStart.x, height, charWidth), top, height);
			return;
		}
		gc.setBackground(backgroundColor);
		gc.fillRectangle(clientArea.x, top, clientArea.width, height);
		paintSelection(gc, clientArea, top, height, paintEvent.display, currentRun);
		gc.setBackground(statusColor);
		gc.fillRectangle(clientArea.x, top, gutterWidth(charWidth), height);
		// Six character widths in, matching the first term of advanceWidth.
		int x = lineStart.x + 6 * charWidth;
		x = drawBullet(gc, showStatusBadge ? labelColor : statusColor, x, top, height, line.isExpanded(), charWidth) + 6 * charWidth;
		// The font is swapped only for the label and restored, so status and detail use the GC's
		// earlier font.
		Font previousFont = gc.getFont();
		if (font != null)
			gc.setFont(font);
		gc.setForeground(showStatusBadge ? labelColor : dimInput ? statusColor : labelColor);
		int textEnd = drawLabel(gc, line.getLabel(), x, top, height);
		gc.setFont(previousFont);
		gc.setForeground(showStatusBadge ? labelColor : statusColor);
		textEnd = drawLabel(gc, "  [" + line.getStatusLabel() + "]", textEnd, top, height);
		if (!line.getDetail().isBlank()) {
			gc.setForeground(showStatusBadge ? labelColor : secondaryColor);
			drawLabel(gc, "  " + line.getDetail(), textEnd, top, height);
		}
	}

	/**
	 * Blends 15% of the system selection color into the current GC background, which the caller
	 * has just set to the row color.
	 */
	private static void paintSelection(@NotNull GC gc, @NotNull Rectangle clientArea, int top, int height,
			@NotNull Display display, boolean currentRun) {
		if (!currentRun)
			return;
		Color originalBackground = gc.getBackground();
		Color highlightBackground = ThemeColors.blend(originalBackground,
				display.getSystemColor(SWT.COLOR_LIST_SELECTION), 0.15);
		// The blended color is disposed and the background restored in finally, so later fills use
		// the row color even if the fill throws.
		try {
			gc.setBackground(highlightBackground);
			gc.fillRectangle(clientArea.x, top, clientArea.width, height);
		} finally {
			highlightBackground.dispose();
			gc.setBackground(originalBackground);
		}
	}

	/**
	 * Three character widths for any non-negative character width.
	 */
	private static int gutterWidth(int charWidth) {
		return Math.max(charWidth, 3 * charWidth);
	}

	/**
	 * Mirrors the full-row x: the left inset, the bullet width from drawBullet's size rule, then
	 * the gap after it.
	 */
	private static int advanceWidth(int startX, int height, int charWidth) {
		return startX + 6 * charWidth + Math.max(6 * charWidth, height / 2) + 6 * charWidth;
	}

	@NotNull
	private static Color lineBarColor(@NotNull Display display, @NotNull RenderedLine line) {
		if (DisplayModelBuilder.isSkippedId(line.getId()))
			return ColorRegistry.getColor("agent.output.skippedRuns.bar", display);
		if (line.isPrompt())
			return ColorRegistry.getColor("agent.output.prompt.background", display);
		if (line.isResult() && line.getStatus() == TaskStatus.FAILED)
			return ColorRegistry.getColor("agent.output.failure.background", display);
		return statusColor(display, line.getStatus());
	}

	@NotNull
	private static Color statusColor(@NotNull Display display, @NotNull TaskStatus status) {
		return switch (status) {
		case IN_PROGRESS -> ColorRegistry.getColor("agent.output.status.running", display);
		case COMPLETED -> ColorRegistry.getColor("agent.output.status.completed", display);
		case FAILED -> ColorRegistry.getColor("agent.output.status.failed", display);
		};
	}

	/**
	 * Expanded rows get a downward triangle and collapsed rows a right-pointing one. The size is
	 * at least six character widths or half the line height, and the right edge x + size is
	 * returned.
	 */
	private static int drawBullet(@NotNull GC gc, @NotNull Color color, int x, int top, int lineHeight,
			boolean expanded, int charWidth) {
		int size = Math.max(6 * charWidth, lineHeight / 2);
		int centerY = top + lineHeight / 2;
		gc.setBackground(color);
		if (expanded)
			gc.fillPolygon(new int[]{x, centerY - size / 4, x + size, centerY - size / 4, x + size / 2,
					centerY + size / 3});
		else
			gc.fillPolygon(new int[]{x, centerY - size / 2, x, centerY + size / 2, x + size / 2, centerY});
		return x + size;
	}

	/**
	 * Vertically centers the text and draws it transparently over the row fill. An empty label
	 * returns x unchanged.
	 */
	private static int drawLabel(@NotNull GC gc, @NotNull String label, int x, int top, int lineHeight) {
		if (label.isEmpty())
			return x;
		Point extent = gc.stringExtent(label);
		gc.drawText(label, x, top + Math.max(0, (lineHeight - extent.y) / 2), true);
		return x + extent.x;
	}

	@NotNull
	private static List<String> splitLines(@NotNull String text) {
		List<String> lines = new ArrayList<>();
		String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
		for (String line : normalized.split("\n"))
			if (!line.isBlank())
				lines.add(line);
		return lines;
	}

	@NotNull
	private static String firstLine(@NotNull List<String> lines) {
		return lines.isEmpty() ? "" : lines.get(0);
	}

	@NotNull
	private static String pickSummaryLine(@NotNull List<String> lines, @NotNull String... skippedPrefixes) {
		for (int index = lines.size() - 1; index >= 0; index--) {
			String line = lines.get(index);
			boolean skip = false;
			for (String prefix : skippedPrefixes) {
				if (line.startsWith(prefix)) {
					skip = true;
					break;
				}
			}
			if (!skip)
				return line;
		}
		return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
	}

	@NotNull
	private static String truncateSummary(@Nullable String text) {
		if (text == null)
			return "";
		String result = text.trim();
		if (result.startsWith("LAUNCHER: "))
			result = result.substring("LAUNCHER: ".length());
		if (result.length() > 160)
			result = result.substring(0, 157) + "...";
		return result;
	}

	@NotNull
	private static String escapeControls(@NotNull String text) {
		StringBuilder output = null;
		for (int index = 0; index < text.length(); index++) {
			String escaped = escapeChar(text.charAt(index));
			if (escaped == null) {
				if (output != null)
					output.append(text.charAt(index));
				continue;
			}
			if (output == null) {
				output = new StringBuilder(text.length() + 8);
				output.append(text, 0, index);
			}
			output.append(escaped);
		}
		return output != null ? output.toString() : text;
	}

	@Nullable
	private static String escapeChar(char character) {
		return switch (character) {
		case '\r' -> "\\r";
		case '\n' -> "\\n";
		case '\t' -> "\\t";
		// Other control characters become a backslash-u escape with four hex digits, using the
		// root locale for stable formatting.
		default -> isControlChar(character) ? String.format(Locale.ROOT, "\\u%04x", (int) character) : null;
		};
	}

	private static boolean isControlChar(char character) {
		// Covers ISO controls plus the Unicode line and paragraph separator categories, which
		// could otherwise break a header line.
		int type = Character.getType(character);
		return Character.isISOControl(character) || type == Character.LINE_SEPARATOR
				|| type == Character.PARAGRAPH_SEPARATOR;
	}

	/**
	 * Returns 0 for empty text, otherwise the number of newlines plus one.
	 */
	private static int countLines(@NotNull String text) {
		if (text.isEmpty())
			return 0;
		int lines = 1;
		for (int index = 0; index < text.length(); index++)
			if (text.charAt(index) == '\n')
				lines++;
		return lines;
	}
}
