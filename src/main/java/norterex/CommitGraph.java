/*
 * Shows a commit graph as a virtual SWT table in which row i is node i of the current model, with
 * the first column painted as lane lines, a dot, ref labels and the subject. createControl builds
 * the table and its listeners; load then swaps in a model, restores anchored or previously
 * selected commits and the old top row, and notifies the callback and change listeners. Rows fetch
 * their text lazily through SetData and map to nodes by index through nodeAt, so the table's item
 * count must follow the model's node list.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitGraph {
	/**
	 * Order must match WIDTHS and the text array built in SetData; column 0 holds the graph and
	 * message.
	 */
	private static final String[] COLUMNS = {"Message", ColumnConfig.AUTHOR, ColumnConfig.DATE, ColumnConfig.ID, ColumnConfig.OVERLAPS};
	/**
	 * Pixel widths in COLUMNS order; index 0 is also the message column's minimum width.
	 */
	private static final int[] WIDTHS = {300, 160, 130, 90, 70};
	private static final RGB[] LANE_COLORS = {new RGB(0x1f, 0x77, 0xb4), new RGB(0x2c, 0xa0, 0x2c), new RGB(0xd6, 0x27, 0x28), new RGB(0x94, 0x67, 0xbd), new RGB(0xff, 0x7f, 0x0e), new RGB(0x17, 0xbe, 0xcf)};

	final @NotNull ColumnConfig columns;
	private final @NotNull GraphDataSource dataSource;
	private final @NotNull OverlapLoader overlapLoader;
	private final @NotNull GraphView view = new GraphView(this);
	/**
	 * Run on the table at the end of createControl; a hook added later never sees an existing
	 * table.
	 */
	final List<Consumer<Table>> controlHooks = new ArrayList<>();
	/**
	 * Copy-on-write lists let listeners be added while a notification loop is iterating them.
	 */
	private final List<GraphChangeListener> changeListeners = new CopyOnWriteArrayList<>();
	private final List<NodeSelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
	private final List<Consumer<Object>> rowHandlers = new CopyOnWriteArrayList<>();
	private @Nullable Table table;
	private @Nullable GraphModel model;
	private @Nullable PreparedRenderer renderer;
	private @Nullable NodeDecorator decorator;
	private @Nullable GraphWalker walker;
	private @NotNull GraphLayout layout = new GraphLayout(14, 22);
	private @NotNull Set<?> anchors = Set.of();
	private @NotNull String loadingText = "";
	/**
	 * True only after showLoading without a model and until the next load; while true and the
	 * table is empty, the loading text is painted.
	 */
	private boolean loading;

	CommitGraph(boolean compact, @NotNull ColumnConfig columns, @NotNull GraphKind kind, @NotNull GraphDataSource dataSource, @NotNull GraphRendererFactory rendererFactory,
	            @NotNull SelectionPolicy policy, @NotNull RowDrawerFactory rowDrawers, boolean showHeader, boolean multiLine, @NotNull LogColumns logColumns,
	            @NotNull OverlapLoader overlapLoader, @NotNull Consumer<CommitSet> filterRequest, @Nullable Object owner, @Nullable NoteListener noteListener) {
		this.columns = columns;
		this.dataSource = dataSource;
		this.overlapLoader = overlapLoader;
		columns.addListener(this::updateColumns);
	}

	@NotNull
	static GraphView viewOf(@NotNull CommitGraph graph) {
		return graph.view;
	}

	void createControl(@NotNull Composite parent) {
		final Table table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL);
		this.table = table;
		table.setHeaderVisible(true);
		for (int i = 0; i < COLUMNS.length; i++) {
			new TableColumn(table, SWT.LEFT).setText(COLUMNS[i]);
		}
		updateColumns();
		table.addListener(SWT.Resize, e -> updateColumns());
		// Fills a row on demand with message, author, formatted date, the first eight id
		// characters and the count of overlapping commits, left empty when there are none or
		// overlaps are not loaded yet.
		table.addListener(SWT.SetData, e -> {
			final TableItem item = (TableItem) e.item;
			final int index = table.indexOf(item);
			final CommitNode node = nodeAt(index);
			if (node != null) {
				final Map<CommitId, Set<CommitId>> overlaps = overlapLoader.overlaps;
				final Set<CommitId> overlapping = overlaps != null ? overlaps.get(node.getCommitId()) : null;
				item.setText(new String[]{node.subject, node.author, dataSource.formatDate(node.time), node.getCommitId().asString().substring(0, 8),
						overlapping != null && !overlapping.isEmpty() ? String.valueOf(overlapping.size()) : ""});
				item.setData(node);
			}
			for (RowListener listener : view.rowListeners) {
				listener.rowReached(view, index);
			}
		});
		table.addListener(SWT.MeasureItem, e -> e.height = Math.max(e.height, layout.rowHeight()));
		table.addListener(SWT.EraseItem, e -> {
			if (e.index == 0) {
				// Clearing FOREGROUND stops SWT drawing column 0's text, because paintGraphCell
				// draws the subject itself after the lanes and labels.
				e.detail &= ~SWT.FOREGROUND;
			}
		});
		table.addListener(SWT.PaintItem, e -> {
			if (e.index == 0) {
				paintGraphCell(e);
			}
		});
		table.addListener(SWT.Paint, e -> {
			if (table.getItemCount() == 0 && loading) {
				e.gc.drawText(loadingText, 10, table.getHeaderHeight() + 10, true);
			}
		});
		table.addListener(SWT.Selection, e -> fireSelection());
		table.addListener(SWT.DefaultSelection, e -> {
			final CommitNode node = getFocusedNode();
			if (node != null) {
				for (Consumer<Object> handler : rowHandlers) {
					handler.accept(node);
				}
			}
		});
		for (Consumer<Table> hook : controlHooks) {
			hook.accept(table);
		}
	}

	/**
	 * Hidden columns get zero width and cannot be resized; the message column takes the rest of
	 * the client width, but never less than 300. Example: 800 px wide with all four extra columns
	 * shown leaves 800 - 160 - 130 - 90 - 70 = 350.
	 */
	private void updateColumns() {
		if (table == null || table.isDisposed()) {
			return;
		}
		int rest = table.getClientArea().width;
		for (int i = 1; i < COLUMNS.length; i++) {
			final boolean visible = columns.isVisible(COLUMNS[i]);
			table.getColumn(i).setWidth(visible ? WIDTHS[i] : 0);
			table.getColumn(i).setResizable(visible);
			rest -= visible ? WIDTHS[i] : 0;
		}
		table.getColumn(0).setWidth(Math.max(WIDTHS[0], rest));
	}

	/**
	 * Lane i sits at x0 + i * laneWidth. Lines from lanesBefore run from the row's top to its
	 * middle, bending into the node's lane when they carry this commit; lines into lanesAfter run
	 * from the middle to the bottom, from the dot for parents and straight down for lanes passing
	 * through. Example: laneWidth 14 gives x0 = cell.x + 9, so lane 2 is at cell.x + 37.
	 */
	private void paintGraphCell(@NotNull Event e) {
		final CommitNode node = nodeAt(e.index == 0 ? table.indexOf((TableItem) e.item) : -1);
		if (node == null) {
			return;
		}
		final GC gc = e.gc;
		final Rectangle cell = ((TableItem) e.item).getBounds(0);
		final int laneWidth = layout.laneWidth();
		final int top = cell.y;
		final int bottom = cell.y + cell.height;
		final int mid = top + cell.height / 2;
		final int x0 = cell.x + laneWidth / 2 + 2;
		gc.setAntialias(SWT.ON);
		gc.setLineWidth(2);
		for (int i = 0; i < node.lanesBefore.length; i++) {
			final CommitId id = node.lanesBefore[i];
			if (id != null) {
				gc.setForeground(laneColor(i));
				gc.drawLine(x0 + i * laneWidth, top, x0 + (id.equals(node.id) ? node.lane : i) * laneWidth, mid);
			}
		}
		for (int j = 0; j < node.lanesAfter.length; j++) {
			final CommitId id = node.lanesAfter[j];
			if (id == null) {
				continue;
			}
			gc.setForeground(laneColor(j));
			if (node.parents.contains(id)) {
				gc.drawLine(x0 + node.lane * laneWidth, mid, x0 + j * laneWidth, bottom);
			}
			if (j < node.lanesBefore.length && id.equals(node.lanesBefore[j])) {
				gc.drawLine(x0 + j * laneWidth, mid, x0 + j * laneWidth, bottom);
			}
		}
		final int radius = 4;
		gc.setBackground(laneColor(node.lane));
		gc.fillOval(x0 + node.lane * laneWidth - radius, mid - radius, 2 * radius, 2 * radius);
		final GraphModel current = model;
		if (current != null && current.getHead() == node) {
			gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
			gc.setLineWidth(1);
			gc.drawOval(x0 + node.lane * laneWidth - radius - 2, mid - radius - 2, 2 * radius + 4, 2 * radius + 4);
		}
		// Labels start one lane past the widest of the incoming lanes, outgoing lanes and the
		// node's own lane, beyond every lane position drawn above.
		int x = x0 + Math.max(node.lanesBefore.length, Math.max(node.lanesAfter.length, node.lane + 1)) * laneWidth;
		final PreparedRenderer labels = renderer;
		if (labels != null) {
			for (Map.Entry<String, LabelColors> label : labels.labelsOf(node, decorator)) {
				final Point extent = gc.textExtent(label.getKey());
				gc.setBackground(new Color(label.getValue().background()));
				// Each box is 8 px wider and 2 px taller than its text, and the next label starts
				// 12 px past the text width, leaving 4 px between boxes.
				gc.fillRoundRectangle(x, mid - extent.y / 2 - 1, extent.x + 8, extent.y + 2, 6, 6);
				gc.setForeground(new Color(label.getValue().foreground()));
				gc.drawText(label.getKey(), x + 4, mid - extent.y / 2, true);
				x += extent.x + 12;
			}
		}
		final boolean selected = (e.detail & SWT.SELECTED) != 0;
		gc.setForeground(e.display.getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
		gc.drawText(node.subject, x + 2, mid - gc.textExtent(node.subject).y / 2, true);
	}

	@NotNull
	private static Color laneColor(int lane) {
		// Makes a new Color on each call, chosen by lane modulo 6; lane 7 uses the second color.
		return new Color(LANE_COLORS[lane % LANE_COLORS.length]);
	}

	@Nullable
	CommitNode nodeAt(int row) {
		final GraphModel current = model;
		return current != null && row >= 0 && row < current.getNodes().size() ? current.getNodes().get(row) : null;
	}

	void setLoadingText(@NotNull String text) {
		this.loadingText = text;
	}

	@NotNull
	GraphView getRowView() {
		return view;
	}

	void setWalker(@NotNull GraphWalker walker) {
		this.walker = walker;
	}

	void setLayout(@NotNull GraphLayout layout) {
		this.layout = layout;
		redraw();
	}

	@NotNull
	Supplier<List<CommitNode>> getSelectionProvider() {
		return this::getSelectedNodes;
	}

	@NotNull
	GraphRow getRow(@NotNull GraphCaret caret) {
		return new GraphRow(caret.row(), nodeAt(caret.row()));
	}

	void addRowHandler(@NotNull Consumer<Object> handler) {
		rowHandlers.add(handler);
	}

	boolean isSelectable(@NotNull GraphCaret caret) {
		return nodeAt(caret.row()) != null;
	}

	@NotNull
	FilterHandle createFilterHandle(@NotNull AnchorCounts counts) {
		return new FilterHandle();
	}

	@NotNull
	AnchorSetter createAnchorSetter(@NotNull AnchorCounts counts, @NotNull Runnable onChange) {
		return new AnchorSetter(onChange);
	}

	void setAnchors(@NotNull Set<?> anchors) {
		this.anchors = anchors;
	}

	@NotNull
	List<CommitNode> getSelectedNodes() {
		final List<CommitNode> nodes = new ArrayList<>();
		if (table != null && !table.isDisposed()) {
			for (int index : table.getSelectionIndices()) {
				final CommitNode node = nodeAt(index);
				if (node != null) {
					nodes.add(node);
				}
			}
		}
		return nodes;
	}

	@Nullable
	CommitNode getFocusedNode() {
		return table != null && !table.isDisposed() ? nodeAt(table.getSelectionIndex()) : null;
	}

	void select(@NotNull List<CommitNode> nodes, boolean reveal) {
		// Nodes missing from the model are dropped; reveal shows the first remaining one, and
		// listeners are notified even when nothing ends up selected.
		if (table == null || table.isDisposed() || model == null) {
			return;
		}
		final int[] indices = nodes.stream().mapToInt(model.getNodes()::indexOf).filter(i -> i >= 0).toArray();
		table.setSelection(indices);
		if (reveal && indices.length > 0) {
			table.showItem(table.getItem(indices[0]));
		}
		fireSelection();
	}

	@NotNull
	Set<CommitNode> getVisibleNodes() {
		final Set<CommitNode> nodes = new LinkedHashSet<>();
		if (table != null && !table.isDisposed()) {
			final int top = table.getTopIndex();
			// Visible rows are the client height minus the header, divided by the item height, at
			// least 1, with the item height floored at 1 so there is no division by zero. Example:
			// 400 px client, 25 px header and 22 px rows give 17 rows.
			final int rows = Math.max(1, (table.getClientArea().height - table.getHeaderHeight()) / Math.max(1, table.getItemHeight()));
			for (int i = top; i < top + rows; i++) {
				final CommitNode node = nodeAt(i);
				if (node != null) {
					nodes.add(node);
				}
			}
		}
		return nodes;
	}

	@Nullable
	CommitNode findNode(@Nullable CommitId id) {
		return model != null ? model.findNode(id) : null;
	}

	void addChangeListener(@NotNull GraphChangeListener listener) {
		changeListeners.add(listener);
	}

	void addSelectionListener(@NotNull NodeSelectionListener listener, boolean immediate) {
		selectionListeners.add(listener);
	}

	boolean isShowing(@Nullable GraphModel model) {
		return this.model == model;
	}

	@Nullable
	GraphModel getModel() {
		return model;
	}

	void showLoading(@NotNull String title, @NotNull String text, @Nullable GraphModel model) {
		// Loading text shows only when no model is given.
		loading = model == null;
		loadingText = text;
		redraw();
	}

	@NotNull
	LoadResult load(@Nullable GraphModel model, @Nullable Object scope, boolean clearCache, boolean showLimited, @NotNull PreparedRenderer renderer,
	                @NotNull BackgroundFill fill, @NotNull NodeDecorator decorator, @Nullable LoadCallback callback) {
		// Returns updated only when a new non-null model was loaded; the same model without
		// clearCache just repaints with the new renderer and decorator.
		if (table == null || table.isDisposed()) {
			return LoadResult.unchanged;
		}
		// Captured before the table is emptied below, because afterwards the selection and top row
		// are gone.
		final Set<CommitId> previous = CommitIds.of(getSelectedNodes());
		final CommitNode previousTop = nodeAt(table.getTopIndex());
		this.renderer = renderer;
		this.decorator = decorator;
		if (model == this.model && !clearCache) {
			redraw();
			return LoadResult.unchanged;
		}
		this.model = model;
		this.loading = false;
		// Count 0 plus clearAll drops every cached row, so each row is filled again from the new
		// model.
		table.setItemCount(0);
		table.clearAll();
		if (model == null) {
			return LoadResult.unchanged;
		}
		table.setItemCount(model.getNodes().size());
		final Set<CommitId> selection = new HashSet<>();
		CommitId scrollTo = previousTop != null ? previousTop.getCommitId() : null;
		for (Object anchor : anchors) {
			if (anchor instanceof CommitAnchor commitAnchor && commitAnchor.select()) {
				selection.addAll(commitAnchor.ids());
			}
			else if (anchor instanceof HeadAnchor headAnchor && headAnchor.select()) {
				selection.add(headAnchor.headId());
			}
		}
		// Anchors marked for selection take priority; the previous selection is used only when
		// they select nothing.
		if (selection.isEmpty()) {
			selection.addAll(previous);
		}
		final List<CommitNode> selected = new ArrayList<>();
		for (CommitId id : selection) {
			final CommitNode node = model.findNode(id);
			if (node != null) {
				selected.add(node);
			}
		}
		if (scrollTo != null && model.findNode(scrollTo) != null) {
			table.setTopIndex(model.getNodes().indexOf(model.findNode(scrollTo)));
		}
		// Reveals the selection only when anchors exist; otherwise the restored top row stays in
		// place.
		select(selected, !anchors.isEmpty());
		if (callback != null) {
			callback.loaded(this);
		}
		for (GraphChangeListener listener : changeListeners) {
			listener.graphChanged();
		}
		return LoadResult.updated;
	}

	void redraw() {
		if (table != null && !table.isDisposed()) {
			table.redraw();
		}
	}

	void refresh() {
		if (table != null && !table.isDisposed()) {
			table.clearAll();
		}
	}

	void clearCache() {
		refresh();
	}

	void dispose() {
		if (table != null) {
			table.dispose();
		}
	}

	private void fireSelection() {
		final List<CommitNode> nodes = getSelectedNodes();
		// Focused is set only when exactly one row is selected; if that node carries a stash@ ref,
		// it is reported as the stash with a null focused node, and the last matching ref wins.
		final CommitNode focused = nodes.size() == 1 ? nodes.getFirst() : null;
		Ref stash = null;
		if (focused != null) {
			for (Ref ref : focused.refs) {
				if (ref.getName().startsWith("stash@")) {
					stash = ref;
				}
			}
		}
		for (NodeSelectionListener listener : selectionListeners) {
			listener.selectionChanged(stash == null ? focused : null, null, null, stash);
		}
	}
}
