/*
 * Per-run option controls of a provider: created in a parent, placed by a form layout, styled,
 * read and written as CodexSettingsValues, and enabled or disabled as a whole.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The per-run options section of an agent provider. */
public interface AgentRunOptions {
	void createControls(@NotNull Composite parent);

	void layoutControls(@NotNull FormLayout layout);

	void apply(@NotNull ButtonStyle style);

	@NotNull
	CodexSettingsValues getValues();

	void setValues(@NotNull CodexSettingsValues values);

	void setEnabled(boolean enabled);
}
