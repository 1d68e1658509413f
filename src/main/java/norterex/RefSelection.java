/*
 * Immutable list of refs; of copies the input so later changes to the input do not show.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record RefSelection(@NotNull List<Ref> refs) {
	@NotNull
	static RefSelection of(@NotNull List<Ref> refs) {
		return new RefSelection(List.copyOf(refs));
	}
}
