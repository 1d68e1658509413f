/*
 * Turns update-check callbacks into message dialogs. A found version, major release or info entry
 * is always shown, while errors and the no-update message appear only for a manual check. The
 * found flag, which show sets, decides at onDone whether the no-update message is needed, so
 * onDone must come after the other callbacks.
 */
package norterex;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class UpdateNotifier extends NoOpUpdateListener {
	private final boolean manual;
	private final Context context;
	private boolean found;

	UpdateNotifier(boolean manual, @NotNull Context context) {
		this.manual = manual;
		this.context = context;
	}

	@Override
	public void onVersion(@NotNull VersionInfo version) {
		show("NorteRex " + version.getName() + " is available.", version.getMessage(), version.getLocation());
	}

	@Override
	public void onMajor(@NotNull MajorInfo major) {
		show("NorteRex " + major.getVersion() + " is available.", major.getMessage(), major.getLocation());
	}

	@Override
	public void onInfo(@NotNull InfoEntry info) {
		show(info.getMessage(), info.getNote(), info.getLocation());
	}

	@Override
	public void onError(@NotNull String message, @NotNull IOException e) {
		if (manual) {
			Dialogs.showError("dgUpdateError", "Check for Updates", message, e.getMessage(), false, context);
		}
	}

	@Override
	public void onDone() {
		// An automatic check stays silent when nothing was found.
		if (manual && !found) {
			Dialogs.showMessage("dgUpdateNone", "Check for Updates", "No newer version is available.", "You are using the latest version.", false, context);
		}
	}

	private void show(@NotNull String header, @Nullable String message, @Nullable URL location) {
		found = true;
		// A null message becomes empty and the location goes on its own line; trim then drops the
		// leading newline when the message is empty.
		final String text = StringUtil.nullToEmpty(message) + (location != null ? "\n" + location : "");
		Dialogs.showMessage("dgUpdateFound", "Check for Updates", header, text.trim(), false, context);
	}
}
