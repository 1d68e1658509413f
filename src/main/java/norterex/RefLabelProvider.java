/*
 * Turns a list of refs into ordered label texts, each paired with colors. Refs are sorted by rank
 * (HEAD, local branches, remote branches, tags, others) and then by full name. When there are more
 * tags than the configured limit, they collapse into a single label. Colors come from the function
 * passed in, always asked for the standard style.
 */
package norterex;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefLabelProvider {
	private final @NotNull BiFunction<Ref, LabelStyle, LabelColors> colors;

	RefLabelProvider(@Nullable GraphModel model, @NotNull GraphDataSource dataSource, @NotNull Resources resources, @NotNull BiFunction<Ref, LabelStyle, LabelColors> colors) {
		this.colors = colors;
	}

	@NotNull
	LabelColors colorsOf(@NotNull Ref ref) {
		return colors.apply(ref, LabelStyle.standard);
	}

	@NotNull
	List<Map.Entry<String, LabelColors>> labels(@NotNull List<Ref> refs) {
		final List<Ref> sorted = new ArrayList<>(refs);
		// The input list is copied before sorting, so the caller's list keeps its order.
		sorted.sort(Comparator.comparingInt(RefLabelProvider::rank).thenComparing(Ref::getName));
		final List<Ref> tags = sorted.stream().filter(ref -> rank(ref) == 3).toList();
		final int tagLimit = StdRepoControls.TRUNCATE_TAGS_PROP.getValue();
		final List<Map.Entry<String, LabelColors>> labels = new ArrayList<>();
		for (Ref ref : sorted) {
			// Over the limit, every tag is skipped except the first in sort order. That one shows
			// the number of hidden tags. With a limit of 2 and tags v1, v2 and v3, the only tag
			// label is "v1 …+2".
			if (rank(ref) == 3 && tags.size() > tagLimit) {
				if (ref == tags.getFirst()) {
					labels.add(new AbstractMap.SimpleImmutableEntry<>(ref + " \u2026+" + (tags.size() - 1), colorsOf(ref)));
				}
				continue;
			}
			labels.add(new AbstractMap.SimpleImmutableEntry<>(ref.toString(), colorsOf(ref)));
		}
		return labels;
	}

	/**
	 * Rank 3 marks tags and is the value the truncation tests. HEAD is recognized by its name, not
	 * its type. Names outside the branch classes and refs/tags/ rank last.
	 */
	private static int rank(@NotNull Ref ref) {
		if (ref.getName().equals("HEAD")) {
			return 0;
		}
		if (ref instanceof LocalBranchRef) {
			return 1;
		}
		if (ref instanceof RemoteBranchRef) {
			return 2;
		}
		return ref.getName().startsWith("refs/tags/") ? 3 : 4;
	}
}
