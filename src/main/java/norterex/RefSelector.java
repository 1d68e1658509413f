/*
 * Tracks selected ref names in insertion order, pushes every change to listeners, and maps the
 * names back to refs.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class RefSelector {
	/**
	 * A copy-on-write list lets a listener add further listeners while being notified, without a
	 * concurrent modification error.
	 */
	private final List<Consumer<Set<String>>> listeners = new CopyOnWriteArrayList<>();
	private final Set<String> selected = new LinkedHashSet<>();

	void addListener(@NotNull Consumer<Set<String>> listener) {
		listeners.add(listener);
	}

	/**
	 * Replaces the whole selection and notifies every listener even when the names are unchanged;
	 * each listener receives its own unmodifiable copy.
	 */
	void select(@NotNull Set<String> names) {
		selected.clear();
		selected.addAll(names);
		for (Consumer<Set<String>> listener : listeners) {
			listener.accept(Set.copyOf(selected));
		}
	}

	@NotNull
	List<Ref> getSelectedRefs(@NotNull RefState refs) {
		final List<Ref> result = new ArrayList<>();
		// The result follows the order of refs.all(), not selection order, and names without a
		// matching ref are skipped.
		for (Ref ref : refs.all()) {
			if (selected.contains(ref.getName())) {
				result.add(ref);
			}
		}
		return result;
	}
}
