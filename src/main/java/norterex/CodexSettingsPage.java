/*
 * Settings page that edits a CodexConfig through a set of SWT widgets and writes valid input back
 * to it. createControls builds every control and seeds it from the config; layoutControls and
 * bindControls use the fields it assigns, so it must run before them. validate checks the input
 * field by field and copies it into the config only after every check passes. Auto-detection is
 * submitted to a TaskRunner, and its outcome comes back through autoDetect, which can overwrite
 * the form after asking the user. The display strings "<default>" and "default" stand for a null
 * config value in the combos.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CodexSettingsPage implements AgentSettingsPage {
	@NotNull
	private final CodexConfig config;
	@NotNull
	private final Context context;
	@NotNull
	private final TaskRunner taskRunner;
	/**
	 * Source of the enablement binding made in createControls; it stays null until createControls
	 * runs, and validate does nothing while it is null.
	 */
	private CheckboxField enableCheckbox;
	private CheckboxField runInWorktreeCheckbox;
	private ComboEnumField sandboxCombo;
	private Control sandboxNote;
	Button autoDetectButton;
	private PathChooserField pathChooser;
	private ArgumentsField argumentsField;
	private TextField workingDirectoryField;
	private ArgumentsField cleanupArgumentsField;
	/**
	 * Editable combos whose text is read back in validate; a value equal to the config's default
	 * model or effort is stored as null.
	 */
	private LabeledCombo modelCombo;
	private LabeledCombo effortCombo;
	private LabeledCombo serviceTierCombo;
	/**
	 * Items read "<default>" or a size with grouping commas, such as "200,000", which
	 * parseContextWindow strips again before parsing.
	 */
	private LabeledCombo contextWindowCombo;

	/**
	 * Only stores its arguments and wraps the executor in the TaskRunner used by
	 * scheduleAutoDetect; no widget exists until createControls is called.
	 */
	public CodexSettingsPage(@NotNull CodexConfig config, @NotNull Executor executor, @NotNull Context context) {
		this.config = config;
		this.context = context;
		this.taskRunner = new TaskRunner(executor);
	}

	/**
	 * Creates each control and fills it from the config; the sandbox combo lists every SandboxMode
	 * value and preselects the configured mode.
	 */
	@Override
	public void createControls(@NotNull Composite parent) {
		this.enableCheckbox = new CheckboxField("Enable " + this.getProductName() + " integration (will be available in Graph popup menus)", parent);
		this.enableCheckbox.setSelected(this.config.isEnabled());
		this.pathChooser = PathChooserField.create("Path", this.createPathChooser(), this.context, parent);
		this.pathChooser.getField().setColumns(25);
		this.pathChooser.setPath(this.config.getPath());
		this.argumentsField = new ArgumentsField("Arguments", "Variables", parent);
		this.argumentsField.getField().setColumns(25);
		this.argumentsField.setText(this.config.getArguments());
		// The lambda reads this.argumentsField when it runs, after the assignment above, and
		// offers the contextWindow variable; the cleanup field's lambda below leaves it out.
		this.argumentsField.setSuggestionProvider((suggestionContext) -> {
			registerVariableSuggestions(suggestionContext, this.argumentsField, true);
		});
		this.runInWorktreeCheckbox = new CheckboxField("Run " + this.getProductName() + " in a dedicated NorteRex worktree", parent);
		this.runInWorktreeCheckbox.setSelected(this.config.isRunInWorktree());
		this.autoDetectButton = ButtonFactory.create(new AutoDetectAction(this, "Auto-Detect"), parent);
		this.modelCombo = new LabeledCombo("Model", parent);
		this.modelCombo.setVisibleItemCount(10);
		this.modelCombo.setItems(this.config.getModelChoices(), this.config.getEffectiveModel());
		this.effortCombo = new LabeledCombo(this.getEffortLabel(), parent);
		this.effortCombo.setVisibleItemCount(10);
		this.effortCombo.setItems(this.config.getEffortChoices(), this.config.getEffectiveEffort());
		this.serviceTierCombo = new LabeledCombo("Service Tier", parent);
		this.serviceTierCombo.setVisibleItemCount(10);
		// A stored tier of null or "default" is shown as "<default>", the first item of
		// getServiceTierItems, so the selection matches an item.
		this.serviceTierCombo.setItems(this.getServiceTierItems(), displayOrDefault(this.config.getServiceTier()));
		this.contextWindowCombo = new LabeledCombo("Context Window", parent);
		this.contextWindowCombo.setVisibleItemCount(10);
		// The list starts with "<default>" followed by each offered size formatted like "128,000",
		// so the initial text from formatContextWindow, which gives "<default>" for null, matches
		// one of the items.
		List<String> contextWindowValues = new ArrayList<>();
		contextWindowValues.add("<default>");
		contextWindowValues.addAll(this.config.getContextWindowChoices().stream().map(CodexSettingsPage::formatContextWindow).toList());
		this.contextWindowCombo.setItems(contextWindowValues, formatContextWindow(this.config.getContextWindow()));
		this.sandboxCombo = new ComboEnumField(null, parent);
		for (SandboxMode mode : SandboxMode.values()) {
			this.sandboxCombo.addItem(mode.getDisplayName(), mode);
		}

		this.sandboxCombo.select(this.config.getSandboxMode());
		boolean testMode = CodexProvider.isTestMode();
		// The note is wrapped at a width of 600 scaled by the parent's graphics unit.
		this.sandboxNote = NoteLabel.create("*Sandboxing is provided on a best-effort basis. For stronger isolation guarantees, run Codex in a dedicated container.* These options rely on the underlying sandboxing mechanisms provided by Codex. These mechanisms evolve rapidly, and their behavior, availability, and effectiveness may depend on your operating system, the installed Codex version, and other environment-specific factors. If you use these options, verify regularly that sandboxing continues to work as expected in your environment.", EdtRunner.getInstance().getDefaultFont(), 600 * GraphicsState.getUnit(parent), parent, NoteStyle.DEFAULT);
		this.workingDirectoryField = TextField.create("Working Directory", parent);
		this.workingDirectoryField.setColumns(25);
		this.workingDirectoryField.setText(this.config.getWorkingDirectory());
		this.cleanupArgumentsField = new ArgumentsField("Cleanup Arguments", "Variables", parent);
		this.cleanupArgumentsField.getField().setColumns(25);
		this.cleanupArgumentsField.setText(this.config.getCleanupArguments());
		this.cleanupArgumentsField.setSuggestionProvider((suggestionContext) -> {
			registerVariableSuggestions(suggestionContext, this.cleanupArgumentsField, false);
		});
		// Every control except the enable checkbox and the auto-detect button is registered as a
		// dependent of the enable checkbox.
		List<EnablementTarget> dependents = new ArrayList<>();
		dependents.add(EnablementBinding.of(this.pathChooser));
		dependents.add(EnablementBinding.of(this.argumentsField));
		dependents.add(EnablementBinding.of(this.runInWorktreeCheckbox));
		dependents.add(EnablementBinding.of(this.modelCombo));
		dependents.add(EnablementBinding.of(this.effortCombo));
		dependents.add(EnablementBinding.of(this.serviceTierCombo));
		dependents.add(EnablementBinding.of(this.contextWindowCombo));
		// In test mode the sandbox combo is disabled and kept out of the binding, so the checkbox
		// cannot enable it; validate and applyDetectedSettings also leave the sandbox mode alone
		// then.
		if (testMode) {
			this.sandboxCombo.setEnabled(false);
		} else {
			dependents.add(EnablementBinding.of(this.sandboxCombo));
		}

		dependents.add(EnablementBinding.of(this.sandboxNote));
		dependents.add(EnablementBinding.of(this.workingDirectoryField));
		dependents.add(EnablementBinding.of(this.cleanupArgumentsField));
		EnablementBinding.bind(this.enableCheckbox, dependents.toArray(new EnablementTarget[0]));
	}

	/**
	 * The outer grid has four columns (indent, label, spacing, growing); headers span all four
	 * from column 0, while fields start at column 1 and so sit indented under them.
	 */
	@Override
	public void layoutControls(@NotNull ColumnBinder layout, @NotNull Composite parent) {
		GridLayoutBuilder grid = new GridLayoutBuilder(parent);
		grid.addIndentColumn();
		grid.addLabelColumn();
		grid.addSpacingColumn();
		grid.addGrowingColumn();
		grid.addSpanning(this.enableCheckbox, grid.getRow(), 0, 1, 4);
		grid.nextRow();
		grid.add(this.pathChooser, grid.getRow(), 1);
		grid.nextRow();
		grid.add(this.argumentsField, grid.getRow(), 1);
		grid.nextRow();
		grid.addSpanning(this.runInWorktreeCheckbox, grid.getRow(), 1, 1, 3);
		grid.nextRow();
		grid.add(this.autoDetectButton, grid.getRow(), 1);
		grid.nextSection();
		grid.addHeader("Defaults", grid.getRow(), 0, 1, 4, EdtRunner.getInstance().getHeaderFont());
		grid.nextRow();
		// Nested seven-column grid holding two label and combo pairs per row: labels in columns 0
		// and 4, combos in columns 2 and 6, with spacing columns between; it spans columns 1 to 3
		// of the outer grid.
		GridLayoutBuilder defaults = new GridLayoutBuilder(parent);
		defaults.addLabelColumn();
		defaults.addSpacingColumn();
		defaults.addGrowingColumn();
		defaults.addSpacingColumn();
		defaults.addLabelColumn();
		defaults.addSpacingColumn();
		defaults.addGrowingColumn();
		int modelRow = defaults.getRow();
		defaults.add(this.modelCombo, modelRow, 0);
		defaults.addAligned(this.modelCombo.getCombo(), modelRow, 2, Alignment.CENTER, Alignment.FILL);
		defaults.add(this.effortCombo, modelRow, 4);
		defaults.addAligned(this.effortCombo.getCombo(), modelRow, 6, Alignment.CENTER, Alignment.FILL);
		defaults.nextRow();
		int extraRow = defaults.getRow();
		defaults.add(this.serviceTierCombo, extraRow, 0);
		defaults.addAligned(this.serviceTierCombo.getCombo(), extraRow, 2, Alignment.CENTER, Alignment.FILL);
		defaults.add(this.contextWindowCombo, extraRow, 4);
		defaults.addAligned(this.contextWindowCombo.getCombo(), extraRow, 6, Alignment.CENTER, Alignment.FILL);
		grid.addSpanning(defaults, grid.getRow(), 1, 1, 3);
		grid.nextSection();
		grid.addHeader("Sandboxing", grid.getRow(), 0, 1, 4, EdtRunner.getInstance().getHeaderFont());
		grid.nextRow();
		grid.addSpanning(this.sandboxNote, grid.getRow(), 1, 1, 3);
		grid.nextSection();
		// The sandbox combo gets its own ColumnBinder so its control can span the outer grid like
		// the note above it.
		ColumnBinder sandboxBinder = ColumnBinder.create(parent);
		sandboxBinder.add(this.sandboxCombo);
		grid.addSpanning(sandboxBinder.getControl(), grid.getRow(), 1, 1, 3);
		grid.nextSection();
		grid.addHeader("Custom containerized Codex (leave unchanged when using native Codex)", grid.getRow(), 0, 1, 4, EdtRunner.getInstance().getHeaderFont());
		grid.nextRow();
		grid.addLabeled(this.workingDirectoryField, grid.getRow(), 1);
		grid.nextRow();
		grid.add(this.cleanupArgumentsField, grid.getRow(), 1);
		layout.setContent(grid);
	}

	/**
	 * Each field attaches the style itself; the auto-detect button is a plain SWT Button, so the
	 * style is applied to it directly.
	 */
	@Override
	public void bindControls(@NotNull ButtonStyle style) {
		this.enableCheckbox.attach(style);
		this.pathChooser.attach(style);
		this.argumentsField.attach(style);
		this.runInWorktreeCheckbox.attach(style);
		style.apply(this.autoDetectButton);
		this.modelCombo.attach(style);
		this.effortCombo.attach(style);
		this.serviceTierCombo.attach(style);
		this.contextWindowCombo.attach(style);
		this.sandboxCombo.attach(style);
		this.workingDirectoryField.attach(style);
		this.cleanupArgumentsField.attach(style);
	}

	/**
	 * When unchecked, only enabled=false is saved and the other stored values are kept. When
	 * checked, each check throws a ValidationException naming the failing field, so the first
	 * failure stops the method before any setter runs.
	 */
	@Override
	public void validate() throws ValidationException {
		if (this.enableCheckbox != null) {
			if (!this.enableCheckbox.isSelected()) {
				this.config.setEnabled(false);
			} else {
				String configuredPath = this.pathChooser.getText();
				// A null path text is rejected before any resolution is attempted.
				if (configuredPath == null) {
					throw new ValidationException(this.pathChooser.getField(), "sgAiCodexCliMissingPath", "Please specify the " + this.getProductName() + " executable or launcher path.", "Enable " + this.getProductName() + " integration only after configuring the local executable or launcher path.");
				} else {
					Path file = this.pathChooser.resolvePath(false);
					if (file == null) {
						throw new ValidationException(this.pathChooser.getField(), "sgAiCodexCliInvalidPath", "Please specify a valid " + this.getProductName() + " executable or launcher.", "Use either an existing local executable or launcher path, or a command name resolved from PATH, such as 'powershell.exe'.");
					} else if (needsFileCheck(configuredPath, file) && !Files.isRegularFile(file)) {
						throw new ValidationException(this.pathChooser.getField(), "sgAiCodexCliMissingBinary", "The specified " + this.getProductName() + " executable path does not exist.", "Use either an existing local executable or launcher path, or a command name resolved from PATH, such as 'powershell.exe'.");
					} else {
						String arguments = this.argumentsField.getText();
						// The main arguments must not be blank, whereas cleanup arguments may be
						// empty and are validated only when present.
						if (arguments.isBlank()) {
							throw new ValidationException(this.argumentsField.getField(), "sgAiCodexMissingArguments", "Please specify the Codex arguments.", "Specify the arguments required by your native Codex executable or launcher. Auto-Detect can fill in the native Codex arguments.");
						} else {
							// The main arguments may use contextWindow; the cleanup arguments are
							// checked with that variable excluded.
							this.validateArguments(this.argumentsField, arguments, true);
							String cleanupArgs = this.cleanupArgumentsField.getText();
							if (!cleanupArgs.isBlank()) {
								this.validateArguments(this.cleanupArgumentsField, cleanupArgs, false);
							}
							// The context window is parsed before the first setter, so an invalid
							// size leaves the config fully unchanged.
							Integer maxContextSize = this.parseContextWindow();
							this.config.setEnabled(true);
							this.config.setPath(file);
							this.config.setArguments(arguments);
							this.config.setWorkingDirectory(this.workingDirectoryField.getText());
							this.config.setCleanupArguments(cleanupArgs);
							// Model and effort that equal the config's default after trimming are
							// stored as null rather than as an explicit override.
							this.config.setModel(overrideValue(this.modelCombo.getText(), this.config.getDefaultModel()));
							this.config.setEffort(overrideValue(this.effortCombo.getText(), this.config.getDefaultEffort()));
							// "<default>" and "default" become null; any other text goes through
							// StringUtil.trimToNull.
							this.config.setServiceTier(toOptionalValue(this.serviceTierCombo.getText()));
							this.config.setContextWindow(maxContextSize);
							this.config.setRunInWorktree(this.runInWorktreeCheckbox.isSelected());
							// Sandbox mode is saved only outside test mode, where the combo can be
							// changed.
							if (!CodexProvider.isTestMode()) {
								this.config.setSandboxMode((SandboxMode)this.sandboxCombo.getSelectedValue());
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Three checks run in order: the placeholders must parse, CodexProvider.validateConfig must
	 * accept the text, and each used variable must be supported. A ParseException from either of
	 * the first two becomes an invalid-arguments error, and an IOException from validateConfig is
	 * reported as forbidden sandboxing or approval settings.
	 */
	private void validateArguments(@NotNull ArgumentsField argumentsField, @NotNull String arguments, boolean includeContextWindow) throws ValidationException {
		List<String> variables;
		try {
			variables = ArgumentExpander.extractVariables(arguments);
		} catch (ParseException e) {
			throw new ValidationException(argumentsField.getField(), "sgAiCodexCliInvalidArguments", "Arguments definition is invalid.", e.getMessage());
		}

		try {
			CodexProvider.validateConfig(arguments);
		} catch (ParseException e) {
			throw new ValidationException(argumentsField.getField(), "sgAiCodexCliInvalidArguments", "Arguments definition is invalid.", e.getMessage());
		} catch (IOException e) {
			throw new ValidationException(argumentsField.getField(), "sgAiCodexCliSandboxingArguments", "Arguments must not contain Codex sandboxing or approval settings.", e.getMessage());
		}

		// Used minus supported variables; the LinkedHashSet keeps the order extractVariables
		// returned, so for used variables repository, foo, bar the error names foo.
		LinkedHashSet<String> invalidVariables = new LinkedHashSet<>(variables);
		LinkedHashSet<String> validVariables = new LinkedHashSet<>(this.config.getSupportedVariables());
		// contextWindow is not allowed in cleanup arguments, so it is removed from the supported
		// set there.
		if (!includeContextWindow) {
			validVariables.remove("contextWindow");
		}

		invalidVariables.removeAll(validVariables);
		if (!invalidVariables.isEmpty()) {
			String invalidVariable = invalidVariables.getFirst();
			throw new ValidationException(argumentsField.getField(), "sgAiCodexCliUnsupportedVariable", "Arguments contain unsupported variable " + ArgumentExpander.placeholder(invalidVariable) + ".", "Supported variables: " + describeVariables(includeContextWindow) + ".");
		}
	}

	/**
	 * Returns null for null text or "<default>". Otherwise commas are removed and a positive int
	 * is required: "200,000" gives 200000, while "0", "-5", "abc" or a number above
	 * Integer.MAX_VALUE all end in the same ValidationException.
	 */
	@Nullable
	private Integer parseContextWindow() throws ValidationException {
		String value = this.contextWindowCombo.getText();
		if (value != null && !"<default>".equals(value)) {
			try {
				int maxContextSize = Integer.parseInt(value.replace(",", ""));
				if (maxContextSize > 0) {
					return maxContextSize;
				}
			} catch (NumberFormatException ignored) {
			}

			throw new ValidationException(this.contextWindowCombo, "sgAiCodexInvalidContextWindow", "Please specify a positive context window size or select <default>.", "Enter the context window size in tokens, or select <default> to let Codex use the model default.");
		} else {
			return null;
		}
	}

	/**
	 * Puts "<default>" first and drops a literal "default" tier from the offered choices, so that
	 * tier is not listed twice; displayOrDefault and toOptionalValue map it to "<default>" and
	 * null.
	 */
	@NotNull
	private List<String> getServiceTierItems() {
		List<String> items = new ArrayList<>();
		items.add("<default>");
		items.addAll(this.config.getServiceTierChoices().stream().filter((tier) -> {
			return !"default".equals(tier);
		}).toList());
		return items;
	}

	/**
	 * On Windows the chooser filters to .exe, .bat and .cmd files; on other systems it gets a null
	 * filter.
	 */
	@NotNull
	private FileChooserDialog createPathChooser() {
        var filter = OsDetector.isWindows()
                ? new FileFilter("Executables (*.exe, *.bat, *.cmd)", "*.exe;*.bat;*.cmd")
                : null;
        return FileChooserDialog.create(filter, null, "Select " + this.getProductName() + " Executable");
	}

	@NotNull
	final String getProductName() {
		return CodexProvider.INSTANCE.getProviderName();
	}

	@NotNull
	private String getEffortLabel() {
		return CodexProvider.INSTANCE.effortLabelText();
	}

	/**
	 * Called from the Auto-Detect button's action; it only submits an AutoDetectTask holding this
	 * page to the TaskRunner built from the constructor's executor.
	 */
	final void scheduleAutoDetect() {
		this.taskRunner.submit(new AutoDetectTask(this));
	}

	/**
	 * Changes the form only; the config follows on the next successful validate. Path, arguments
	 * and model go through Preconditions.checkNotNull, the container fields are cleared, tier and
	 * window return to "<default>", and outside test mode the sandbox is set to
	 * WRITE_RESTRICTED_NO_NETWORK.
	 */
	private void applyDetectedSettings(@NotNull DetectionOutcome outcome) {
		this.enableCheckbox.setSelected(true);
		this.pathChooser.setPath(Preconditions.checkNotNull(outcome.getPath()));
		this.argumentsField.setText(Preconditions.checkNotNull(outcome.getArguments()));
		this.workingDirectoryField.setText("");
		this.cleanupArgumentsField.setText("");
		this.modelCombo.setText(Preconditions.checkNotNull(outcome.getModel()));
		this.effortCombo.setText(outcome.getEffort());
		this.serviceTierCombo.setText("<default>");
		this.contextWindowCombo.setText("<default>");
		if (!CodexProvider.isTestMode()) {
			this.sandboxCombo.select(SandboxMode.WRITE_RESTRICTED_NO_NETWORK);
		}

	}

	/**
	 * With detected settings the user is asked through AutoDetectPrompt; the confirming branch
	 * applies them and then shows any message, the other branch only shows the message. Without
	 * settings only the message is shown.
	 */
	void autoDetect(@NotNull DetectionOutcome result) {
		if (result.hasSettings()) {
			AutoDetectPrompt.confirm(this.context, () -> {
				this.applyDetectedSettings(result);
				this.showDetectionMessage(result);
			}, () -> {
				this.showDetectionMessage(result);
			});
		} else {
			this.showDetectionMessage(result);
		}

	}

	/**
	 * A warning appears only when the result has a message; its id and details may be null.
	 */
	private void showDetectionMessage(@NotNull DetectionOutcome result) {
		if (result.getMessage() != null) {
			this.showWarning(result.getMessageId(), Preconditions.checkNotNull(result.getMessage()), result.getDetails());
		}

	}

	/**
	 * Reports a failed detection as an error dialog, using the exception's message as the details.
	 */
	void showAutoDetectError(@NotNull IOException e) {
		Dialogs.showError("sgAiCodexAutoDetectFailed", this.getProductName(), "Failed to auto-detect Codex integration.", e.getMessage(), false, this.context, new DialogOption[0]);
	}

	private void showWarning(@Nullable String id, @NotNull String message, @Nullable String details) {
		Dialogs.showWarning(id, this.getProductName(), message, details, false, this.context, new DialogOption[0]);
	}

	/**
	 * Maps null and "default" to "<default>" for display; any other value, such as "x", is shown
	 * unchanged.
	 */
	@NotNull
	private static String displayOrDefault(@Nullable String value) {
        return value == null || "default".equals(value) ? "<default>" : value;
    }

	/**
	 * Inverse of displayOrDefault for saving: "<default>", "default" and null give null.
	 */
	@Nullable
	private static String toOptionalValue(@Nullable String value) {
		return value != null && !"<default>".equals(value) && !"default".equals(value) ? StringUtil.trimToNull(value) : null;
	}

	/**
	 * Locale.ROOT makes the grouping separator a comma, so 1048576 becomes "1,048,576", the form
	 * parseContextWindow accepts back; null gives "<default>".
	 */
	@NotNull
	private static String formatContextWindow(@Nullable Integer maxContextSize) {
		return maxContextSize != null ? String.format(Locale.ROOT, "%,d", maxContextSize) : "<default>";
	}

	/**
	 * Returns null when the trimmed value equals the default, so with default "m1" the text " m1 "
	 * yields null while "m2" is returned as "m2".
	 */
	@Nullable
	private static String overrideValue(@Nullable String value, @NotNull String defaultValue) {
        var trimmed = StringUtil.trimToNull(value);
        return Objects.equals(trimmed, defaultValue) ? null : trimmed;
	}

	// a value that is a path rather than a bare command name must point to an existing file
	private static boolean needsFileCheck(@NotNull String configured, @NotNull Path resolved) {
		// For example "codex" resolves to a relative path with no parent and no colon and skips
		// the check, while "bin/codex" has a parent, "/opt/codex" is absolute and "C:codex"
		// contains a colon, so each of those must be an existing regular file.
		return resolved.isAbsolute() || resolved.getParent() != null || configured.indexOf(':') >= 0;
	}

	/**
	 * Registers suggestions in the same order describeVariables lists the names, leaving out
	 * contextWindow when includeContextWindow is false.
	 */
	private static void registerVariableSuggestions(@NotNull SuggestionContext suggestionContext, @NotNull ArgumentsField field, boolean includeContextWindow) {
		VariableSuggestions.REPOSITORY.register(suggestionContext, field);
		VariableSuggestions.WORKTREE.register(suggestionContext, field);
		VariableSuggestions.MODEL.register(suggestionContext, field);
		VariableSuggestions.EFFORT.register(suggestionContext, field);
		if (includeContextWindow) {
			VariableSuggestions.CONTEXT_WINDOW.register(suggestionContext, field);
		}

		VariableSuggestions.SERVICE_TIER.register(suggestionContext, field);
		VariableSuggestions.USER_HOME.register(suggestionContext, field);
		VariableSuggestions.CODEX_HOME.register(suggestionContext, field);
		VariableSuggestions.TEMP_DIR.register(suggestionContext, field);
	}

	/**
	 * Builds the hint shown with an unsupported-variable error; without includeContextWindow, the
	 * contextWindow name and its separator are both skipped.
	 */
	@NotNull
	private static String describeVariables(boolean includeContextWindow) {
		return VariableSuggestions.REPOSITORY_NAME + ", " + VariableSuggestions.WORKTREE_NAME + ", " + VariableSuggestions.MODEL_NAME + ", " + VariableSuggestions.EFFORT_NAME + (includeContextWindow ? ", " + VariableSuggestions.CONTEXT_WINDOW_NAME : "") + ", " + VariableSuggestions.SERVICE_TIER_NAME + ", " + VariableSuggestions.USER_HOME_NAME + ", " + VariableSuggestions.CODEX_HOME_NAME + ", " + VariableSuggestions.TEMP_DIR_NAME;
	}
}
