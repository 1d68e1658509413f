/*
 * Post-processes agent transcript snapshots, which are lists of ItemEntry elements mixed with
 * other objects. finishRunningItems scans the list in order and tracks, for each item key, the
 * last index that is in progress. When the run has finished it rebuilds those entries through
 * finishItem. itemKey and isInProgress decide identity and state by switching over the three item
 * kinds: message, tool call and ignored.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for normalizing agent transcript snapshots.
 */
public final class AgentSnapshots {
    /**
     * Once the run has finished, marks the last in-progress entry of each item key as completed or failed.
     */
    @NotNull
    public static AgentResponse finishRunningItems(@NotNull AgentResponse response,
                                                   @NotNull RunState state) {
        // The list is copied so the caller's response stays unchanged; the result is a new
        // AgentResponse with the same id and metadata.
        List items = new ArrayList<>(response.getItems());
        Map<String, Integer> open = new LinkedHashMap<>();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // Elements that are not ItemEntry are skipped and stay in place.
            if (!(item instanceof ItemEntry)) {
                continue;
            }
            ItemEntry entry = (ItemEntry) item;
            String key = itemKey(entry);
            // A later entry with the same key that is not in progress removes the key again.
            // Example: tool a in progress at 0, tool a completed at 1 and tool b in progress at 2
            // leave only tool:b→2. Two in-progress tool a entries at 0 and 3 leave tool:a→3, so
            // index 0 stays in progress.
            if (isInProgress(entry)) {
                open.put(key, i);
            } else {
                open.remove(key);
            }
        }
        // Each stored index holds an in-progress ItemEntry, never a message, so the cast below
        // always holds.
        if (state.isFinished()) {
            for (int index : open.values()) {
                items.set(index, finishItem((ItemEntry) items.get(index), state));
            }
        }
        return new AgentResponse(response.getId(), response.getMetadata(), items);
    }

    /**
     * Gives false for an empty list; elements that are not ItemEntry are ignored.
     */
    public static boolean hasRunningItems(@NotNull List<?> items) {
        return items.stream()
                .filter(ItemEntry.class::isInstance)
                .map(ItemEntry.class::cast)
                .anyMatch(AgentSnapshots::isInProgress);
    }

    /**
     * Anything that is not a message counts, ignored items included.
     */
    public static boolean isToolItem(@NotNull ItemEntry item) {
        return !(item.getItem() instanceof MessageItem);
    }

    @NotNull
    public static ItemEntry markInProgress(@NotNull ItemEntry item) {
        // Messages come back as the same entry; tool calls and ignored items are rebuilt with
        // stage UPDATED and status IN_PROGRESS, copying their other fields.
        return switch (item.getItem()) {
            case MessageItem message -> {
                yield item;
            }
            case ToolCallItem tool -> {
                yield new ItemEntry(item.getId(), LifecycleStage.UPDATED, new ToolCallItem(tool.getId(), tool.kind(), tool.fallbackText(), tool.getInput(), tool.getOutput(), tool.exitCode(), ItemStatus.IN_PROGRESS, tool.isError()));
            }
            case IgnoredItem ignored -> {
                yield new ItemEntry(item.getId(), LifecycleStage.UPDATED, new IgnoredItem(ignored.getId(), ignored.getKind(), ignored.title(), ItemStatus.IN_PROGRESS, ignored.text()));
            }
        };
    }

    private static boolean isInProgress(@NotNull ItemEntry item) {
        return switch (item.getItem()) {
            // Messages are never in progress, so finishRunningItems never tracks them.
            case MessageItem message -> false;
            case ToolCallItem tool -> tool.getStatus() == ItemStatus.IN_PROGRESS;
            case IgnoredItem ignored -> ignored.getStatus() == ItemStatus.IN_PROGRESS;
        };
    }

    /**
     * Key of an item: its type and its id, or the entry id when the item id is blank.
     */
    @NotNull
    private static String itemKey(@NotNull ItemEntry item) {
        String label = item.getItem().getId();
        String type = switch (item.getItem()) {
            case MessageItem message -> "assistant";
            case ToolCallItem tool -> "tool";
            case IgnoredItem ignored -> ignored.getKind().name();
        };
        // Example: a tool call with a blank id in entry 7 gets the key tool:7; an ignored item
        // uses the name() of its kind as the type.
        return type + ":" + (label.isBlank() ? String.valueOf(item.getId()) : label);
    }

    @NotNull
    private static ItemEntry finishItem(@NotNull ItemEntry item, @NotNull RunState state) {
        // Any state other than RunState.COMPLETED yields status FAILED.
        return switch (item.getItem()) {
            case MessageItem message -> {
                yield item;
            }
            case ToolCallItem tool -> {
                yield new ItemEntry(item.getId(), LifecycleStage.COMPLETED, new ToolCallItem(tool.getId(), tool.kind(), tool.fallbackText(), tool.getInput(), tool.getOutput(), tool.exitCode(), state == RunState.COMPLETED ? ItemStatus.COMPLETED : ItemStatus.FAILED, tool.isError()));
            }
            case IgnoredItem ignored -> {
                yield new ItemEntry(item.getId(), LifecycleStage.COMPLETED, new IgnoredItem(ignored.getId(), ignored.getKind(), ignored.title(), state == RunState.COMPLETED ? ItemStatus.COMPLETED : ItemStatus.FAILED, ignored.text()));
            }
        };
    }
}
