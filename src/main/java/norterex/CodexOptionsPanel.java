/*
 * Builds four labeled combos for model, reasoning effort, service tier and context window from a
 * CodexConfig, and converts between their display strings and CodexSettingsValues. Every combo
 * change runs the shared onChange callback. createControls must run before any other method,
 * because the combo fields stay null until then. "<default>" entries map back to null, and
 * comma-grouped numbers are parsed back to integers.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CodexOptionsPanel implements AgentRunOptions {
  @NotNull
  private final CodexConfig config;
  @NotNull
  private final Runnable onChange;
  private LabeledCombo modelCombo;
  private LabeledCombo reasoningCombo;
  private LabeledCombo serviceTierCombo;
  private LabeledCombo contextWindowCombo;

  CodexOptionsPanel(@NotNull CodexConfig config, @NotNull Runnable onChange) {
    this.config = config;
    this.onChange = onChange;
  }

  @Override
  public void createControls(@NotNull Composite parent) {
    this.modelCombo = new LabeledCombo("Model", parent);
    this.modelCombo.setColumns(20);
    // Initial selections come from the config's defaults, not from any CodexSettingsValues;
    // setValues replaces them later.
    this.modelCombo.setItems(this.config.getModelChoices(), this.config.getModel());
    this.attachListener(this.modelCombo);
    this.reasoningCombo = new LabeledCombo(CodexProvider.INSTANCE.effortLabelText(), parent);
    this.reasoningCombo.setItems(this.config.getEffortChoices(), this.config.getDefaultReasoningEffort());
    this.attachListener(this.reasoningCombo);
    this.serviceTierCombo = new LabeledCombo("Service Tier", parent);
    this.serviceTierCombo.setItems(this.serviceTierOptions(), this.serviceTierOrDefault(this.config.getServiceTier()));
    this.attachListener(this.serviceTierCombo);
    this.contextWindowCombo = new LabeledCombo("Context Window", parent);
    List<String> windowOptions = new ArrayList<>();
    // A leading "<default>" entry maps to a null context window in getValues.
    windowOptions.add("<default>");
    // Choices are shown comma-grouped, e.g. 200000 appears as 200,000.
    windowOptions.addAll(this.config.getContextWindowChoices().stream().map(CodexOptionsPanel::formatContextWindow).toList());
    this.contextWindowCombo.setItems(windowOptions, formatContextWindow(this.config.getContextWindow()));
    this.attachListener(this.contextWindowCombo);
  }

  @Override
  public void layoutControls(@NotNull FormLayout layout) {
    alignLeft(this.modelCombo);
    alignLeft(this.reasoningCombo);
    alignLeft(this.serviceTierCombo);
    alignLeft(this.contextWindowCombo);
    layout.addField(this.modelCombo);
    layout.nextRow();
    layout.addField(this.reasoningCombo);
    layout.nextRow();
    layout.addField(this.serviceTierCombo);
    layout.nextRow();
    layout.addField(this.contextWindowCombo);
  }

  @Override
  public void apply(@NotNull ButtonStyle style) {
    this.modelCombo.attach(style);
    this.reasoningCombo.attach(style);
    this.serviceTierCombo.attach(style);
    this.contextWindowCombo.attach(style);
  }

  @Override
  @NotNull
  public CodexSettingsValues getValues() {
    // Model and reasoning are passed through as shown; only the tier and window are converted.
    String model = this.modelCombo.getText();
    String reasoning = this.reasoningCombo.value();
    String serviceTier = this.serviceTierCombo.value();
    return new CodexSettingsValues(model, reasoning, toConfigValue(serviceTier), parseContextWindow(this.contextWindowCombo.value()));
  }

  @Override
  public void setValues(@NotNull CodexSettingsValues values) {
    // A null model or effort falls back to the config defaults, and a null window selects
    // "<default>".
    this.modelCombo.setItems(this.config.getModelChoices(), this.modelOrDefault(values.model()));
    this.reasoningCombo.setItems(this.config.getEffortChoices(), this.reasoningEffortOrDefault(values.reasoningEffort()));
    this.serviceTierCombo.setItems(this.serviceTierOptions(), this.serviceTierOrDefault(values.serviceTier()));
    this.contextWindowCombo.setItems(this.contextWindowOptions(), formatContextWindow(values.contextWindow()));
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.modelCombo.setEnabled(enabled);
    this.reasoningCombo.setEnabled(enabled);
    this.serviceTierCombo.setEnabled(enabled);
    this.contextWindowCombo.setEnabled(enabled);
  }

  private void attachListener(@NotNull LabeledCombo combo) {
    // prepare() runs before the listener is added; the listener ignores its event and just runs
    // onChange.
    combo.prepare();
    combo.addChangeListener((event) -> this.onChange.run());
  }

  @NotNull
  private List<String> contextWindowOptions() {
    List<String> options = new ArrayList<>();
    options.add("<default>");
    options.addAll(this.config.getContextWindowChoices().stream().map(CodexOptionsPanel::formatContextWindow).toList());
    return options;
  }

  // The "default" tier is represented by the "<default>" entry
  @NotNull
  private List<String> serviceTierOptions() {
    // The config's own "default" tier is filtered out so it isn't offered twice next to
    // "<default>".
    List<String> options = new ArrayList<>();
    options.add("<default>");
    options.addAll(this.config.getServiceTierChoices().stream().filter((tier) -> !"default".equals(tier)).toList());
    return options;
  }

  @NotNull
  private String modelOrDefault(@Nullable String model) {
    return model != null ? model : this.config.getModel();
  }

  @NotNull
  private String reasoningEffortOrDefault(@Nullable String reasoningEffort) {
    return reasoningEffort != null ? reasoningEffort : this.config.getDefaultReasoningEffort();
  }

  @NotNull
  private String serviceTierOrDefault(@Nullable String serviceTier) {
    // Both null and "default" select the "<default>" entry.
    return serviceTier != null && !"default".equals(serviceTier) ? serviceTier : "<default>";
  }

  private static void alignLeft(@NotNull LabeledCombo combo) {
    // Keeps only the preferred height and sets the width to zero.
    Control control = combo.getCombo();
    Point preferred = SwtUtils.preferredSize(control);
    SwtUtils.setSize(control, new Point(0, preferred.y));
  }

  @Nullable
  private static String toConfigValue(@Nullable String value) {
    // Both "<default>" and "default" become null, so the default tier is stored as absent;
    // anything else goes through StringUtil.trimToNull.
    return value != null && !"<default>".equals(value) && !"default".equals(value) ? StringUtil.trimToNull(value) : null;
  }

  @Nullable
  private static Integer parseContextWindow(@Nullable String value) {
    // Commas are stripped first, so "200,000" round-trips to 200000. Zero, negative or non-numeric
    // text gives null.
    if (value != null && !"<default>".equals(value)) {
      try {
        int parsed = Integer.parseInt(value.replace(",", ""));
        return parsed > 0 ? parsed : null;
      } catch (NumberFormatException e) {
        return null;
      }
    } else {
      return null;
    }
  }

  @NotNull
  private static String formatContextWindow(@Nullable Integer value) {
    // Locale.ROOT fixes the grouping separator to a comma whatever the default locale, which
    // parseContextWindow relies on when it strips commas.
    return value != null ? String.format(Locale.ROOT, "%,d", value) : "<default>";
  }
}
