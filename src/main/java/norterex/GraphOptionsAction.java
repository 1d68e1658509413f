/*
 * A checkable Show Tags action that flips a flag in GraphSettings, where a missing value counts as
 * true. It then rebuilds the controls' graph parameters and, if a repository status is present,
 * updates the state with an empty selection.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class GraphOptionsAction extends Action {
	static final String SHOW_TAGS = "std.graph.history.showTags";

	private final @NotNull StdRepoControls controls;
	private final @NotNull GraphSettings settings;

	GraphOptionsAction(@NotNull StdRepoControls controls, @NotNull GraphSettings settings) {
		super("Show Tags");
		this.controls = controls;
		this.settings = settings;
		setChecked(true);
		setSelected(settings.getBoolean(SHOW_TAGS, true));
	}

	@Override
	protected void run() {
		final boolean showTags = !settings.getBoolean(SHOW_TAGS, true);
		settings.putBoolean(SHOW_TAGS, showTags);
		// initial keeps only the view and renderer factory, so toggling tags also drops any refs
		// and display flags set before.
		controls.graphParams = GraphParams.initial(controls.graphParams.view, controls.graphParams.rendererFactory, showTags);
		if (controls.repoStatus != null) {
			controls.updateState(controls.repoStatus, new SelectionRequest(Set.of()), true);
		}
	}
}
