/*
 * Builds the model and reasoning-effort combo boxes, places them side by side on one form row, and
 * converts between their contents and a CodexSettingsValues object. createControls must run before
 * any other method, because it assigns both fields that the other methods dereference. An edit in
 * either combo calls the shared onChange callback.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Form section for selecting the agent model and reasoning effort.
 */
final class AgentOptionsPanel implements AgentRunOptions
{
    private final @NotNull AgentProviderConfig settings;
    /**
     * Called with no arguments from the change listener that configureField adds to each combo.
     */
    private final @NotNull Runnable onChange;
    private LabeledCombo modelField;
    private LabeledCombo effortField;

    AgentOptionsPanel(@NotNull AgentProviderConfig settings, @NotNull Runnable onChange)
    {
        this.settings = settings;
        this.onChange = onChange;
    }

    @Override
    public void createControls(@NotNull Composite parent)
    {
        this.modelField = new LabeledCombo("Model", parent);
        this.modelField.setColumns(20);
        this.modelField.setItems(this.settings.getModels(), this.settings.getDefaultModel());
        // The combo is filled before configureField attaches the listener.
        configureField(this.modelField);

        this.effortField = new LabeledCombo("Reasoning Effort", parent);
        this.effortField.setItems(this.settings.getReasoningEfforts(), this.settings.getDefaultReasoningEffort());
        configureField(this.effortField);
    }

    @Override
    public void layoutControls(@NotNull FormLayout layout)
    {
        layout.addField(this.modelField);
        layout.addGap();
        layout.addField(this.effortField);
        layout.nextRow();
    }

    @Override
    public void apply(@NotNull ButtonStyle style)
    {
        this.modelField.attach(style);
        this.effortField.attach(style);
    }

    @Override
    public @NotNull CodexSettingsValues getValues()
    {
        String model = this.modelField.getText();
        String effort = this.effortField.value();
        // Only model and effort come from this panel, so the remaining two values are passed as
        // null.
        return new CodexSettingsValues(model, effort, null, null);
    }

    @Override
    public void setValues(@NotNull CodexSettingsValues values)
    {
        // Reloads both item lists from settings each time. A null in the incoming values falls
        // back to the configured default, so a null model selects getDefaultModel().
        this.modelField.setItems(this.settings.getModels(), values.getModel() != null ? values.getModel() : this.settings.getDefaultModel());
        this.effortField.setItems(this.settings.getReasoningEfforts(), values.getReasoningEffort() != null ? values.getReasoningEffort() : this.settings.getDefaultReasoningEffort());
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.modelField.setEnabled(enabled);
        this.effortField.setEnabled(enabled);
    }

    private void configureField(@NotNull LabeledCombo field)
    {
        field.prepare();
        field.addChangeListener(event -> this.onChange.run());
    }
}
