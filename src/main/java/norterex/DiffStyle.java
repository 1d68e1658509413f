/*
 * Holds display settings for diffs, including a context-line count that starts at 3 and can be
 * changed. It forwards runnables to the UI runner given at construction.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class DiffStyle {
	private final Fonts fonts;
	private final EditorSettings editorSettings;
	private final Consumer<Runnable> uiRunner;
	private int contextLines = 3;

	DiffStyle(@NotNull Fonts fonts, @NotNull EditorSettings editorSettings, @NotNull Consumer<Runnable> uiRunner) {
		this.fonts = fonts;
		this.editorSettings = editorSettings;
		this.uiRunner = uiRunner;
	}

	int getContextLines() {
		return contextLines;
	}

	/**
	 * Any int is stored as given.
	 */
	void setContextLines(int contextLines) {
		this.contextLines = contextLines;
	}

	void runLater(@NotNull Runnable runnable) {
		uiRunner.accept(runnable);
	}
}
