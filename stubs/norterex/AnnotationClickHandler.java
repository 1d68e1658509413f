// Stand-in for the issue-tracker links of graph annotations (configured per hosting service): none is configured, so no annotation is handled.
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AnnotationClickHandler {
	AnnotationClickHandler(@NotNull EditorSettings settings) {
	}

	boolean canHandle(@NotNull AnnotationEntry entry) {
		return false;
	}

	void handle(@NotNull AnnotationEntry entry, @NotNull RepoLocation repository, @Nullable String remote) {
	}
}
