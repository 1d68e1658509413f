/*
 * Builds the SWT layout of a repository window and switches which panes are visible for the
 * current mode. A toolbar with one radio item per mode and a browse button sits above a body
 * stack, which shows either the main sash (left list column, center column, right details column)
 * or the clone area. Each switchable region is a StackLayout composite, and setMode chooses the
 * top control of each stack. The getters hand out the empty FillLayout areas so other code can
 * create its views inside them.
 */
package norterex;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepoWindow {
	private final Composite root;
	/**
	 * Lets setMode update the radio items when the mode is changed by code.
	 */
	private final Map<RepoMode, ToolItem> modeItems = new EnumMap<>(RepoMode.class);
	/**
	 * leftStack, centerTop, centerBottom, right and body are StackLayout composites whose visible
	 * child depends on the mode.
	 */
	private final Composite body, left, leftStack, centerTop, centerBottom, right, graphColumn, agentColumn;
	private final SashForm main, center;
	private final Label leftTitle;
	private final Composite history, agent, agentToolbar, graph, graphFiles, search, branches, remotes, stashes, reflog,
		workingTree, workingTreeDiff, commit, commitDetails, graphFilesDetails, clone;
	private final AgentState agentState = new AgentState();
	/**
	 * Each state stays EMPTY until setPanelStates is called; the left title shows whichever one
	 * the mode selects.
	 */
	private PanelState branchesState = PanelState.EMPTY, remotesState = PanelState.EMPTY, reflogState = PanelState.EMPTY;
	private RepoMode mode = RepoMode.history;
	/**
	 * Stays null until setBrowseAction is called; until then the browse button does nothing.
	 */
	private @Nullable Runnable browseAction;

	RepoWindow(@NotNull Composite parent, @NotNull ModeController modeController) {
		root = new Composite(parent, SWT.NONE);
		root.setLayout(new GridLayout(1, false));
		final ToolBar modeBar = new ToolBar(root, SWT.FLAT | SWT.RIGHT);
		// The order of this array sets the button order on the toolbar, which differs from the
		// enum's declaration order.
		for (RepoMode each : new RepoMode[]{RepoMode.history, RepoMode.refs, RepoMode.stashes, RepoMode.reflog, RepoMode.wt, RepoMode.agent}) {
			final ToolItem item = new ToolItem(modeBar, SWT.RADIO);
			// The switch expression has no default branch, so a new RepoMode constant fails to
			// compile until it gets a label.
			item.setText(switch (each) {
				case history -> "History";
				case refs -> "Remotes";
				case stashes -> "Stashes";
				case reflog -> "Reflog";
				case wt -> "Working Tree";
				case agent -> "Agent";
			});
			item.addListener(SWT.Selection, e -> {
				// Radio items raise Selection both on the item turned off and on the item turned
				// on; getSelection keeps only the new one, and the comparison skips a click on the
				// mode already shown. The window's own mode is not changed here.
				if (item.getSelection() && each != mode) {
					modeController.setMode(each, null);
				}
			});
			modeItems.put(each, item);
		}
		new ToolItem(modeBar, SWT.SEPARATOR);
		final ToolItem browse = new ToolItem(modeBar, SWT.PUSH);
		browse.setText("Browse Remotes...");
		browse.addListener(SWT.Selection, e -> {
			if (browseAction != null) {
				browseAction.run();
			}
		});
		// The body stack's top is either main or the clone area.
		body = stack(root);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		main = new SashForm(body, SWT.HORIZONTAL);
		left = new Composite(main, SWT.NONE);
		left.setLayout(new GridLayout(1, false));
		leftTitle = new Label(left, SWT.NONE);
		leftTitle.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The left column is split vertically: the mode-dependent list stack above and the history
		// area below, weighted 3:1, which gives 75% and 25%.
		final SashForm leftSash = new SashForm(left, SWT.VERTICAL);
		leftSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		leftStack = stack(leftSash);
		branches = area(leftStack);
		remotes = area(leftStack);
		stashes = area(leftStack);
		reflog = area(leftStack);
		workingTree = area(leftStack);
		history = area(leftSash);
		leftSash.setWeights(3, 1);
		center = new SashForm(main, SWT.VERTICAL);
		centerTop = stack(center);
		// The search area sits above the graph, weighted 1:3, which gives 25% and 75%.
		final SashForm graphSash = new SashForm(centerTop, SWT.VERTICAL);
		graphColumn = graphSash;
		search = area(graphSash);
		graph = area(graphSash);
		graphSash.setWeights(1, 3);
		workingTreeDiff = area(centerTop);
		// The agent toolbar area keeps its natural height at the top, and the agent area fills the
		// rest.
		agentColumn = new Composite(centerTop, SWT.NONE);
		agentColumn.setLayout(new GridLayout(1, false));
		agentToolbar = area(agentColumn);
		agentToolbar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		agent = area(agentColumn);
		agent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		centerBottom = stack(center);
		graphFiles = area(centerBottom);
		commit = area(centerBottom);
		// The center top and bottom are weighted 3:2, which gives 60% and 40%.
		center.setWeights(3, 2);
		right = stack(main);
		graphFilesDetails = area(right);
		commitDetails = area(right);
		// The clone area is a second child of the body stack, an alternative to the whole main
		// sash.
		clone = area(body);
		// setMode gives every inner stack a top control before main is shown.
		setMode(RepoMode.history);
		show(body, main);
	}

	@NotNull
	private static Composite stack(@NotNull Composite parent) {
		final Composite stack = new Composite(parent, SWT.NONE);
		stack.setLayout(new StackLayout());
		return stack;
	}

	@NotNull
	private static Composite area(@NotNull Composite parent) {
		final Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(new FillLayout());
		return area;
	}

	/**
	 * Only the top control is set; the change appears when the stack is laid out again, for
	 * example through updateLayout.
	 */
	private static void show(@NotNull Composite stack, @NotNull Control top) {
		((StackLayout)stack.getLayout()).topControl = top;
	}

	/**
	 * Chooses the visible child of each stack. For example, refs shows remotes, graph column,
	 * graph files and graph files details; wt shows working tree, working tree diff, commit and
	 * commit details; agent shows branches and the agent column, with the center top maximized.
	 */
	void setMode(@NotNull RepoMode mode) {
		this.mode = mode;
		// Syncs the radio items with a mode set by code; selection set by code raises no event, so
		// modeController is not called again.
		modeItems.forEach((each, item) -> item.setSelection(each == mode));
		final boolean wt = mode == RepoMode.wt;
		show(leftStack, switch (mode) {
			case refs -> remotes;
			case stashes -> stashes;
			case reflog -> reflog;
			case wt -> workingTree;
			case history, agent -> branches;
		});
		show(centerTop, wt ? workingTreeDiff : mode == RepoMode.agent ? agentColumn : graphColumn);
		show(centerBottom, wt ? commit : graphFiles);
		show(right, wt ? commitDetails : graphFilesDetails);
		// In agent mode the center sash shows only its top part, hiding the files pane below; null
		// restores both parts.
		center.setMaximizedControl(mode == RepoMode.agent ? centerTop : null);
		updateTitle();
	}

	@NotNull
	RepoMode getMode() {
		return mode;
	}

	void setPanelStates(@NotNull PanelState branches, @NotNull PanelState remotes, @NotNull PanelState reflog) {
		branchesState = branches;
		remotesState = remotes;
		reflogState = reflog;
		updateTitle();
	}

	/**
	 * The title follows the mode: refs shows the remotes state's title, such as "Remotes (5)",
	 * while history and agent both show the branches state.
	 */
	private void updateTitle() {
		leftTitle.setText(switch (mode) {
			case refs -> remotesState.title();
			case reflog -> reflogState.title();
			case stashes -> "Stashes";
			case wt -> "Files";
			case history, agent -> branchesState.title();
		});
	}

	/**
	 * Applies main's weights from layout, which needs one entry per child of main (left, center
	 * and right, so three); SWT rejects a different length. The clone area is shown instead of
	 * main only when both initKind and cloneView are non-null.
	 */
	void setViews(@NotNull Control branchesView, @NotNull Control remotesView, @Nullable Control stashesView, @Nullable Control reflogView,
	              @NotNull Control agentView, @NotNull Control agentToolbarView, @NotNull Control graphView, @NotNull Control searchView,
	              @NotNull Control graphFilesView, @NotNull Control graphFilesDetailsView, @NotNull Control wtView, @NotNull Control wtDiffView,
	              @NotNull Control wtCommitView, @NotNull Control commitDetailsView, @NotNull Control historyView, @Nullable Control cloneView,
	              int @NotNull [] layout, @Nullable RepoInitKind initKind) {
		main.setWeights(layout);
		show(body, initKind != null && cloneView != null ? clone : main);
		updateLayout();
	}

	void setBrowseAction(@NotNull Runnable browseAction) {
		this.browseAction = browseAction;
	}

	void updateLayout() {
		// Lays out every descendant and flushes cached sizes, so changed stack tops and new title
		// text take effect.
		root.layout(true, true);
	}

	void setFocus() {
		// Focuses the visible top of the center stack: the graph column, the working tree diff or
		// the agent column.
		final Control top = ((StackLayout)centerTop.getLayout()).topControl;
		if (top != null) {
			top.setFocus();
		}
	}

	@NotNull
	Composite getControl() {
		return root;
	}

	@NotNull AgentState getAgentState() {
		return agentState;
	}

	@NotNull Composite getHistoryArea() {
		return history;
	}

	@NotNull Composite getAgentArea() {
		return agent;
	}

	@NotNull Composite getAgentToolbarArea() {
		return agentToolbar;
	}

	@NotNull Composite getGraphArea() {
		return graph;
	}

	@NotNull Composite getGraphFilesArea() {
		return graphFiles;
	}

	@NotNull Composite getSearchArea() {
		return search;
	}

	@NotNull Composite getBranchesArea() {
		return branches;
	}

	@NotNull Composite getRemotesArea() {
		return remotes;
	}

	@NotNull Composite getStashesArea() {
		return stashes;
	}

	@NotNull Composite getReflogArea() {
		return reflog;
	}

	@NotNull Composite getWorkingTreeArea() {
		return workingTree;
	}

	@NotNull Composite getWorkingTreeDiffArea() {
		return workingTreeDiff;
	}

	@NotNull Composite getCommitArea() {
		return commit;
	}

	@NotNull Composite getCommitDetailsArea() {
		return commitDetails;
	}

	@NotNull Composite getGraphFilesDetailsArea() {
		return graphFilesDetails;
	}

	@NotNull Composite getCloneArea() {
		return clone;
	}
}
