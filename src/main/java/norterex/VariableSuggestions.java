/*
 * Defines the suggestions offered for an arguments field, each pairing a display label with the
 * text to insert. Most entries insert a placeholder built by ArgumentExpander, while the user-home
 * and temporary-directory entries insert real paths from system properties.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** What the Variables button of an arguments field inserts: a variable, or a path of this machine. */
enum VariableSuggestions {
	REPOSITORY("Repository (working tree) path", ArgumentExpander.placeholder("repositoryRootPath")),
	WORKTREE("Worktree branch", ArgumentExpander.placeholder("agentExecutionBranch")),
	MODEL("Model", ArgumentExpander.placeholder("model")),
	EFFORT("Reasoning effort", ArgumentExpander.placeholder("reasoningEffort")),
	CONTEXT_WINDOW("Context window", ArgumentExpander.placeholder("contextWindow")),
	SERVICE_TIER("Service tier", ArgumentExpander.placeholder("serviceTier")),
	/**
	 * user.home and java.io.tmpdir are read once at class initialization, so later changes to
	 * these properties are not seen.
	 */
	USER_HOME("User home directory", System.getProperty("user.home")),
	CODEX_HOME("Codex home of the conversation", ArgumentExpander.placeholder("agentConfigDir")),
	TEMP_DIR("Temporary directory", Path.of(System.getProperty("java.io.tmpdir")).toString());

	/**
	 * These constants can read the entries' text because enum constants are initialized before the
	 * other static fields.
	 */
	static final String REPOSITORY_NAME = REPOSITORY.text;
	static final String WORKTREE_NAME = WORKTREE.text;
	static final String MODEL_NAME = MODEL.text;
	static final String EFFORT_NAME = EFFORT.text;
	static final String CONTEXT_WINDOW_NAME = CONTEXT_WINDOW.text;
	static final String SERVICE_TIER_NAME = SERVICE_TIER.text;
	static final String USER_HOME_NAME = USER_HOME.text;
	static final String CODEX_HOME_NAME = CODEX_HOME.text;
	static final String TEMP_DIR_NAME = TEMP_DIR.text;

	@NotNull
	private final String label;
	@NotNull
	private final String text;

	VariableSuggestions(@NotNull String label, @NotNull String text) {
		this.label = label;
		this.text = text;
	}

	void register(@NotNull SuggestionContext context, @NotNull ArgumentsField field) {
		// The suggestion shows the label and text joined by a colon, and choosing it inserts only
		// the text.
		context.add(label + ": " + text, () -> field.insert(text));
	}
}
