/*
 * Shows a conversation transcript in a read-only StyledText. setConversation and rebuild turn the
 * conversation into a DisplayModel, passing in the current model, and then call render. render
 * diffs the new text against the previous one, replaces only the changed range, reapplies the
 * styles, and keeps a spinner timer running while any row is in progress. A left click opens a
 * link under the pointer or toggles a collapsible header line. Hovering over a link sets its
 * tooltip, and a right click on a link opens a menu filled by the link handler.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class OutputView {
	private static final int SPINNER_INTERVAL_MS = 250;
	final @NotNull StyledText outputText;
	private final @NotNull LinkHandler linkHandler;
	private final @NotNull Font headerFont;
	private @Nullable Conversation conversation;
	/**
	 * Starts empty with limit 0, so painting and events work before any conversation is set.
	 */
	private @NotNull DisplayModel model = new DisplayModel(List.of(), 0);
	/**
	 * Holds the last rendered text, lines and links. render diffs against it, and the paint,
	 * click, hover and menu handlers all look things up in it.
	 */
	private @NotNull RenderedOutput rendered = RenderedOutput.empty();
	private @Nullable String currentRunId;
	private int spinnerTick;
	private boolean spinning;

	OutputView(@NotNull Composite parent, @NotNull Context context, @NotNull Consumer<String> commitOpener) {
		outputText = new StyledText(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		Layouts.configure(outputText, true);
		ControlBinder.bind("output", outputText);
		// The header font is a bold copy of the widget's font data and is disposed together with
		// the widget.
		final FontData[] data = outputText.getFont().getFontData();
		for (FontData fontData : data) {
			fontData.setStyle(SWT.BOLD);
		}
		headerFont = new Font(outputText.getDisplay(), data);
		linkHandler = new CommitLinkHandler(commitOpener);
		outputText.addListener(SWT.Paint, event -> TranscriptRenderer.paintOutput(rendered, outputText, headerFont, currentRunId, event));
		outputText.addListener(SWT.MouseUp, this::onMouseUp);
		outputText.addListener(SWT.MouseMove, this::onMouseMove);
		outputText.addListener(SWT.MenuDetect, this::onMenuDetect);
		outputText.addListener(SWT.Dispose, event -> headerFont.dispose());
		outputText.getAccessible().addAccessibleControlListener(new OutputAccessibility(this));
		new OutputCopyMenu(this, outputText, context);
	}

	void setConversation(@Nullable Conversation conversation, @Nullable String currentRunId) {
		this.conversation = conversation;
		this.currentRunId = currentRunId;
		rebuild();
	}

	void rebuild() {
		// With no conversation the model becomes empty. Otherwise the builder is given the current
		// model along with the conversation.
		model = conversation == null ? new DisplayModel(List.of(), 0) : DisplayModelBuilder.buildModel(conversation, model);
		render();
	}

	@NotNull
	DisplayModel getModel() {
		return model;
	}

	@Nullable
	RenderedLine getCurrentLine() {
		return rendered.getLines().get(outputText.getLineAtOffset(outputText.getCaretOffset()));
	}

	void copySelection() {
		outputText.copy();
	}

	void toggle(@NotNull String rowId) {
		final List<DisplayRow> rows = new ArrayList<>(model.rows());
		for (int i = 0; i < rows.size(); i++) {
			final DisplayRow row = rows.get(i);
			if (row.id().equals(rowId)) {
				// Flips the expansion of each row with the given id and keeps that row's default
				// expansion; all other rows are unchanged.
				rows.set(i, row.withExpansion(row.expansion().fromCollapsed(row.isExpanded()), row.defaultExpanded()));
			}
		}
		model = new DisplayModel(rows, model.limit());
		render();
	}

	private void render() {
		final String previous = rendered.getText();
		// spinnerTick is passed in so that each timer tick renders the next spinner frame for
		// in-progress rows.
		rendered = TranscriptRenderer.renderEntries(model, spinnerTick);
		final TextDiff diff = TranscriptRenderer.diffTexts(previous, rendered.getText());
		// Only the range that diffTexts reports as changed is replaced, so the widget's whole text
		// is not reset on each render.
		outputText.replaceTextRange(diff.start(), diff.replacedLength(), diff.replacement());
		outputText.setStyleRanges(rendered.getBuilder().getStyleRanges());
		outputText.redraw();
		scheduleSpinner();
	}

	private void scheduleSpinner() {
		final boolean running = model.rows().stream().anyMatch(row -> row.status() == TaskStatus.IN_PROGRESS);
		// The spinning flag keeps at most one timer pending. Each timer clears the flag and
		// renders, and that render schedules the next timer as long as a row is still IN_PROGRESS.
		if (running && !spinning) {
			spinning = true;
			outputText.getDisplay().timerExec(SPINNER_INTERVAL_MS, () -> {
				spinning = false;
				// The timer can fire after the widget is disposed; it then neither renders nor
				// schedules another timer.
				if (!outputText.isDisposed()) {
					spinnerTick++;
					render();
				}
			});
		}
	}

	private void onMouseUp(@NotNull Event event) {
		// Only a left click acts, and a click that ends a text selection is ignored.
		if (event.button != 1 || outputText.getSelectionCount() > 0) {
			return;
		}
		final int offset = outputText.getOffsetAtPoint(new Point(event.x, event.y));
		final String url = offset < 0 ? null : rendered.getBuilder().getLinkAt(offset);
		if (url != null) {
			linkHandler.handleLink(url, null);
			return;
		}
		// When no link is under the pointer, the clicked line decides: if it is a collapsible
		// header, its row is toggled.
		final int line = outputText.getLineIndex(event.y);
		final RenderedLine header = rendered.getLines().get(line);
		if (header != null && header.isCollapsible()) {
			toggle(header.getId());
		}
	}

	private void onMouseMove(@NotNull Event event) {
		final int offset = outputText.getOffsetAtPoint(new Point(event.x, event.y));
		final String url = offset < 0 ? null : rendered.getBuilder().getLinkAt(offset);
		final String tip = url == null ? null : linkHandler.describeLink(url);
		if (!java.util.Objects.equals(tip, outputText.getToolTipText())) {
			outputText.setToolTipText(tip);
		}
	}

	private void onMenuDetect(@NotNull Event event) {
		// MenuDetect gives display coordinates, so they are converted to widget coordinates for
		// the offset lookup, while the menu is placed at the display coordinates.
		final Point point = outputText.toControl(event.x, event.y);
		final int offset = outputText.getOffsetAtPoint(point);
		final String url = offset < 0 ? null : rendered.getBuilder().getLinkAt(offset);
		if (url == null) {
			return;
		}
		// Clearing doit stops the widget's own menu from showing, so only the link menu appears.
		event.doit = false;
		final Menu menu = new Menu(outputText);
		linkHandler.populateMenu(url, null, new MenuBuilder(menu), outputText);
		// Disposal is deferred with asyncExec so that it runs after the Hide event has finished,
		// instead of inside it.
		menu.addListener(SWT.Hide, e -> menu.getDisplay().asyncExec(menu::dispose));
		menu.setLocation(event.x, event.y);
		menu.setVisible(true);
	}
}
