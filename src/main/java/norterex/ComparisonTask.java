package norterex;

import org.jetbrains.annotations.NotNull;

// A commit comparison's background part: reads what it compares and hands back how to show it.
interface ComparisonTask {
	@NotNull
	Continuation run(@NotNull ClientFactory factory, @NotNull ProjectContext ctx, @NotNull CancelToken token,
	                 @NotNull Context outerContext) throws DiffException;
}
