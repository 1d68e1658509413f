package norterex;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The comparison model of one commit against its parent, limited to the selection if there is one.
record SingleComparison(@NotNull CommitRef commit, @Nullable Collection selection) {
}
