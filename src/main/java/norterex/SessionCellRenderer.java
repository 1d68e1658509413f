/*
 * Renders each session row as a coloured status circle, followed by an optional timestamp, the
 * whitespace-collapsed prompt and a profile label. measureItem and paintItem build the same styled
 * text, so the measured and painted widths agree. The icon column width comes from
 * measureIconWidth, which shares its size helpers with the circle drawing. While any record is
 * running or blinking, a display timer started through updateTimer redraws the table about every
 * 100 ms. That drives both the pulsing of running circles and the blinking of other states.
 * Placeholder items show only a title and no icon.
 */
package norterex;

import java.util.Date;
import java.util.regex.Pattern;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;

final class SessionCellRenderer extends CellRenderer<SessionItem> {
   private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
   /**
    * Length of one blink phase; isBlinkPhaseOn flips each time the clock crosses a multiple of it.
    */
   private static final int BLINK_PERIOD_MS = UiTimings.getBlinkInterval();
   // size steps that make the running indicator pulse
   private static final int[] WAVE_STEPS = new int[]{0, 1, 2, 1, 0, -1, -2, -3, -4, -3, -2, -1};
   @NotNull
   private final TableView<SessionItem> tableModel;
   @NotNull
   private final DateFormatProvider dateFormats;
   @NotNull
   private final AgentConfigManager sessionManager;
   @NotNull
   private final AgentExtension agents;
   @NotNull
   private final Runnable blinkTask;
   /**
    * True while a tick is queued, so startBlinking never queues a second one; it is cleared when
    * the tick runs or blinking stops.
    */
   private boolean blinkScheduled;

   /**
    * Returns 0 for running records and 1 for all others, so an ascending sort on this value lists
    * running records first.
    */
   static int runningFlag(@NotNull SessionRecord record) {
      return record.getState() == RunStatus.RUNNING ? 0 : 1;
   }

   @NotNull
   static String normalizePrompt(@NotNull String prompt) {
      // Trims both ends and collapses every internal whitespace run, newlines included, to one
      // space, so a multi-line prompt fits on one row; for example "  fix\n\n  tests " becomes
      // "fix tests".
      String result = WHITESPACE_PATTERN.matcher(prompt.strip()).replaceAll(" ");
      // Only an empty or all-whitespace prompt can be blank here, and it gets a visible
      // placeholder instead.
      if (result.isBlank()) {
         result = "(empty prompt)";
      }

      return result;
   }

   SessionCellRenderer(@NotNull TableView table, @NotNull DateFormatProvider dateFormats, @NotNull AgentConfigManager sessionManager, @NotNull AgentExtension agents) {
      super("Process");
      this.tableModel = table;
      this.dateFormats = dateFormats;
      this.sessionManager = sessionManager;
      this.agents = agents;
      // A single Runnable instance is kept because SWT's timerExec with a negative delay cancels
      // only a timer registered with that same instance.
      this.blinkTask = this::onBlinkTick;
   }

   @Override
   public void setTableModel(@NotNull TableView table) {
      // Any queued tick is cancelled and the flag cleared before the model changes; blinking
      // restarts only through a later updateTimer call.
      this.stopBlinking();
      super.setTableModel(table);
   }

   @Override
   protected void measureItem(@NotNull SessionItem item, @NotNull TextLayout layout, @NotNull Event event) {
      StyledTextBuilder stb = new StyledTextBuilder();
      this.appendItemText(item, stb);
      this.applyText(stb, layout, event);
      Rectangle bounds = layout.getBounds();
      // Row height only grows, taking the larger of the proposed height and the text height; the
      // icon column is measured with that final height.
      int targetHeight = Math.max(event.height, bounds.height);
      event.height = targetHeight;
      event.width += bounds.width + this.measureIconWidth(event.display, targetHeight);
   }

   @Override
   public int compare(@NotNull SessionItem i1, @NotNull SessionItem i2, boolean polishedStrings) {
      throw new UnsupportedOperationException();
   }

   @Override
   protected void paintItem(
      @NotNull SessionItem item,
      int x,
      int y,
      int wrapWid,
      int height,
      @NotNull TextLayout layout,
      @NotNull org.eclipse.swt.graphics.GC gc,
      @NotNull Event event
   ) {
      StyledTextBuilder stb = new StyledTextBuilder();
      this.appendItemText(item, stb);
      this.applyText(stb, layout, event);
      // Text-only mode draws the text alone at x, with no icon column and no truncation.
      if (GraphicsState.isTextOnly(event)) {
         this.adjustLayout(height, layout);
         layout.draw(gc, x, y);
      } else {
         int iconWidth = this.measureIconWidth(event.display, height);
         // The text gets whatever the icon column leaves; for example wrapWid 200 with an icon
         // width of 20 leaves 180. If nothing is left, the text is skipped but the icon is still
         // painted.
         int availableTextWidth = Math.max(0, wrapWid - iconWidth);
         if (availableTextWidth > 0) {
            Rectangle textBounds = layout.getBounds();
            if (textBounds.width > availableTextWidth) {
               TextTruncator.DEFAULT.truncate(layout, availableTextWidth, gc);
            }

            this.adjustLayout(height, layout);
            layout.draw(gc, x + iconWidth, y);
         }

         this.paintStatusIcon(item, new Rectangle(x, y, iconWidth, height), gc, event.display);
      }
   }

   @Override
   @NotNull
   public String getItemText(@NotNull SessionItem item) {
      StyledTextBuilder stb = new StyledTextBuilder();
      this.appendLabeledText(item, stb);
      // Plain-text form of the painted text; for records it is prefixed with the bracketed state
      // label, while placeholders get no prefix.
      return stb.toPlainText();
   }

   /**
    * Must be called after the items change. A running timer stops itself once no record runs or
    * blinks, so a newly started run is animated only after this call.
    */
   void updateTimer() {
      if (this.hasRunningItems()) {
         this.startBlinking();
      } else {
         this.stopBlinking();
      }
   }

   private boolean hasRunningItems() {
      return this.tableModel.getItems().stream().anyMatch(SessionCellRenderer::isActiveRunning);
   }

   private void startBlinking() {
      Table table = this.tableModel.getTable();
      // Does nothing if a tick is already queued or the table is missing or disposed, so repeated
      // calls never stack timers.
      if (!this.blinkScheduled && table != null && !table.isDisposed()) {
         this.blinkScheduled = true;
         // The 100 ms delay matches the 100 ms slots of the wave in phaseOffset, so each tick
         // shows the next pulse frame.
         table.getDisplay().timerExec(100, this.blinkTask);
      }
   }

   private void stopBlinking() {
      // The flag is cleared first, so a later startBlinking can schedule again even when the table
      // is gone and the cancel is skipped.
      this.blinkScheduled = false;
      Table table = this.tableModel.getTable();
      if (table != null && !table.isDisposed()) {
         table.getDisplay().timerExec(-1, this.blinkTask);
      }
   }

   private void onBlinkTick() {
      // The tick that fired is no longer queued, so the flag is cleared before rescheduling. If
      // the table is disposed or nothing runs or blinks, the chain simply ends.
      this.blinkScheduled = false;
      Table table = this.tableModel.getTable();
      if (table != null && !table.isDisposed()) {
         if (this.hasRunningItems()) {
            // A hidden table is not redrawn but keeps ticking, so the animation resumes as soon as
            // it is shown again.
            if (!table.isVisible()) {
               this.startBlinking();
            } else {
               table.redraw();
               this.startBlinking();
            }
         }
      }
   }

   private void appendItemText(@NotNull SessionItem item, @NotNull TextBuilder tb) {
      if (item instanceof PlaceholderItem placeholderItem) {
         tb.appendTitle(placeholderItem.getLabel(this.agents.getDisplayName(placeholderItem.backend())));
      } else {
         SessionRecord record = (SessionRecord)item;
         // A timestamp of zero or less shows no time; otherwise the formatted date is followed by
         // a space before the prompt.
         if (record.getTimestamp() > 0L) {
            tb.appendStyled(this.dateFormats.getDateTimeFormat().format(new Date(record.getTimestamp())) + " ", com.syntevo.norterex.TextStyles.SECONDARY);
         }

         tb.appendTitle(normalizePrompt(record.getPrompt()));
         // The label is either a matching profile entry's label or a "model / effort" string, and
         // it is omitted when blank.
         String filterLabel = resolveLabel(this.sessionManager.getProfileSource(record.getProfileSourceKey()), record.getProfileSettings());
         if (!filterLabel.isBlank()) {
            tb.appendStyled(" " + filterLabel, com.syntevo.norterex.TextStyles.SECONDARY);
         }
      }
   }

   private void appendLabeledText(@NotNull SessionItem item, @NotNull TextBuilder tb) {
      if (item instanceof PlaceholderItem) {
         this.appendItemText(item, tb);
      } else {
         tb.append("[" + ((SessionRecord)item).getState().getLabel() + "] ");
         this.appendItemText(item, tb);
      }
   }

   private void paintStatusIcon(@NotNull SessionItem item, @NotNull Rectangle area, @NotNull org.eclipse.swt.graphics.GC gc, @NotNull Display display) {
      if (item instanceof SessionRecord record) {
         if (this.shouldShowStatus(record)) {
            // The pulse frame and blink phase are read from the wall clock at paint time, so every
            // redraw shows the current frame whatever the tick timing.
            long now = System.currentTimeMillis();
            int size = GraphicsState.getUnit(display);
            int containerSize = computeBaseWidth(size, area.height);
            int baseSize = computeWidth(record, size, area.height, now);
            int padding = computeSpacing(size);
            // The circle sits after a left padding of four units and is centred in a box sized for
            // the largest pulse; vertically it is centred in the row.
            float x = area.x + padding + centerOffset(containerSize, baseSize);
            float y = area.y + centerOffset(area.height, baseSize);
            Color oldBackground = gc.getBackground();
            int oldAlpha = gc.getAlpha();
            // GC state, alpha and background are restored in the finally block, so drawing
            // settings do not leak into later cells, even on the early return.
            int state = GraphicsState.save(gc);

            try {
               switch (record.getState()) {
                  case RUNNING:
                     fillRunningCircle(x, y, baseSize, gc, display);
                     break;
                  case COMPLETED:
                     fillStatusCircle(x, y, baseSize, gc, display, "agent.output.status.completed");
                     break;
                  case STALE:
                  case FAILED:
                  case CANCELLED:
                     fillStatusCircle(x, y, baseSize, gc, display, "agent.output.status.failed");
                     break;
                  default:
                     return;
               }
            } finally {
               GraphicsState.restore(gc, state);
               gc.setAlpha(oldAlpha);
               gc.setBackground(oldBackground);
            }

            return;
         }
      }
   }

   // blinking records show their status only in every other blink phase
   private boolean shouldShowStatus(@NotNull SessionRecord record) {
      // Running records are exempt because they pulse instead of blinking.
      return !record.isBlinking() || record.getState() == RunStatus.RUNNING || this.isBlinkPhaseOn();
   }

   private void fillStatusCircle(float x, float y, int baseSize, @NotNull org.eclipse.swt.graphics.GC gc, @NotNull Display display, @NotNull String propertyKey) {
      gc.setBackground(ColorRegistry.getColor(propertyKey, display));
      this.fillCircle(x, y, baseSize, gc);
   }

   private void fillRunningCircle(float x, float y, int baseSize, @NotNull org.eclipse.swt.graphics.GC gc, @NotNull Display display) {
      Color color = ColorRegistry.getColor("agent.output.status.running", display);
      gc.setBackground(color);
      this.fillCircle(x, y, baseSize, gc);
   }

   private void fillCircle(float x, float y, int baseSize, @NotNull org.eclipse.swt.graphics.GC gc) {
      // The Path holds native resources and is disposed in the finally block even if filling
      // fails.
      Path path = new Path(gc.getDevice());

      try {
         path.addArc(x, y, baseSize, baseSize, 0.0F, 360.0F);
         gc.fillPath(path);
      } finally {
         path.dispose();
      }
   }

   private boolean isBlinkPhaseOn() {
      // For example, with a 500 ms period, 1200 ms gives 2, which is even and means on; 1700 ms
      // gives 3, which means off.
      return System.currentTimeMillis() / BLINK_PERIOD_MS % 2L == 0L;
   }

   private int measureIconWidth(@NotNull Display display, int height) {
      int size = GraphicsState.getUnit(display);
      // The icon column is the pulse box plus padding on both sides. With unit 1 and height 24,
      // the box is 10 + 2*1 = 12, plus 2*4 = 8, giving 20.
      return computeBaseWidth(size, height) + 2 * computeSpacing(size);
   }

   private int computeWidth(@NotNull SessionRecord record, int size, int height, long now) {
      int baseWidth = clampSize(size, height);
      // Non-running records use the plain clamped size. Running ones change by the wave value
      // times one step; with base 10 and step 1 the size ranges from 6 to 12.
      if (record.getState() != RunStatus.RUNNING) {
         return baseWidth;
      } else {
         int liveWave = phaseOffset(now);
         int step = computeStep(size, baseWidth);
         return baseWidth + liveWave * step;
      }
   }

   private int computeBaseWidth(int size, int height) {
      int baseWidth = clampSize(size, height);
      // Two steps are reserved because 2 is the largest wave value, so the biggest pulse exactly
      // fills the box.
      return baseWidth + 2 * computeStep(size, baseWidth);
   }

   private int clampSize(int size, int height) {
      // The circle size is the row height minus six units, kept between seven and ten units; for
      // example, unit 1 and height 40 give 34, clamped to 10. Long arithmetic avoids overflow, and
      // toIntExact throws if the result does not fit in an int.
      long length = Math.clamp(height - 6L * size, 7L * size, 10L * size);
      return Math.toIntExact(length);
   }

   private int computeStep(int size, int baseWidth) {
      // A step is half of the larger of two units and a fifth of the base width, but at least 1;
      // for example, unit 2 and base 20 give max(4, 4) / 2 = 2.
      int maxStep = Math.max(2 * size, baseWidth / 5);
      return Math.max(1, maxStep / 2);
   }

   private int computeSpacing(int size) {
      return 4 * size;
   }

   private static int phaseOffset(long now) {
      // The clock is cut into 100 ms slots and floorMod keeps the index in range, so the wave
      // repeats every twelve slots, or 1.2 s.
      int step = Math.floorMod(now / 100L, WAVE_STEPS.length);
      return WAVE_STEPS[step];
   }

   private static float centerOffset(float hostSize, float iconSize) {
      // When the icon is larger than its host, the offset is 0 rather than negative, so the icon
      // starts at the edge instead of being shifted out.
      return Math.max(0.0F, (hostSize - iconSize) / 2.0F);
   }

   @NotNull
   private static String resolveLabel(@NotNull ProfileSource filterSource, @NotNull ProfileSettings filterSpec) {
      // Both sides are compared after defaults are filled in, so an explicit setting equal to the
      // default still matches; the first matching entry in order wins.
      ProfileSettings resolvedFilter = resolveFilter(filterSource, filterSpec);

      for (ProfileEntry entry : filterSource.getEntries()) {
         if (resolvedFilter.equals(resolveFilter(filterSource, entry.getSettings()))) {
            return entry.getLabel();
         }
      }

      // With no matching entry, the label falls back to the model and effort text.
      return formatFilter(resolvedFilter);
   }

   // fills unset parts of the spec with the source's defaults
   @NotNull
   private static ProfileSettings resolveFilter(@NotNull ProfileSource filterSource, @NotNull ProfileSettings filterSpec) {
      // Only model, effort and tier fall back to source defaults; the context window is passed
      // through unchanged.
      return new ProfileSettings(
         filterSpec.getModel() != null ? filterSpec.getModel() : filterSource.getDefaultModel(),
         filterSpec.getReasoningEffort() != null ? filterSource.resolveEffort(filterSpec.getReasoningEffort()) : filterSource.getDefaultEffort(),
         filterSpec.getServiceTier() != null ? filterSource.resolveServiceTier(filterSpec.getServiceTier()) : filterSource.getDefaultServiceTier(),
         filterSpec.getContextWindow()
      );
   }

   @NotNull
   private static String formatFilter(@NotNull ProfileSettings filterSpec) {
      String branchName = filterSpec.getModel();
      String commitSha = filterSpec.getReasoningEffort();
      // Both non-blank gives "model / effort"; otherwise it returns the non-blank model alone,
      // else the effort as it is (even if blank), else an empty string.
      if (branchName != null && !branchName.isBlank()) {
         if (commitSha != null && !commitSha.isBlank()) {
            return branchName + " / " + commitSha;
         } else {
            return branchName;
         }
      } else {
         return commitSha != null ? commitSha : "";
      }
   }

   private static boolean isActiveRunning(@NotNull SessionItem item) {
      // Blinking records count even when not running, so the timer keeps ticking for them to
      // blink.
      return item instanceof SessionRecord record && (record.getState() == RunStatus.RUNNING || record.isBlinking());
   }
}
