/*
 * Shows one side of a side-by-side diff in a styled text widget and paints everything around the
 * text. The constructor wires one paint listener that draws line styles, wrap guides and the
 * gutter, reports the top pixel to the scroll callback for this side, and lets the content painter
 * and annotation pane follow the visible line range. setDiff hands the TextContent model to the
 * content painter, the gutter and the line-color callback before setting the text, then rebuilds
 * per-line backgrounds, margins and annotations; clearContent resets the same parts.
 * linkScrollWith must run before content changes, because scrollSync is created only there and is
 * used by clearContent and onLineChanged.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DiffTextView extends BaseTextView {
    /**
     * Shared option read on every line-style and paint event; when it is on and word wrap is
     * active, continuation rows are indented to the line's leading whitespace and get guides.
     */
    static final BooleanProperty indentWrappedLines = new IndentWrappedLinesOption();
    final Side side;
    private final GutterPainter gutterPainter;
    private final AnnotationPane annotationPane;
    private final AnnotationColors annotationColors;
    private final ContentPainter contentPainter;
    private final Theme theme;
    /**
     * Upper bound in pixels for the wrap indent returned by computeWrapIndent.
     */
    int wrapWidth;
    @Nullable
    TextContent diffModel;
    @Nullable
    private LineColors lineColors;
    @Nullable
    MoveLinkListener moveLinkListener;
    private ScrollSync scrollSync;

    public DiffTextView(@NotNull final Side side, final ColorScheme colorScheme, final ViewContext viewContext, final ScrollCallback scrollCallback, final ErrorHolder errorHolder, final Composite composite, final Expandable expandable) {
        super(composite, colorScheme, viewContext);
        this.side = side;
        // The vertical bar is hidden, and the top pixel is reported to the scroll callback on each
        // paint.
        this.styledText.getVerticalBar().setVisible(false);
        final LayoutHandler layoutHandler = new LayoutHandler(this);
        final LineStylePainter lineStylePainter = new LineStylePainter(this.styledText, layoutHandler, colorScheme);
        (this.theme = new Theme("changes" + side)).attach(this.getControl());
        this.gutterPainter = new GutterPainter(layoutHandler, this.styledText, colorScheme);
        this.annotationPane = new AnnotationPane(composite);
        this.annotationColors = new ChangeColorProvider(this, side, colorScheme);
        this.contentPainter = new ChangeRowTable(this, this.styledText, colorScheme, expandable, this.theme, errorHolder, side, colorScheme);
        // One TextLayout is reused to measure the leading whitespace of every line, and it is
        // disposed together with the widget.
        final TextLayout wrapLayout = new TextLayout(this.styledText.getDisplay());
        this.styledText.addListener(SWT.Dispose, event -> wrapLayout.dispose());
        // Drawing order matters: line styles go down first, so the wrap guides and the gutter are
        // drawn on top of them.
        this.styledText.addListener(SWT.Paint, paintEvent -> {
            lineStylePainter.paint(paintEvent, this.getCurrentLineColor());
            this.paintWordWrapGuides(paintEvent, wrapLayout);
            this.gutterPainter.paint(paintEvent);
            final int topPixel = this.styledText.getTopPixel();
            if (side.isLeft()) {
                scrollCallback.onLeftScroll(topPixel);
            } else {
                scrollCallback.onRightScroll(topPixel);
            }
            // The visible range runs from the line at the top pixel row to the line at the last
            // client pixel row, so a partly shown last line is included.
            final int topIndex = this.styledText.getLineIndex(0);
            final Rectangle clientArea = this.styledText.getClientArea();
            final int bottomIndex = this.styledText.getLineIndex(clientArea.height - 1);
            this.contentPainter.paint(topIndex, bottomIndex, clientArea, paintEvent);
            this.annotationPane.updateRange(topIndex, bottomIndex);
            // On macOS the annotation pane is updated right away after its range changes.
            if (OsDetector.isMac()) {
                this.annotationPane.update();
            }
        });
        final Display display = this.styledText.getDisplay();
        // The filter is added on the Display, so it receives resize events of every widget, not
        // only this one.
        display.addFilter(SWT.Resize, new DisplayWidthListener(this, display));
        this.styledText.addLineStyleListener(lineStyleEvent -> {
            lineStylePainter.styleLine(lineStyleEvent, this.lineColors);
            // Wrap indents are computed only when word wrap and the indent option are both on;
            // otherwise wrapIndent keeps its default.
            if (this.styledText.getWordWrap() && DiffTextView.indentWrappedLines.getValue()) {
                final String lineContent = lineStyleEvent.lineText;
                final int indentLength = countLeadingWhitespace(lineContent);
                // The layout takes the widget's font and tabs before measuring, so the whitespace
                // width matches what the widget draws.
                this.applyLayoutStyle(wrapLayout);
                lineStyleEvent.wrapIndent = this.computeWrapIndent(wrapLayout, lineContent, indentLength, this.styledText.getLineHeight());
            }
        });
        new ChangeColumnProvider(this).attach(this.styledText);
    }

    @Nullable
    @Override
    protected Color getLineBackground(final int lineIndex) {
        if (this.diffModel == null) {
            return null;
        }
        final ChangeBlock change = this.diffModel.blockAt(lineIndex, ColumnKey.at);
        Color background = null;

        // Lines outside any change block are colored only when they are meta lines; plain text
        // lines keep a null background.
        if (change == null) {
            if (this.diffModel.lineAt(lineIndex) == LineKind.meta) {
                final Object item = this.diffModel.itemAt(lineIndex);
                if (item instanceof FoldedLines) {
                    background = this.colorScheme.getFoldedColor();
                } else {
                    // A meta line must hold either FoldedLines or a DiffLine; any other item
                    // throws.
                    if (!(item instanceof DiffLine)) {
                        throw new UncheckedException();
                    }
                    background = this.colorScheme.getMetaColor();
                }
            }
        } else {
            final ChangeType type = DiffHelper.changeType(change);
            final MoveSpan span = change.spanAt(lineIndex, this.side);
            // A moved span takes precedence over the block's change type; the boolean arguments
            // tell the scheme whether move links or markers exist for the line.
            if (span != null && span.isMoved()) {
                background = this.colorScheme.getMovedColor(DiffHelper.getMoveLinks(this.diffModel, span, lineIndex) != null);
            } else if (type == ChangeType.added) {
                background = this.colorScheme.getAddedColor(true);
            } else if (type == ChangeType.removed) {
                background = this.colorScheme.getRemovedColor(true);
            } else {
                background = this.colorScheme.getModifiedColor(this.diffModel.getMarkersAt(lineIndex) != null);
            }
        }
        return background;
    }

    @Override
    protected void onLineScroll(final int lineIndex) {
        this.gutterPainter.scrollTo(lineIndex);
    }

    @Override
    protected void onLineChanged(final int oldLineCount) {
        super.onLineChanged(oldLineCount);
        // Keeps the linked view's scroll position in step after the line count changes.
        this.scrollSync.syncScroll();
    }

    @Override
    protected int getTextLength(final int lineIndex) {
        if (this.diffModel == null) {
            // -1 signals that there is no model to ask.
            return -1;
        }
        return this.diffModel.lengthOf(lineIndex);
    }

    @Override
    protected boolean isTextLine(final int lineIndex) {
        return this.diffModel != null && this.diffModel.kindAt(lineIndex) == LineKind.text;
    }

    @Override
    public void setFont(@Nullable final Font font) {
        super.setFont(font);
        // The left margin is re-read from the gutter after every font change.
        this.updateMargins();
    }

    public void setRowClickListener(@NotNull final RowClickListener listener) {
        this.contentPainter.setClickListener(listener);
    }

    public Control getControl() {
        return this.styledText;
    }

    Control getAnnotationControl() {
        return this.annotationPane;
    }

    public void setAnnotationListener(final AnnotationListener listener) {
        this.annotationPane.setListener(listener);
    }

    public void clearContent() {
        // Clears every part that setDiff fills, then syncs the linked scroll position for the now
        // empty text.
        this.diffModel = null;
        this.contentPainter.setModel(null);
        this.gutterPainter.setContent(null);
        this.lineColors = null;
        this.styledText.setText("");
        this.setWrapEnabled(false);
        this.updateMargins();
        // Zero lines and no items leave the annotation pane empty.
        this.annotationPane.setContent(0, null, null);
        this.scrollSync.syncScroll();
    }

    public void setDiff(final TextContent model, final boolean wordWrap, final List items) {
        this.diffModel = model;
        this.contentPainter.setModel(model);
        this.gutterPainter.setContent(model);
        // Captures the given model rather than reading diffModel, and gives non-text lines the
        // default color for every one of their length characters.
        this.lineColors = ((lineIndex, length, selected) -> {
            if (model.lineAt(lineIndex) == LineKind.text) {
                return this.getLineColors(lineIndex, length, selected, model);
            } else {
                final Color[] colors = new Color[length];
                Arrays.fill(colors, this.colorScheme.getDefaultColor());
                return colors;
            }
        });
        // The text is set only after the painters and the line-color callback hold the model, and
        // backgrounds follow it, because setLineBackground needs the lines to exist.
        this.setContent(model);
        this.setWrapEnabled(wordWrap);
        this.updateLineBackgrounds();
        this.updateMargins();
        this.annotationPane.setContent(model.getLineCount(), items, this.annotationColors);
    }

    public LineInfo createLineInfo(final ChangeBlock block, final boolean includeText, final boolean isHighlight) {
        final int startLine = block.startFor(this.side);
        final int endLine = block.endFor(this.side);
        final boolean changing = isHighlight && endLine > startLine;
        // Empty is true only when text is requested and the block has no lines on this side.
        final boolean empty = includeText && block.lengthFor(this.side) == 0;
        return new LineInfo(changing, empty, startLine, endLine, block);
    }

    public void linkScrollWith(final DiffTextView other, final Runnable scrollAction) {
        this.setScrollAction(scrollAction);
        this.scrollSync = new ScrollSync(this.styledText, Collections.singletonList(other.styledText));
        // Moves of this view's horizontal bar trigger a sync here; line-count changes and clearing
        // trigger the others.
        this.styledText.getHorizontalBar().addListener(SWT.Selection, event -> this.scrollSync.syncScroll());
    }

    Side getSide() {
        return this.side;
    }

    public int findNextChange(final boolean forward) {
        if (this.diffModel != null) {
            final int currentLine = this.getCurrentLine();
            if (forward) {
                // The forward search starts after the current line and runs to the last one, and
                // only DiffLine items count as changes.
                for (int lineIndex = currentLine + 1; lineIndex < this.diffModel.getLineCount(); ++lineIndex) {
                    if (this.diffModel.itemAt(lineIndex) instanceof DiffLine) {
                        return lineIndex;
                    }
                }
            } else {
                int lineIndex = currentLine;
                while (lineIndex-- > 0) {
                    if (this.diffModel.itemAt(lineIndex) instanceof DiffLine) {
                        return lineIndex;
                    }
                }
            }
        }
        return -1;
    }

    public int indexOfLine(final DiffLine diffLine) {
        if (this.diffModel != null) {
            for (int count = this.diffModel.getLineCount(), lineIndex = 0; lineIndex < count; ++lineIndex) {
                // Matches by identity, so an equal but distinct DiffLine object is not found.
                if (this.diffModel.itemAt(lineIndex) == diffLine) {
                    return lineIndex;
                }
            }
        }
        return -1;
    }

    public void setMoveLinkListener(@Nullable final MoveLinkListener listener) {
        this.moveLinkListener = listener;
    }

    Theme getTheme() {
        return this.theme;
    }

    public ScrollPainter createScrollPainter() {
        return new ScrollPainter(this.styledText);
    }

    // Draws a guide at the indent position of each wrapped continuation row.
    private void paintWordWrapGuides(final Event paintEvent, final TextLayout wrapLayout) {
        if (!this.styledText.getWordWrap() || !DiffTextView.indentWrappedLines.getValue()) {
            return;
        }
        this.applyLayoutStyle(wrapLayout);
        final int lineHeight = this.styledText.getLineHeight();
        final int startLine = this.styledText.getLineIndex(paintEvent.y);
        final int endLine = this.styledText.getLineIndex(paintEvent.y + paintEvent.height);
        final GC gc = paintEvent.gc;
        gc.setFont(this.styledText.getFont());
        gc.setForeground(this.colorScheme.getGuideColor());
        final int outerLineWidth = gc.getLineWidth();
        // The GC state is saved before the line width is set to 1 and restored after the loop, and
        // the outer width is also put back by hand.
        final int gcStateId = GraphicsState.save(gc);
        gc.setLineWidth(1);
        for (int lineIndex = startLine; lineIndex <= endLine; ++lineIndex) {
            final String lineContent = this.styledText.getLine(lineIndex);
            final int indentLength = countLeadingWhitespace(lineContent);
            final int wrapIndent = this.computeWrapIndent(wrapLayout, lineContent, indentLength, lineHeight);
            // wrapIndent already includes lineHeight as padding, so subtracting it puts the guide
            // at the whitespace width: with 24 px of indent and a 16 px line, wrapIndent is 40 and
            // the guide sits 24 px right of the left margin.
            final int guideX = this.styledText.getLeftMargin() + Math.max(0, wrapIndent - lineHeight);
            final int rowStep = lineHeight + this.styledText.getLineSpacing();
            final int nextLineY = this.styledText.getLinePixel(lineIndex + 1);
            // Guides start one row below the line's first row and repeat while still above the
            // next line: at pixel 100 with a row step of 18 and the next line at 154, guides go at
            // 118 and 136.
            for (int guideY = this.styledText.getLinePixel(lineIndex) + rowStep; guideY < nextLineY; guideY += rowStep) {
                GuideRenderer.drawGuide(gc, guideX, guideY, lineHeight);
            }
        }
        gc.setLineWidth(outerLineWidth);
        GraphicsState.restore(gc, gcStateId);
    }

    private void applyLayoutStyle(final TextLayout wrapLayout) {
        wrapLayout.setFont(this.styledText.getFont());
        wrapLayout.setTabs(this.styledText.getTabStops());
        wrapLayout.setDefaultTabWidth(this.styledText.getTabs());
    }

    private int computeWrapIndent(final TextLayout wrapLayout, final String lineContent, final int indentLength, final int padding) {
        wrapLayout.setText(lineContent.substring(0, indentLength));
        // The measured width of the leading whitespace plus the padding, capped at wrapWidth so a
        // deeply indented line cannot push its continuation past the wrap width.
        return Math.min(this.wrapWidth, wrapLayout.getBounds().width + padding);
    }

    private void updateLineBackgrounds() {
        if (this.diffModel == null) {
            return;
        }
        int lineIndex = 0;
        final int lineCount = this.diffModel.getLineCount();
        while (lineIndex < lineCount) {
            final Color background = this.getLineBackground(lineIndex);
            // Lines are set one at a time, and a null background clears any earlier color on that
            // line.
            this.styledText.setLineBackground(lineIndex, 1, background);
            ++lineIndex;
        }
    }

    private void updateMargins() {
        final int gutterWidth = this.gutterPainter.getWidth();
        // Only the left margin is set, to the gutter width, so the text begins right of the
        // gutter.
        this.styledText.setMargins(gutterWidth, 0, 0, 0);
    }

    // Index of the first non-blank character; 0 when the line is blank.
    private static int countLeadingWhitespace(final String lineContent) {
        int indentLength = 0;
        for (int index = 0; index < lineContent.length(); index++) {
            final char character = lineContent.charAt(index);
            if (character != '\t' && character != ' ') {
                // The loop stops at the first character that is neither a tab nor a space, so only
                // these two count as indentation.
                indentLength = index;
                break;
            }
        }
        return indentLength;
    }
}
