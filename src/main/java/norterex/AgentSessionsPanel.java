/*
 * Builds a panel with one toolbar button per agent backend for starting a new conversation, plus a
 * single-select table of session rows, and tells registered listeners when the selection changes,
 * tagged with a SelectionReason. Table selection and focus callbacks go through updateSelection,
 * which records lastSelection, and then maybeNotify, which fires only when selectionGuard sees a
 * changed selection. Work the panel does itself runs inside suppressWhile, so selection callbacks
 * it causes are tagged PROGRAMMATIC. onClick reports clicks on an already selected row, which
 * raise no selection callback.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentSessionsPanel {

    /**
     * onSelect receives the backend of whichever new-conversation button is run, and enabledCheck
     * decides whether those buttons are enabled; NewConversationAction reads both through the
     * package-private fields.
     */
    public AgentSessionsPanel(final @NotNull ServiceHub hub,
                                final @NotNull DateFormatProvider dateFormats,
                                final @NotNull Composite parent,
                                final @NotNull Consumer<AgentBackend> onSelect,
                                final @NotNull BooleanSupplier enabledCheck) {

        this.onSelect = onSelect;
        this.enabledCheck = enabledCheck;

        agents = hub.getRuntime().getAgents();

        final var content = Layouts.createPane(parent);
        container = Layouts.createPane(content);
        final var layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        container.setLayout(layout);

        final var split = SplitPane.create(content);

        table = new TableView<>(false, split.getLeft());
        table.setMultiSelect(false);
        table.setSorter(new DefaultSorter());

        renderer = new SessionCellRenderer(table, dateFormats, hub.getRuntime().getConfigManager(),
                hub.getRuntime().getAgents());
        table.setLabelProvider(renderer);
        table.setColumnWeight(1, 100);

        ColorRegistry.register("gray", table.getTable());

        final var binder = ColumnBinder.forComposite(content);
        binder.add(container);
        binder.bindTo(split.getRight());
        root = content;

        // Rows are matched by getKind(), so two items with equal kinds count as the same row for
        // the table.
        table.setComparator((p1, p2) -> p1.getKind().equals(p2.getKind()));

        // Reported as PROGRAMMATIC while suppressDepth is above zero, otherwise as USER_SELECTION;
        // force is false, so nothing happens if the selection equals lastSelection.
        table.setOnSelectionChanged(() -> updateSelection(
                isSuppressed() ?
                        SelectionReason.PROGRAMMATIC :
                        SelectionReason.USER_SELECTION, false));
        // Focus forces lastSelection to be refreshed, but listeners still hear of it only if
        // selectionGuard sees a change.
        table.setOnFocus(() -> updateSelection(
                SelectionReason.FOCUS_GAINED, true));
        table.getTable().addListener(SWT.MouseUp, this::onClick);
        table.setEmptyText(() -> "Use the buttons above or the Graph to start an Agent session.");

        new SessionLabelProvider(this, "Agent processes", table, hub, dateFormats).attach();
    }

    /**
     * Buttons are rebuilt only when the ordered backend list differs from the map's keys, which
     * keep insertion order; for example keys [A, B] against input [B, A] trigger a rebuild, while
     * [A, B] again keeps the existing buttons. Actions are refreshed in both cases so enabled
     * states follow enabledCheck.
     */
    public void setBackends(
            final @NotNull Collection<AgentBackend> backends) {
        final List<AgentBackend> backendList = List.copyOf(backends);
        if(!backendList.equals(newConversationActions.keySet().stream().toList())) {
            // The tab list is emptied first so it holds none of the children disposed next.
            container.setTabList(new Control[0]);

            for(final var c : container.getChildren()) {
                c.dispose();
            }
            newConversationActions.clear();

            final List<Control> tabList = new ArrayList<>(backendList.size());

            for(final var backend : backendList) {
                final var title = "New " + agents.getDisplayName(backend) + " Conversation";
                final var action = new NewConversationAction(this, title, backend);
                newConversationActions.put(backend, action);

                final var button = new ToolbarButton(action, container);
                final var canvas = button.getCanvas();
                canvas.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                tabList.add(canvas);
            }

            // Both the container and its parent are laid out again so the new buttons get sizes
            // and positions.
            container.setTabList(tabList.toArray(new Control[0]));
            container.layout(true, true);
            container.getParent().layout(true, true);
        }

        refreshActions();
    }

    public void refreshActions() {
        for(final var action : newConversationActions.values()) {
            action.refresh();
        }
    }

    public @NotNull Control getRoot() { return root; }

    public void dispose() { root.dispose(); }

    public void addAction(final @NotNull Action action) { table.add(action); }

    public void setContents(final @NotNull Header header,
                            final @NotNull Collection<Action> data) {
        table.setHeader(header);
        for(final var action : data) {
            table.append(action);
        }
    }

    public void addSelectionListener(final @NotNull Consumer<SelectionReason> listener) {
        listeners.add(listener);
    }

    /**
     * Matches items by getKind(), not by session id, keeping the order of items; storing the
     * resulting selection in selectionGuard keeps a later maybeNotify from reporting this change.
     */
    public void selectByIds(final @NotNull List<SessionItem> items,
                            final @NotNull Collection<String> ids) {
        final var idSet = new HashSet<>(ids);
        final var selected = items.stream()
                .filter(p -> idSet.contains(p.getKind()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        applySelection(items, selected);
        selectionGuard.setIds(getSelection());
    }

    /**
     * Rebuilding under suppression makes any selection callbacks it triggers count as
     * PROGRAMMATIC.
     */
    public void reload() {
        suppressWhile(table::rebuild);
        table.redraw();
    }

    /**
     * Only SessionRecord rows are checked; the first whose getId matches is selected under
     * suppression and true is returned, otherwise false with the selection unchanged.
     */
    public boolean selectById(final @NotNull String id) {
        for(final var p : table.getItems()) {
            if(p instanceof SessionRecord) {
                final var session = (SessionRecord)p;
                if(session.getId().equals(id)) {
                    suppressWhile(() -> table.select(session));
                    return true;
                }
            }
        }

        return false;
    }

    public @NotNull List<String> getItemKeys() {
        return getSelection().stream()
                .map(p -> p.getKind())
                .toList();
    }

    public boolean isPlaceholderSelected() {
        return getSelectedItem() instanceof PlaceholderItem;
    }

    public @NotNull List<String> getSelectedIds() {
        return getSelection().stream()
                .filter(SessionRecord.class::isInstance)
                .map(SessionRecord.class::cast)
                .map(SessionRecord::getId)
                .toList();
    }

    /**
     * Gives the base commit of the first selected item when it is a SessionRecord, and null for an
     * empty selection or any other kind of row.
     */
    public @Nullable CommitId getSelectedKey() {
        final var item = getSelectedItem();
        if(item instanceof SessionRecord) {
            final var session = (SessionRecord)item;
            return session.getBaseCommit();
        }

        return null;
    }

    private @Nullable SessionItem getSelectedItem() {
        final var items = getSelection();
        return items.isEmpty() ? null : items.getFirst();
    }

    private @NotNull List<SessionItem> getSelection() {
        return table.getSelectedItems();
    }

    private void maybeNotify(final @NotNull SelectionReason reason) {
        if(selectionGuard.replaceIfChanged(getSelection())) {
            notifyListeners(reason);
        }
    }

    private void notifyListeners(final @NotNull SelectionReason reason) {
        for(final var l : listeners) {
            l.accept(reason);
        }
    }

    // A click on an already selected row does not change the selection, so report it here
    private void onClick(final @NotNull Event e) {
        final List<SessionItem> items = getSelection();
        final var item = itemAt(e);
        // Notifies only for a left-button click on a row that is part of a selection equal to
        // lastSelection, bypassing selectionGuard because the selection itself did not change.
        if(item != null && Objects.equals(lastSelection, items) && items.contains(item)) {
            notifyListeners(SelectionReason.USER_SELECTION);
        }
    }

    /**
     * Returns the row under the pointer for button 1 only, mapping the SWT item back to the model
     * list by its index.
     */
    private @Nullable SessionItem itemAt(final @NotNull Event e) {
        if(e.button != 1) {
            return null;
        }
        final var item = table.getTable().getItem(new Point(e.x, e.y));
        if(item == null) {
            return null;
        }
        int index = table.getTable().indexOf(item);
        return index >= 0 ? table.getItems().get(index) : null;
    }

    private void updateSelection(final @NotNull SelectionReason reason,
                                 final boolean force) {
        final var items = getSelection();
        if(force || !Objects.equals(items, lastSelection)) {
            lastSelection = items;
            maybeNotify(reason);
        }
    }

    private void applySelection(final @NotNull List<SessionItem> items,
                                final @NotNull Set<SessionItem> targets) {
        // Does nothing when the table already holds the same items and the same selected set,
        // compared without regard to order.
        if(!items.equals(table.getItems())
                || !new HashSet<>(getSelection()).equals(targets)) {
            // Read before the change: the view counts as at the top when scrolled to the first row
            // or already suppressed, and reveal uses this when selectRows returns false.
            final var atTop = table.getTopIndex() == 0 || table.isSuppressed();
            suppressWhile(() -> {
                if(!table.selectRows(items, false, true, targets)) {
                    table.reveal(targets, atTop);
                }
            });

            // lastSelection is set to the selection now in the table, whether or not a selection
            // callback ran during the change.
            lastSelection = getSelection();
            renderer.updateTimer();
        }
    }

    private boolean isSuppressed() { return suppressDepth > 0; }

    /**
     * A counter rather than a flag lets calls nest, and the finally block restores it even if the
     * task throws.
     */
    private void suppressWhile(final @NotNull Runnable task) {
        suppressDepth++;
        try {
            task.run();
        } finally {
            suppressDepth--;
        }
    }

    final Consumer<AgentBackend> onSelect;
    final BooleanSupplier enabledCheck;
    private final AgentExtension agents;
    /**
     * Insertion order matches the backend order of the last rebuild, which setBackends compares
     * against.
     */
    private final Map<AgentBackend, NewConversationAction> newConversationActions = new LinkedHashMap<>();
    private final Composite container;
    private final Control root;
    private final TableView<SessionItem> table;
    private final SessionCellRenderer renderer;
    private final List<Consumer<SelectionReason>> listeners = new ArrayList<>();
    private final SelectionSnapshot selectionGuard = new SelectionSnapshot();
    private int suppressDepth;
    private List<SessionItem> lastSelection = List.of();

}
