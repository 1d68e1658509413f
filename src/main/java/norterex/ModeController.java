/*
 * Holds the repository window's mode, its page and the content derived from them, and notifies
 * mode listeners. Content is rebuilt from the active controller and the selected snapshot. It is
 * an empty pair unless both are present. activate binds a controller, copies the mode from its
 * window, and then applies any pending mode. clear drops the controller and the selection without
 * notifying anyone.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ModeController {
	private final List<ModeListener> listeners = new ArrayList<>();
	private final PollScheduler pollScheduler;
	private RepoMode mode = RepoMode.history;
	private @Nullable RepoPage page;
	private ModeContent content = new ModeContent(null, null);
	private @Nullable RepoController controller;
	private @Nullable RepoSnapshot selection;

	ModeController(@NotNull PollScheduler pollScheduler) {
		this.pollScheduler = pollScheduler;
	}

	void focus(@NotNull CommitModel model) {
		if (controller != null && controller.getCommitModel() == model) {
			controller.repoWindow.setFocus();
		}
	}

	void setMode(@NotNull RepoMode mode, @Nullable RepoPage page) {
		this.mode = mode;
		this.page = page;
		fire();
	}

	@NotNull
	RepoMode getMode() {
		return mode;
	}

	@Nullable
	RepoPage getPage() {
		return page;
	}

	@NotNull
	ModeContent getContent() {
		return content;
	}

	@Nullable
	VcsInfo getViewInput() {
		return content.input;
	}

	@Nullable
	VcsSetup getSetup() {
		return content.setup;
	}

	@NotNull
	PollScheduler getPollScheduler() {
		return pollScheduler;
	}

	void setSelection(@Nullable RepoSnapshot selection) {
		this.selection = selection;
		// Rebuilds the content but fires no event. Listeners see the change only on the next
		// setMode or update.
		content = createContent();
	}

	void update() {
		if (controller != null) {
			// Takes the mode from the window and resets the page, so a page set earlier is lost.
			mode = controller.repoWindow.getMode();
			page = null;
		}
		content = createContent();
		fire();
	}

	void addListener(@NotNull ModeListener listener) {
		listeners.add(listener);
	}

	void removeListener(@NotNull ModeListener listener) {
		listeners.remove(listener);
	}

	void activate(@NotNull RepoController controller, @NotNull ViewStateStore store) {
		this.controller = controller;
		// The pending mode is read before update, then applied with setMode, which notifies
		// listeners a second time.
		final RepoMode pending = store.getPendingMode();
		update();
		if (pending != null) {
			setMode(pending, null);
		}
	}

	void clear() {
		controller = null;
		selection = null;
		content = new ModeContent(null, null);
	}

	@NotNull
	private ModeContent createContent() {
		final RepoLocation location = selection != null ? selection.getLocation() : null;
		if (controller == null || location == null) {
			return new ModeContent(null, null);
		}
		// Refs mode shows the remote list. Every other mode shows the branch list.
		final RefList refs = mode == RepoMode.refs ? controller.getRemoteList() : controller.getBranchList();
		return new ModeContent(new VcsInfo(location, controller.getSelection(), controller.getGraphFiles(), refs), new VcsSetup(location));
	}

	private void fire() {
		// Iterating over a copy lets a listener add or remove listeners while being notified.
		for (ModeListener listener : List.copyOf(listeners)) {
			listener.modeChanged();
		}
	}
}
