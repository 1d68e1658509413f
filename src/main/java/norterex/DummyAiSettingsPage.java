/*
 * Settings page for an agent. createControls builds a check box and four labelled text fields
 * filled from the config, layoutControls places them in a two-column grid, and validate checks the
 * fields and then writes them back. The calls must come in that order, because the later methods
 * use the widgets that createControls makes. The config is changed only after every check has
 * passed, so a failed validation leaves it as it was.
 */
package norterex;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.text.ParseException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** Preferences page of a generic agent: enablement, executable and the argument templates. */
final class DummyAiSettingsPage implements AgentSettingsPage {
	@NotNull
	private final AgentConfig config;
	private Button enableCheckbox;
	private Text executableField;
	private Text startArgumentsField;
	private Text resumeArgumentsField;
	private Text cleanupArgumentsField;

	DummyAiSettingsPage(@NotNull AgentProviderConfig config) {
		// Needs an AgentConfig; any other provider config fails the cast.
		this.config = (AgentConfig) config;
	}

	@Override
	public void createControls(@NotNull Composite parent) {
		enableCheckbox = new Button(parent, SWT.CHECK);
		enableCheckbox.setText("Enable agent integration");
		enableCheckbox.setSelection(config.isEnabled());
		Path executable = config.getExecutable();
		// A null executable shows as an empty field.
		executableField = createField("Executable", executable != null ? executable.toString() : "", parent);
		startArgumentsField = createField("Arguments", config.getStartArguments(), parent);
		resumeArgumentsField = createField("Resume Arguments", config.getResumeArguments(), parent);
		cleanupArgumentsField = createField("Cleanup Arguments", config.getCleanupArguments(), parent);
	}

	@Override
	public void layoutControls(@NotNull ColumnBinder layout, @NotNull Composite parent) {
		parent.setLayout(new GridLayout(2, false));
		// The check box spans both columns, and each field fills the second column next to its
		// label.
		enableCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (Text field : new Text[]{executableField, startArgumentsField, resumeArgumentsField, cleanupArgumentsField}) {
			field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
	}

	@Override
	public void bindControls(@NotNull ButtonStyle style) {
	}

	@Override
	public void validate() throws ValidationException {
		String executable = executableField.getText().trim();
		// An empty executable is an error only while the integration is enabled.
		if (enableCheckbox.getSelection() && executable.isEmpty()) {
			throw new ValidationException(executableField, "sgAiAgentMissingPath", "Please specify the agent executable.", null);
		}
		for (Text field : new Text[]{startArgumentsField, resumeArgumentsField, cleanupArgumentsField}) {
			try {
				// Extracting the variables serves as a syntax check; the ParseException's message
				// is passed into the error.
				ArgumentExpander.extractVariables(field.getText());
			} catch (ParseException e) {
				throw new ValidationException(field, "sgAiAgentInvalidArguments", "Arguments definition is invalid.", e.getMessage());
			}
		}
		final Path path;
		try {
			// Empty text stores a null path rather than an empty one.
			path = executable.isEmpty() ? null : Path.of(executable);
		} catch (InvalidPathException e) {
			throw new ValidationException(executableField, "sgAiAgentInvalidPath", "The agent executable path is invalid.", e.getMessage());
		}
		// Writing starts only after all checks have passed; pending is cleared last.
		config.setExecutable(path);
		config.setStartArguments(startArgumentsField.getText());
		config.setResumeArguments(resumeArgumentsField.getText());
		config.setCleanupArguments(cleanupArgumentsField.getText());
		config.setEnabled(enableCheckbox.getSelection());
		config.setPending(false);
	}

	@NotNull
	private static Text createField(@NotNull String label, @NotNull String value, @NotNull Composite parent) {
		new Label(parent, SWT.NONE).setText(label);
		Text field = new Text(parent, SWT.BORDER);
		field.setText(value);
		return field;
	}
}
