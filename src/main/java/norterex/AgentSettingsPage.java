/*
 * Lets a provider contribute a preferences page. The page builds controls in a parent, lays them
 * out with a column binder, binds them with a button style, and rejects input by throwing from
 * `validate`.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/** The preferences page of an agent provider. */
public interface AgentSettingsPage {
	void createControls(@NotNull Composite parent);

	void layoutControls(@NotNull ColumnBinder layout, @NotNull Composite parent);

	void bindControls(@NotNull ButtonStyle style);

	void validate() throws ValidationException;
}
