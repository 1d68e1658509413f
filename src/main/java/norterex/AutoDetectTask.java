package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Looks for Codex off the UI thread, then hands the outcome (or the failure) to the settings page. */
final class AutoDetectTask implements Runnable {
	@NotNull
	private final CodexSettingsPage panel;

	AutoDetectTask(@NotNull CodexSettingsPage panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		try {
			// Detection runs on this thread; both the outcome and an IOException reach the page
			// only on the UI thread.
			DetectionOutcome outcome = CodexDetector.detect();
			EdtRunner.runOnUi(() -> panel.autoDetect(outcome), panel.autoDetectButton);
		} catch (IOException e) {
			EdtRunner.runOnUi(() -> panel.showAutoDetectError(e), panel.autoDetectButton);
		}
	}
}
