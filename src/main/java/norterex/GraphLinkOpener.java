/*
 * Hands a graph link's URL to SWT's Program.launch and returns whether the launch succeeded; the
 * repository and setup arguments are not used.
 */
package norterex;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;

final class GraphLinkOpener {
	private GraphLinkOpener() {
	}

	static boolean open(@NotNull GraphLink link, @NotNull RepoLocation repository, @NotNull VcsSetup setup) {
		return Program.launch(link.url());
	}
}
