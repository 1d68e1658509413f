/*
 * Picks a label color for a ref by testing its kind in a fixed order: HEAD, local branch, remote
 * branch, tag, stash, then a fallback for anything else.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RefLabelColors {
	private RefLabelColors() {
	}

	@NotNull
	static LabelColors forRef(@NotNull Ref ref, @NotNull LabelStyle style) {
		final String name = ref.getName();
		if (name.equals("HEAD")) {
			return LabelColors.of(0xf5b041);
		}
		// Local branches are the only kind whose color depends on the highlight flag.
		if (ref instanceof LocalBranchRef) {
			return LabelColors.of(ref.isHighlighted() ? 0x82d177 : 0xc3ecb2);
		}
		if (ref instanceof RemoteBranchRef) {
			return LabelColors.of(0xb3cde8);
		}
		if (name.startsWith("refs/tags/")) {
			return LabelColors.of(0xf9e79f);
		}
		if (name.startsWith("stash@")) {
			return LabelColors.of(0xd7bde2);
		}
		return LabelColors.of(0xdddddd);
	}
}
