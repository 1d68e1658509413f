package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface OverlapCalculator {
	@NotNull
	Map<CommitId, Set<CommitId>> calculate(@NotNull GraphModel model) throws DiffException;

	@NotNull
	static OverlapCalculator sharedPaths() {
		return model -> {
			final Map<CommitId, Set<CommitId>> overlaps = new HashMap<>();
			if (model.getNodes().isEmpty()) {
				return overlaps;
			}
			final List<String> args = new ArrayList<>(List.of("show", "--no-walk=unsorted", "--name-only", "-z", "--format=%x01%H"));
			for (CommitNode node : model.getNodes()) {
				args.add(node.getCommitId().asString());
			}
			final Map<String, List<CommitId>> byPath = new HashMap<>();
			for (String entry : model.repository.git(args).split("\u0001")) {
				final String[] parts = entry.split("[\n\u0000]+");
				if (parts.length == 0 || parts[0].isBlank()) {
					continue;
				}
				final CommitId id = new CommitId(parts[0].trim());
				for (int i = 1; i < parts.length; i++) {
					if (!parts[i].isBlank()) {
						byPath.computeIfAbsent(parts[i], key -> new ArrayList<>()).add(id);
					}
				}
			}
			for (List<CommitId> ids : byPath.values()) {
				for (CommitId id : ids) {
					final Set<CommitId> others = overlaps.computeIfAbsent(id, key -> new HashSet<>());
					others.addAll(ids);
					others.remove(id);
				}
			}
			return overlaps;
		};
	}
}
