/*
 * Shows a status label and progress bar while git clone runs into the repository context's root.
 * start runs the clone on the scheduler, reads the merged output byte by byte, and posts each
 * non-empty line to the UI thread through EdtRunner. When git exits, finish runs there too: it
 * reports success or failure, tells the host notifier the repository changed on success, and runs
 * the matching callback of the state.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.jetbrains.annotations.NotNull;

final class CloneAction {
	/**
	 * Finds the first run of digits followed by a percent sign, e.g. 45 in a line holding "45%
	 * (450/1000)".
	 */
	private static final Pattern PERCENT = Pattern.compile("(\\d+)%");

	private final RepoContext repoContext;
	private final Scheduler scheduler;
	private final HostNotifier notifier;
	private final Composite view;
	private final Label status;
	private final ProgressBar progress;

	CloneAction(@NotNull RepoContext repoContext, @NotNull Composite area, @NotNull Scheduler scheduler, @NotNull HostNotifier notifier) {
		this.repoContext = repoContext;
		this.scheduler = scheduler;
		this.notifier = notifier;
		view = new Composite(area, SWT.NONE);
		view.setLayout(new GridLayout(1, false));
		status = new Label(view, SWT.WRAP);
		status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		progress = new ProgressBar(view, SWT.HORIZONTAL);
		progress.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	void start(@NotNull CloneState state) {
		final Path target = repoContext.getLocation().root();
		status.setText("Cloning " + state.url() + " into " + target);
		scheduler.execute(() -> {
			String last = "";
			int exitCode;
			try {
				final Process process = new ProcessBuilder("git", "clone", "--progress", state.url(), target.toString()).redirectErrorStream(true).start();
				// Closing the child's stdin tells it that no input will come.
				process.getOutputStream().close();
				final InputStream in = process.getInputStream();
				final StringBuilder line = new StringBuilder();
				for (int c; (c = in.read()) != -1; ) {
					// Both \r and \n end a line, since git rewrites progress lines in place with
					// \r.
					if (c == '\r' || c == '\n') {
						// Once a line starting with fatal: has been kept, later lines are neither
						// shown nor kept, so that line stays the failure message.
						if (!line.isEmpty() && !last.startsWith("fatal:")) {
							// Each byte was appended as one char, so re-encoding as ISO-8859-1
							// restores the original bytes, and decoding them as UTF-8 rebuilds
							// multi-byte characters.
							last = new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
							final String text = last;
							EdtRunner.runOnUi(() -> showProgress(text), view);
						}
						line.setLength(0);
					}
					else {
						line.append((char)c);
					}
				}
				exitCode = process.waitFor();
			}
			catch (IOException | InterruptedException ex) {
				last = ex.getMessage();
				// A failure to start, read or wait becomes exit code -1 with the exception's
				// message, so it is reported as a failed clone.
				exitCode = -1;
			}
			final boolean success = exitCode == 0;
			final String message = last;
			EdtRunner.runOnUi(() -> finish(state, success, message), view);
		});
	}

	private void showProgress(@NotNull String text) {
		status.setText(text);
		final Matcher matcher = PERCENT.matcher(text);
		if (matcher.find()) {
			progress.setSelection(Integer.parseInt(matcher.group(1)));
		}
	}

	private void finish(@NotNull CloneState state, boolean success, @NotNull String message) {
		if (!success) {
			status.setText("Clone failed: " + message);
			state.failed().run();
			return;
		}
		status.setText("Cloned " + state.url());
		progress.setSelection(100);
		notifier.repoChanged(repoContext);
		state.done().run();
	}

	@NotNull
	String getStatusText() {
		return status.getText();
	}

	@NotNull
	Control getView() {
		return view;
	}

	void dispose() {
		view.dispose();
	}
}
