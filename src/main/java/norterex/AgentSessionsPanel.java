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

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentSessionsPanel {

    public AgentSessionsPanel(final @NotNull ServiceHub hub,
                                final @NotNull DateFormats2 fmt,
                                final @NotNull Composite parent,
                                final @NotNull Consumer<AgentBackend> consumer,
                                final @NotNull BooleanSupplier supplier) {

        this.onSelect = consumer;
        this.enabledCheck = supplier;

        namer = hub.getRuntime().getAgents();

        final var content = Layouts.createPane(parent);
        container = Layouts.createPane(content);
        final var layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        container.setLayout(layout);

        final var split = SplitPane.create(content);

        tree = new TableView<>(false, split.getLeft());
        tree.setMultiSelect(false);
        tree.setSorter(new DefaultSorter());

        labels = new AgentOutputRenderer(tree, fmt, hub.getRuntime().getConfigManager(),
                hub.getRuntime().getAgents());
        tree.setLabelProvider(labels);
        tree.setColumnWeight(1, 100);

        ColorRegistry.register("gray", tree.getTable());

        final var binder = ControlBinder2.forComposite(content);
        binder.add(container);
        binder.bindTo(split.getRight());
        root = content;

        tree.setComparator((p1, p2) -> p1.getKind().equals(p2.getKind()));

        tree.setOnSelectionChanged(() -> updateSelection(
                isSuppressed() ?
                        SelectionReason.PROGRAMMATIC :
                        SelectionReason.USER_SELECTION, false));
        tree.setOnFocus(() -> updateSelection(
                SelectionReason.FOCUS_GAINED, true));
        tree.getTable().addListener(4, this::onClick);
        tree.setEmptyText(() -> "Use the buttons above or the Graph to start an Agent session.");

        new SessionLabelProvider(this, "Agent processes", tree, hub, fmt).attach();
    }

    public void setConversations(
            final @NotNull Collection<AgentBackend> convs) {
        final List<AgentBackend> convList = List.copyOf(convs);
        if(!convList.equals(tabsByConversation.keySet().stream().toList())) {
            container.setTabList(new Control[0]);

            for(final var c : container.getChildren()) {
                c.dispose();
            }
            tabsByConversation.clear();

            final List<Control> tabList = new ArrayList<>(convList.size());

            for(final var conv : convList) {
                final var title = "New " + namer.getDisplayName(conv) + " Conversation";
                final var newTab = new ConversationTab(this, title, conv);
                tabsByConversation.put(conv, newTab);

                final var newTabWidget = new ToolbarButton(newTab, container);
                final var canvas = newTabWidget.getCanvas();
                canvas.setLayoutData(new GridData(4, 16777216, true, false));
                tabList.add(canvas);
            }

            container.setTabList(tabList.toArray(new Control[0]));
            container.layout(true, true);
            container.getParent().layout(true, true);
        }

        refreshTabs();
    }

    public void refreshTabs() {
        for(final var tab : tabsByConversation.values()) {
            tab.refresh();
        }
    }

    public @NotNull Control getRoot() { return root; }

    public void dispose() { root.dispose(); }

    public void addTab(final @NotNull Action menu) { tree.add(menu); }

    public void setContents(final @NotNull Header header,
                            final @NotNull Collection<Action> data) {
        tree.setHeader(header);
        for(final var action : data) {
            tree.append(action);
        }
    }

    public void addSelectionListener(final @NotNull Consumer<SelectionReason> selconsumer) {
        listeners.add(selconsumer);
    }

    public void selectByIds(final @NotNull List<SessionItem> items,
                            final @NotNull Collection<String> ids) {
        final var idSet = new HashSet<>(ids);
        final var selectNum = items.stream()
                .filter(p -> idSet.contains(p.getKind()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        applySelection(items, selectNum);
        selectionGuard.setNames(getSelection());
    }

    public void reload() {
        suppressWhile(tree::rebuild);
        tree.redraw();
    }

    public boolean selectById(final @NotNull String id) {
        for(final var p : tree.getItems()) {
            if(p instanceof SessionRecord) {
                final var l = (SessionRecord)p;
                if(l.getId().equals(id)) {
                    suppressWhile(() -> tree.select(l));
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

    public @Nullable CommitId getSelectedKey() {
        final var item = getSelectedItem();
        if(item instanceof SessionRecord) {
            final var l = (SessionRecord)item;
            return l.getKey();
        }

        return null;
    }

    private @Nullable SessionItem getSelectedItem() {
        final var items = getSelection();
        return items.isEmpty() ? null : items.getFirst();
    }

    private @NotNull List<SessionItem> getSelection() {
        return tree.getSelectedItems();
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
        if(item != null && Objects.equals(lastSelection, items) && items.contains(item)) {
            notifyListeners(SelectionReason.USER_SELECTION);
        }
    }

    private @Nullable SessionItem itemAt(final @NotNull Event e) {
        if(e.button != 1) {
            return null;
        }
        final var item = tree.getTable().getItem(new Point(e.x, e.y));
        if(item == null) {
            return null;
        }
        int index = tree.getTable().indexOf(item);
        return index >= 0 ? tree.getItems().get(index) : null;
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
        if(!items.equals(tree.getItems())
                || !new HashSet<>(getSelection()).equals(targets)) {
            final var atTop = tree.getTopIndex() == 0 || tree.isSuppressed();
            suppressWhile(() -> {
                if(!tree.selectRows(items, false, true, targets)) {
                    tree.reveal(targets, atTop);
                }
            });

            lastSelection = getSelection();
            labels.updateTimer();
        }
    }

    private boolean isSuppressed() { return suppressDepth > 0; }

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
    private final AgentExtension namer;
    private final Map<AgentBackend, ConversationTab> tabsByConversation = new LinkedHashMap<>();
    private final Composite container;
    private final Control root;
    private final TableView<SessionItem> tree;
    private final AgentOutputRenderer labels;
    private final List<Consumer<SelectionReason>> listeners = new ArrayList<>();
    private final NameSnapshot selectionGuard = new NameSnapshot();
    private int suppressDepth;
    private List<SessionItem> lastSelection = List.of();

}
