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

final class CodexSettingsPanel2 implements AgentSettingsPage {
	@NotNull
	private final CodexConfig config;
	@NotNull
	private final Context context;
	@NotNull
	private final TaskRunner taskRunner;
	private CheckboxField enableCheckbox;
	private CheckboxField runInWorktreeCheckbox;
	private ComboEnumField sandboxCombo;
	private Control sandboxNote;
	Button autoDetectButton;
	private PathChooserField pathChooser;
	private ArgumentsField argumentsField;
	private TextField workingDirectoryField;
	private ArgumentsField cleanupArgumentsField;
	private LabeledCombo modelCombo;
	private LabeledCombo effortCombo;
	private LabeledCombo serviceTierCombo;
	private LabeledCombo contextWindowCombo;

	public CodexSettingsPanel2(@NotNull CodexConfig config, @NotNull Executor executor, @NotNull Context context) {
		this.config = config;
		this.context = context;
		this.taskRunner = new TaskRunner(executor);
	}

	@Override
	public void createControls(@NotNull Composite parent) {
		this.enableCheckbox = new CheckboxField("Enable " + this.getProductName() + " integration (will be available in Graph popup menus)", parent);
		this.enableCheckbox.setSelected(this.config.isEnabled());
		this.pathChooser = PathChooserField.create("Path", this.createPathChooser(), this.context, parent);
		((TextField)this.pathChooser.getField()).setColumns(25);
		this.pathChooser.setPath(this.config.getPath());
		this.argumentsField = new ArgumentsField("Arguments", "Variables", parent);
		((TextField)this.argumentsField.getField()).setColumns(25);
		this.argumentsField.setText(this.config.getArguments());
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
		this.serviceTierCombo.setItems(this.getServiceTierItems(), displayOrDefault(this.config.getServiceTier()));
		this.contextWindowCombo = new LabeledCombo("Context Window", parent);
		this.contextWindowCombo.setVisibleItemCount(10);
		List<String> contextWindowValues = new ArrayList<>();
		contextWindowValues.add("<default>");
		contextWindowValues.addAll(this.config.getContextWindowChoices().stream().map(CodexSettingsPanel2::formatContextWindow).toList());
		this.contextWindowCombo.setItems(contextWindowValues, formatContextWindow(this.config.getContextWindow()));
		this.sandboxCombo = new ComboEnumField((String)null, parent);
		SandboxMode[] modes = SandboxMode.values();
		int count = modes.length;

		for(int index = 0; index < count; ++index) {
			SandboxMode mode = modes[index];
			this.sandboxCombo.addItem(mode.getDisplayName(), mode);
		}

		this.sandboxCombo.select(this.config.getSandboxMode());
		boolean testMode = CodexProvider.isTestMode();
		this.sandboxNote = NoteLabel.create("*Sandboxing is provided on a best-effort basis. For stronger isolation guarantees, run Codex in a dedicated container.* These options rely on the underlying sandboxing mechanisms provided by Codex. These mechanisms evolve rapidly, and their behavior, availability, and effectiveness may depend on your operating system, the installed Codex version, and other environment-specific factors. If you use these options, verify regularly that sandboxing continues to work as expected in your environment.", EdtRunner.getInstance().getDefaultFont(), 600 * GraphicsState.getUnit(parent), parent, NoteStyle.DEFAULT);
		this.workingDirectoryField = TextField.create("Working Directory", parent);
		this.workingDirectoryField.setColumns(25);
		this.workingDirectoryField.setText(this.config.getWorkingDirectory());
		this.cleanupArgumentsField = new ArgumentsField("Cleanup Arguments", "Variables", parent);
		((TextField)this.cleanupArgumentsField.getField()).setColumns(25);
		this.cleanupArgumentsField.setText(this.config.getCleanupArguments());
		this.cleanupArgumentsField.setSuggestionProvider((suggestionContext) -> {
			registerVariableSuggestions(suggestionContext, this.cleanupArgumentsField, false);
		});
		List<EnablementTarget> dependents = new ArrayList<>();
		dependents.add(EnablementBinding.of(this.pathChooser));
		dependents.add(EnablementBinding.of(this.argumentsField));
		dependents.add(EnablementBinding.of(this.runInWorktreeCheckbox));
		dependents.add(EnablementBinding.of(this.modelCombo));
		dependents.add(EnablementBinding.of(this.effortCombo));
		dependents.add(EnablementBinding.of(this.serviceTierCombo));
		dependents.add(EnablementBinding.of(this.contextWindowCombo));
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

	@Override
	public void layoutControls(@NotNull ControlBinder2 layout, @NotNull Composite parent) {
		GridLayoutBuilder complete = new GridLayoutBuilder(parent);
		complete.addIndentColumn();
		complete.addLabelColumn();
		complete.addSpacingColumn();
		complete.addGrowingColumn();
		complete.addSpanning(this.enableCheckbox, complete.getRow(), 0, 1, 4);
		complete.nextRow();
		complete.add(this.pathChooser, complete.getRow(), 1);
		complete.nextRow();
		complete.add(this.argumentsField, complete.getRow(), 1);
		complete.nextRow();
		complete.addSpanning(this.runInWorktreeCheckbox, complete.getRow(), 1, 1, 3);
		complete.nextRow();
		complete.add(this.autoDetectButton, complete.getRow(), 1);
		complete.nextSection();
		complete.addHeader("Defaults", complete.getRow(), 0, 1, 4, EdtRunner.getInstance().getHeaderFont());
		complete.nextRow();
		GridLayoutBuilder model = new GridLayoutBuilder(parent);
		model.addLabelColumn();
		model.addSpacingColumn();
		model.addGrowingColumn();
		model.addSpacingColumn();
		model.addLabelColumn();
		model.addSpacingColumn();
		model.addGrowingColumn();
		int modelRow = model.getRow();
		model.add(this.modelCombo, modelRow, 0);
		model.addAligned(this.modelCombo.getCombo(), modelRow, 2, Alignment.CENTER, Alignment.FILL);
		model.add(this.effortCombo, modelRow, 4);
		model.addAligned(this.effortCombo.getCombo(), modelRow, 6, Alignment.CENTER, Alignment.FILL);
		model.nextRow();
		int extraRow = model.getRow();
		model.add(this.serviceTierCombo, extraRow, 0);
		model.addAligned(this.serviceTierCombo.getCombo(), extraRow, 2, Alignment.CENTER, Alignment.FILL);
		model.add(this.contextWindowCombo, extraRow, 4);
		model.addAligned(this.contextWindowCombo.getCombo(), extraRow, 6, Alignment.CENTER, Alignment.FILL);
		complete.addSpanning(model, complete.getRow(), 1, 1, 3);
		complete.nextSection();
		complete.addHeader("Sandboxing", complete.getRow(), 0, 1, 4, EdtRunner.getInstance().getHeaderFont());
		complete.nextRow();
		complete.addSpanning(this.sandboxNote, complete.getRow(), 1, 1, 3);
		complete.nextSection();
		ControlBinder2 sandboxBinder = ControlBinder2.create(parent);
		sandboxBinder.add(this.sandboxCombo);
		complete.addSpanning(sandboxBinder.getControl(), complete.getRow(), 1, 1, 3);
		complete.nextSection();
		complete.addHeader("Custom containerized Codex (leave unchanged when using native Codex)", complete.getRow(), 0, 1, 4, EdtRunner.getInstance().getHeaderFont());
		complete.nextRow();
		complete.addLabeled(this.workingDirectoryField, complete.getRow(), 1);
		complete.nextRow();
		complete.add(this.cleanupArgumentsField, complete.getRow(), 1);
		layout.setContent(complete);
	}

	@Override
	public void bindControls(@NotNull ButtonStyle binder) {
		this.enableCheckbox.attach(binder);
		this.pathChooser.attach(binder);
		this.argumentsField.attach(binder);
		this.runInWorktreeCheckbox.attach(binder);
		binder.apply(this.autoDetectButton);
		this.modelCombo.attach(binder);
		this.effortCombo.attach(binder);
		this.serviceTierCombo.attach(binder);
		this.contextWindowCombo.attach(binder);
		this.sandboxCombo.attach(binder);
		this.workingDirectoryField.attach(binder);
		this.cleanupArgumentsField.attach(binder);
	}

	@Override
	public void validate() throws ValidationException {
		if (this.enableCheckbox != null) {
			if (!this.enableCheckbox.isSelected()) {
				this.config.setEnabled(false);
			} else {
				String provider = this.pathChooser.getText();
				if (provider == null) {
					throw new ValidationException(this.pathChooser.getField(), "sgAiCodexCliMissingPath", "Please specify the " + this.getProductName() + " executable or launcher path.", "Enable " + this.getProductName() + " integration only after configuring the local executable or launcher path.");
				} else {
					Path file = this.pathChooser.resolvePath(false);
					if (file == null) {
						throw new ValidationException(this.pathChooser.getField(), "sgAiCodexCliInvalidPath", "Please specify a valid " + this.getProductName() + " executable or launcher.", "Use either an existing local executable or launcher path, or a command name resolved from PATH, such as 'powershell.exe'.");
					} else if (needsFileCheck(provider, file) && !Files.isRegularFile(file)) {
						throw new ValidationException(this.pathChooser.getField(), "sgAiCodexCliMissingBinary", "The specified " + this.getProductName() + " executable path does not exist.", "Use either an existing local executable or launcher path, or a command name resolved from PATH, such as 'powershell.exe'.");
					} else {
						String arguments = this.argumentsField.getText();
						if (arguments.isBlank()) {
							throw new ValidationException(this.argumentsField.getField(), "sgAiCodexMissingArguments", "Please specify the Codex arguments.", "Specify the arguments required by your native Codex executable or launcher. Auto-Detect can fill in the native Codex arguments.");
						} else {
							this.validateArguments(this.argumentsField, arguments, true);
							String cleanupArgs = this.cleanupArgumentsField.getText();
							if (!cleanupArgs.isBlank()) {
								this.validateArguments(this.cleanupArgumentsField, cleanupArgs, false);
							}
							Integer maxContextSize = this.parseContextWindow();
							this.config.setEnabled(true);
							this.config.setPath(file);
							this.config.setArguments(arguments);
							this.config.setWorkingDirectory(this.workingDirectoryField.getText());
							this.config.setCleanupArguments(cleanupArgs);
							this.config.setModel(overrideValue(this.modelCombo.getText(), this.config.getDefaultModel()));
							this.config.setEffort(overrideValue(this.effortCombo.getText(), this.config.getDefaultEffort()));
							this.config.setServiceTier(toOptionalValue(this.serviceTierCombo.getText()));
							this.config.setContextWindow(maxContextSize);
							this.config.setRunInWorktree(this.runInWorktreeCheckbox.isSelected());
							if (!CodexProvider.isTestMode()) {
								this.config.setSandboxMode((SandboxMode)this.sandboxCombo.getSelectedValue());
							}

						}
					}
				}
			}
		}
	}

	private void validateArguments(@NotNull ArgumentsField argumentsField, @NotNull String cleanupArgs, boolean includeContextWindow) throws ValidationException {
		List<String> variables;
		try {
			variables = ArgumentExpander.extractVariables(cleanupArgs);
		} catch (ParseException e) {
			throw new ValidationException(argumentsField.getField(), "sgAiCodexCliInvalidArguments", "Arguments definition is invalid.", e.getMessage());
		}

		try {
			CodexProvider.validateConfig(cleanupArgs);
		} catch (ParseException e) {
			throw new ValidationException(argumentsField.getField(), "sgAiCodexCliInvalidArguments", "Arguments definition is invalid.", e.getMessage());
		} catch (IOException e) {
			throw new ValidationException(argumentsField.getField(), "sgAiCodexCliSandboxingArguments", "Arguments must not contain Codex sandboxing or approval settings.", e.getMessage());
		}

		LinkedHashSet<String> invalidVariables = new LinkedHashSet<>(variables);
		LinkedHashSet<String> validVariables = new LinkedHashSet<>(this.config.getSupportedVariables());
		if (!includeContextWindow) {
			validVariables.remove("contextWindow");
		}

		invalidVariables.removeAll(validVariables);
		if (!invalidVariables.isEmpty()) {
			String invalidVariable = invalidVariables.getFirst();
			throw new ValidationException(argumentsField.getField(), "sgAiCodexCliUnsupportedVariable", "Arguments contain unsupported variable " + ArgumentExpander.placeholder(invalidVariable) + ".", "Supported variables: " + describeVariables(includeContextWindow) + ".");
		}
	}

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

	@NotNull
	private List getServiceTierItems() {
		List<String> items = new ArrayList<>();
		items.add("<default>");
		items.addAll(this.config.getServiceTierChoices().stream().filter((tier) -> {
			return !"default".equals(tier);
		}).toList());
		return items;
	}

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

	final void scheduleAutoDetect() {
		this.taskRunner.submit(new AutoDetectTask(this));
	}

	private void applyDetectedSettings(@NotNull DetectionOutcome outcome) {
		this.enableCheckbox.setSelected(true);
		this.pathChooser.setPath((Path)Preconditions.checkNotNull(outcome.getPath()));
		this.argumentsField.setText((String)Preconditions.checkNotNull(outcome.getArguments()));
		this.workingDirectoryField.setText("");
		this.cleanupArgumentsField.setText("");
		this.modelCombo.setText((String)Preconditions.checkNotNull(outcome.getModel()));
		this.effortCombo.setText(outcome.getEffort());
		this.serviceTierCombo.setText("<default>");
		this.contextWindowCombo.setText("<default>");
		if (!CodexProvider.isTestMode()) {
			this.sandboxCombo.select(SandboxMode.WRITE_RESTRICTED_NO_NETWORK);
		}

	}

	void autoDetect(@NotNull DetectionOutcome result) {
		if (result.hasSettings()) {
			AutoDetectPrompt.confirm(this.context, () -> {
				this.applyDetectedSettings(result);
				this.applyDetectedPath(result);
			}, () -> {
				this.applyDetectedPath(result);
			});
		} else {
			this.applyDetectedPath(result);
		}

	}

	private void applyDetectedPath(@NotNull DetectionOutcome result) {
		if (result.getMessage() != null) {
			this.showWarning(result.getMessageId(), (String)Preconditions.checkNotNull(result.getMessage()), result.getDetails());
		}

	}

	void showAutoDetectError(@NotNull IOException e) {
		Dialogs.showError("sgAiCodexAutoDetectFailed", this.getProductName(), "Failed to auto-detect Codex integration.", e.getMessage(), false, this.context, new DialogOption[0]);
	}

	private void showWarning(@Nullable String id, @NotNull String message, @Nullable String details) {
		Dialogs.showWarning(id, this.getProductName(), message, details, false, this.context, new DialogOption[0]);
	}

	@NotNull
	private static String displayOrDefault(@Nullable String value) {
        return value == null || "default".equals(value) ? "<default>" : value;
    }

	@Nullable
	private static String toOptionalValue(@Nullable String value) {
		return value != null && !"<default>".equals(value) && !"default".equals(value) ? StringUtil.trimToNull(value) : null;
	}

	@NotNull
	private static String formatContextWindow(@Nullable Integer maxContextSize) {
		return maxContextSize != null ? String.format(Locale.ROOT, "%,d", maxContextSize) : "<default>";
	}

	@Nullable
	private static String overrideValue(@Nullable String value, @NotNull String defaultValue) {
        var trimmed = StringUtil.trimToNull(value);
        return Objects.equals(trimmed, defaultValue) ? null : trimmed;
	}

	// a value that is a path rather than a bare command name must point to an existing file
	private static boolean needsFileCheck(@NotNull String configured, @NotNull Path resolved) {
		return resolved.isAbsolute() || resolved.getParent() != null || configured.indexOf(58) >= 0;
	}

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

	@NotNull
	private static String describeVariables(boolean includeContextWindow) {
		return VariableSuggestions.REPOSITORY_NAME + ", " + VariableSuggestions.WORKTREE_NAME + ", " + VariableSuggestions.MODEL_NAME + ", " + VariableSuggestions.EFFORT_NAME + (includeContextWindow ? ", " + VariableSuggestions.CONTEXT_WINDOW_NAME : "") + ", " + VariableSuggestions.SERVICE_TIER_NAME + ", " + VariableSuggestions.USER_HOME_NAME + ", " + VariableSuggestions.CODEX_HOME_NAME + ", " + VariableSuggestions.TEMP_DIR_NAME;
	}
}
