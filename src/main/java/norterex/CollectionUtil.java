/*
 * Static helpers for mapping, sorting and testing collections. The helpers that return lists build
 * a new ArrayList and leave the input unchanged.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CollectionUtil {
	private CollectionUtil() {
	}

	static <T, R> @NotNull List<R> map(@NotNull Collection<T> items, boolean skipNulls, @NotNull Function<T, R> function) {
		final List<R> result = new ArrayList<>();
		for (T item : items) {
			final R mapped = function.apply(item);
			// With skipNulls false, null results are kept, so the output has one element per
			// input, in iteration order.
			if (mapped != null || !skipNulls) {
				result.add(mapped);
			}
		}
		return result;
	}

	static <T> @NotNull List<T> sorted(@NotNull Collection<T> items, @NotNull Comparator<T> comparator) {
		final List<T> result = new ArrayList<>(items);
		// List.sort is stable, so items that compare equal keep their input order.
		result.sort(comparator);
		return result;
	}

	static <T extends Comparable<? super T>> @NotNull List<T> sortedCopy(@NotNull Collection<T> items) {
		return sorted(items, Comparator.naturalOrder());
	}

	static <T, R> @Nullable R singleOrNull(@NotNull Collection<T> items, @NotNull Function<T, R> function) {
		// Returns null for an empty collection and for one with several elements, and also when
		// the function returns null for the only item.
		return items.size() == 1 ? function.apply(items.iterator().next()) : null;
	}

	static <T> boolean containsAny(@NotNull Collection<T> items, @NotNull Collection<T> candidates) {
		// Compares with Objects.equals, so a null matches a null, and empty candidates give false.
		// The cost is the size of items times the size of candidates.
		return candidates.stream().anyMatch(c -> items.stream().anyMatch(i -> Objects.equals(i, c)));
	}
}
