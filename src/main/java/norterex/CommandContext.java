/*
 * Runs git commands for a repository off the UI thread and brings their results back onto it. run
 * hands the git call to the scheduler, then posts finish to the SWT UI thread through EdtRunner.
 * finish does nothing if the owner reports disposed; otherwise it shows an error box or passes the
 * output to the caller's callback, then notifies the bridge and every refresher. dispose empties
 * the refreshers and drops the bridge, so a command finishing afterwards notifies neither.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommandContext {
	private final Scheduler scheduler;
	private final BooleanSupplier disposed;
	private final UiContext uiContext;
	/**
	 * Starts with the constructor's refresher; each refresher gets the command's location after
	 * every handled command, whether it failed or not.
	 */
	private final List<Consumer<RepoLocation>> refreshers = new ArrayList<>();
	private @Nullable CommandBridge bridge;
	private @Nullable DialogContext dialogContext;

	CommandContext(@NotNull TaskContext taskContext, @NotNull com.syntevo.norterex.AppContext appContext, @NotNull Consumer<RepoLocation> refresher,
	               @NotNull BooleanSupplier disposed, @NotNull UiContext uiContext) {
		this.scheduler = appContext.getScheduler();
		this.disposed = disposed;
		this.uiContext = uiContext;
		refreshers.add(refresher);
	}

	void addRefresher(@NotNull Consumer<RepoLocation> refresher) {
		refreshers.add(refresher);
	}

	void setBridge(@NotNull CommandBridge bridge) {
		this.bridge = bridge;
	}

	void setDialogContext(@Nullable DialogContext dialogContext) {
		this.dialogContext = dialogContext;
	}

	@Nullable
	DialogContext getDialogContext() {
		return dialogContext;
	}

	@NotNull
	UiContext getUiContext() {
		return uiContext;
	}

	void run(@NotNull RepoLocation location, @NotNull Consumer<String> done, @NotNull String... gitArgs) {
		scheduler.execute(() -> {
			String output = null;
			String error = null;
			try {
				output = Git.run(location.root(), gitArgs);
			}
			catch (IOException ex) {
				error = ex.getMessage();
			}
			// Output and error are copied into final locals because the lambda posted to the UI
			// thread can only capture effectively final variables.
			final String result = output;
			final String message = error;
			EdtRunner.runOnUi(() -> finish(location, result, message, done), uiContext.getShell());
		});
	}

	private void finish(@NotNull RepoLocation location, @Nullable String output, @Nullable String error, @NotNull Consumer<String> done) {
		// A result arriving after the owner is disposed is dropped entirely, refreshers and bridge
		// included.
		if (disposed.getAsBoolean()) {
			return;
		}
		if (error != null) {
			final MessageBox box = new MessageBox(uiContext.getShell(), SWT.ICON_ERROR | SWT.OK);
			box.setText("Git");
			box.setMessage(error);
			box.open();
		}
		else {
			done.accept(output);
		}
		if (bridge != null) {
			bridge.commandFinished();
		}
		refreshers.forEach(refresher -> refresher.accept(location));
	}

	void dispose() {
		refreshers.clear();
		bridge = null;
	}
}
