/*
 * Collects anchor refs without duplicates and runs the change callback only when a ref is newly
 * added. reset clears the set without running the callback. getAnchorRefs returns an unmodifiable
 * copy that later changes do not affect.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class AnchorSetter {
	private final Set<Ref> anchorRefs = new HashSet<>();
	private final @NotNull Runnable onChange;

	AnchorSetter(@NotNull Runnable onChange) {
		this.onChange = onChange;
	}

	void reset() {
		anchorRefs.clear();
	}

	@NotNull
	Set<Ref> getAnchorRefs() {
		return Set.copyOf(anchorRefs);
	}

	void anchor(@NotNull Ref ref) {
		if (anchorRefs.add(ref)) {
			onChange.run();
		}
	}
}
