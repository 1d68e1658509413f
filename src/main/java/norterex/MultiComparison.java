package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

// The comparison model of several commits, in their order.
record MultiComparison(@NotNull List<CommitRef> commits) {
}
