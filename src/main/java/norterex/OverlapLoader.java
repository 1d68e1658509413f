/*
 * Computes commit overlaps for a GraphModel on the given executor and hands the outcome back on
 * the UI thread. A fresh calculator is taken from the supplier on each load; on success the map is
 * stored in overlaps and the listener told, and on a DiffException the listener gets the error
 * instead. Both paths do nothing once disposed reports true.
 */
package norterex;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class OverlapLoader {
	private final @NotNull Supplier<OverlapCalculator> calculator;
	private final @NotNull OverlapListener listener;
	private final @NotNull BooleanSupplier disposed;
	private final @NotNull Executor executor;
	/**
	 * Volatile so a read from another thread sees the latest stored result; null until a load
	 * succeeds.
	 */
	volatile @Nullable Map<CommitId, Set<CommitId>> overlaps;

	OverlapLoader(@NotNull Supplier<OverlapCalculator> calculator, @NotNull OverlapListener listener, @NotNull BooleanSupplier disposed, @NotNull Executor executor) {
		this.calculator = calculator;
		this.listener = listener;
		this.disposed = disposed;
		this.executor = executor;
	}

	void load(@NotNull GraphModel model) {
		// On an executor with several threads, loads may finish in any order, and the last result
		// to reach the UI thread is the one kept.
		executor.execute(() -> {
			try {
				final Map<CommitId, Set<CommitId>> result = calculator.get().calculate(model);
				EdtRunner.runOnUi(() -> {
					// Disposal is checked on the UI thread just before use, since it may have
					// happened while the calculation ran.
					if (!disposed.getAsBoolean()) {
						overlaps = result;
						listener.overlapsChanged();
					}
				});
			}
			catch (DiffException ex) {
				EdtRunner.runOnUi(() -> {
					if (!disposed.getAsBoolean()) {
						listener.overlapsFailed(ex);
					}
				});
			}
		});
	}
}
