/*
 * Converts a conversation's agent runs into a flat list of display rows for one view model.
 * buildModel reads two user properties and delegates to buildModelWithOptions. That method records
 * the expansion state of each previous row by id. It builds the rows for each run: an optional
 * hidden-runs row, launch parameters, the prompt, the section-derived rows, and a working or
 * terminal row. Each run's rows get their own outcome row marked. assembleRows then picks one
 * overall outcome row and fixes every row's expansion. Row ids, prefixed "promptN:" for runs after
 * the first, are the shared key that keeps user expansions across rebuilds, merges repeated item
 * updates into one row, and ties outcome rows to the last prompt.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.IntProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless: every member is static, and the only shared fields are constants, namely the two
 * property handles and the pattern set.
 */
final class DisplayModelBuilder {
  private static final IntProperty autoCollapseLineLimitProperty = new AutoCollapseLineLimitProp();
  private static final BooleanProperty aggregateToolUsesProperty = new AggregateToolUsesProp();
  /**
   * Each pattern accepts bash or /bin/bash with -c or -lc and captures the rest as the named group
   * command. The forms are double-quoted, single-quoted, or unquoted starting with a non-quote
   * character. For the quoted forms the outer quotes are dropped but inner escapes stay as
   * written. DOTALL lets multi-line commands match.
   */
  private static final Set<Pattern> bashCommandPatterns = Set.of(
      Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+\"(?<command>.*)\"$", Pattern.DOTALL),
      Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+'(?<command>.*)'$", Pattern.DOTALL),
      Pattern.compile("^(?:/bin/)?bash\\s+-(?:l)?c\\s+(?<command>[^\"'].*)$", Pattern.DOTALL)
  );

  /**
   * Uses the current property values, so a change to either property takes effect on the next
   * rebuild.
   */
  static @NotNull DisplayModel buildModel(final @NotNull Conversation conversation,
                                       final @Nullable DisplayModel previous) {
    return buildModelWithOptions(
        conversation,
        previous,
        autoCollapseLineLimitProperty.getValue(),
        aggregateToolUsesProperty.getValue()
    );
  }

  /**
   * previous may be null on the first build, and then no expansion is carried over. A negative
   * limit is clamped to 0, which isExpandedByDefault treats as no limit.
   */
  static @NotNull DisplayModel buildModelWithOptions(
      final @NotNull Conversation conversation,
      final @Nullable DisplayModel previous,
      final int autoCollapseLineLimit,
      final boolean aggregateToolUses
  ) {
    final long startTimeMillis = OperationTimer.startTimer();
    // Keyed by row id, so a row keeps whatever expansion the user left it in whenever a rebuild
    // produces the same id. If previous holds duplicate ids, the later row's state wins.
    final Map<String, ExpansionState> expansions = new LinkedHashMap<>();
    if (previous != null) {
      for (final DisplayRow previousRow : previous.rows()) {
        expansions.put(previousRow.id(), previousRow.expansion());
      }
    }
    final @NotNull DisplayModel result = assembleRows(
        buildRunRows(conversation, aggregateToolUses),
        expansions,
        clampNonNegative(autoCollapseLineLimit)
    );
    // Logs the elapsed time together with run and row counts before and after the rebuild.
    OperationTimer.logElapsed(
        startTimeMillis,
        "display-model.build",
        "conversationId=" + conversation.data().conversationId()
            + " runs=" + conversation.data().runs().size()
            + " previousAreas=" + (previous != null ? previous.rows().size() : 0)
            + " resultAreas=" + result.rows().size()
            + " aggregateToolUses=" + aggregateToolUses
    );
    return result;
  }

  static boolean isWorkingRow(final @NotNull DisplayRow area) {
    return isWorkingId(area.id());
  }

  /**
   * Matches the tag either as the whole id or as its last colon-separated segment, so "working"
   * and "prompt2:working" both count.
   */
  static boolean isWorkingId(final @NotNull String id) {
    return endsWithTag(id, "working");
  }

  static boolean isSkippedRow(final @NotNull DisplayRow area) {
    return isSkippedId(area.id());
  }

  static boolean isSkippedId(final @NotNull String id) {
    return endsWithTag(id, "skipped-runs") || endsWithTag(id, "omitted-output");
  }

  static boolean isOutcomeRow(final @NotNull DisplayRow area) {
    return area.role() == ResultDisplayMode.OUTCOME;
  }

  private static int clampNonNegative(final int v) {
    return Math.max(0, v);
  }

  /**
   * For each row, a remembered expansion from the previous model takes priority over expansionFor.
   * The default-expanded flag, however, is always recomputed.
   */
  private static @NotNull DisplayModel assembleRows(
      final @NotNull List<DisplayRow> rawAreas,
      final @NotNull Map<String, ExpansionState> previousExpansions,
      final int autoCollapseLineLimit
  ) {
    if (rawAreas.isEmpty()) {
      return new DisplayModel(List.of(), autoCollapseLineLimit);
    }

    // May be -1, and then no row is treated as the outcome, so every row gets false for default
    // expansion.
    final int outcomeIndex = findOutcomeIndex(rawAreas);
    final List<DisplayRow> areas = new ArrayList<>(rawAreas.size());
    for (int i = 0; i < rawAreas.size(); i++) {
      final DisplayRow area = rawAreas.get(i);
      final boolean isOutcome = i == outcomeIndex;
      areas.add(area.withExpansion(
          previousExpansions.getOrDefault(area.id(), expansionFor(area, isOutcome)),
          isExpandedByDefault(area, isOutcome, autoCollapseLineLimit)
      ));
    }
    return new DisplayModel(areas, autoCollapseLineLimit);
  }

  /**
   * Prefers the last OUTCOME-role row whose prompt prefix equals the final row's. Otherwise it
   * walks back from the final row past working rows, never below index 0. Example: [prompt, tool,
   * working] lands on the tool row and returns -1, while [prompt, output, working] returns 1.
   */
  private static int findOutcomeIndex(final @NotNull List<DisplayRow> areas) {
    final int promptIndex = findLastPromptIndex(areas);
    if (promptIndex >= 0) {
      return promptIndex;
    }

    int candidate = areas.size() - 1;
    while (candidate > 0 && isWorkingRow(areas.get(candidate))) {
      candidate--;
    }
    if (isToolOrBashRow(areas.get(candidate))) {
      return -1;
    }
    return candidate;
  }

  private static boolean isToolOrBashRow(final @NotNull DisplayRow area) {
    return area.kind() == TranscriptEntryKind.TOOL_USE
        || area.kind() == TranscriptEntryKind.BASH;
  }

  /**
   * Any expansion other than COLLAPSED that the row was built with is kept. A collapsed outcome
   * row becomes AUTO, and any other collapsed row stays collapsed.
   */
  private static @NotNull ExpansionState expansionFor(final @NotNull DisplayRow area,
                                                     final boolean isResult) {
    if (area.expansion() != ExpansionState.COLLAPSED) {
      return area.expansion();
    }
    return isResult ? ExpansionState.AUTO : ExpansionState.COLLAPSED;
  }

  /**
   * Only the outcome row can be expanded by default. A finished outcome always is. An in-progress
   * one is expanded only while it fits the limit: with limit 20, 15 lines gives true and 25 lines
   * gives false, and a limit of 0 always gives true.
   */
  private static boolean isExpandedByDefault(final @NotNull DisplayRow area,
                                             final boolean isOutcome,
                                             final int autoCollapseLineLimit) {
    if (!isOutcome) {
      return false;
    }
    if (area.status() != TaskStatus.IN_PROGRESS) {
      return true;
    }
    return autoCollapseLineLimit <= 0 || area.lineCount() <= autoCollapseLineLimit;
  }

  /**
   * The hidden-runs row, when present, comes first, followed by each run's rows in run order. Each
   * run's ids carry that run's prefix.
   */
  private static @NotNull List<DisplayRow> buildRunRows(final @NotNull Conversation conversation,
                                                        final boolean aggregateToolUses) {
    final List<DisplayRow> areas = new ArrayList<>();
    if (conversation.data().hasSkippedRuns()) {
      areas.add(buildHiddenRunsRow());
    }
    for (final AgentRun run : conversation.data().runs()) {
      final String promptPrefix = promptPrefixIfRepeated(run.index());
      areas.addAll(buildRunSectionRows(
          conversation.data().conversationId(),
          run,
          promptPrefix,
          aggregateToolUses,
          conversation.agentExtension(),
          conversation.branch()
      ));
    }
    return areas;
  }

  /**
   * Launch parameters are only shown for runs that have a PREPARATION section. Outcome marking
   * happens per run, so every finished run can contribute its own OUTCOME row.
   */
  private static @NotNull List<DisplayRow> buildRunSectionRows(final @NotNull String conversationId,
                                                               final @NotNull AgentRun run,
                                                               final @NotNull String promptPrefix,
                                                               final boolean aggregateToolUses,
                                                               final @NotNull AgentExtension agentExtension,
                                                               final @Nullable String branch) {
    final List<DisplayRow> areas = new ArrayList<>();
    if (findSection(run, LogEntryKind.PREPARATION) != null) {
      addLaunchRow(areas, run, promptPrefix, agentExtension, branch);
    }
    addPromptRow(areas, run, promptPrefix);
    areas.addAll(buildSectionRows(conversationId, run, promptPrefix, aggregateToolUses));
    return markOutcomeRow(areas, run.state());
  }

  // Last outcome row that belongs to the same prompt as the final row.
  private static int findLastPromptIndex(final @NotNull List<DisplayRow> areas) {
    // getLast would throw on an empty list, but assembleRows returns before reaching here in that
    // case. Rows of the first run and the hidden-runs row both yield the empty prefix.
    final String lastPrefix = promptPrefixOf(areas.getLast().id());
    for (int i = areas.size() - 1; i >= 0; i--) {
      final DisplayRow area = areas.get(i);
      if (area.role() == ResultDisplayMode.OUTCOME && promptPrefixOf(area.id()).equals(lastPrefix)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * When an index is found, that row gets the OUTCOME role and every other row of the run is reset
   * to DEFAULT. With -1, which a running run returns, the list is returned unchanged.
   */
  private static @NotNull List<DisplayRow> markOutcomeRow(final @NotNull List<DisplayRow> areas,
                                                          final @NotNull RunState state) {
    final int outcomeIndex = outcomeIndexFor(areas, state);
    if (outcomeIndex < 0) {
      return areas;
    }
    final List<DisplayRow> marked = new ArrayList<>(areas.size());
    for (int i = 0; i < areas.size(); i++) {
      marked.add(areas.get(i).withRole(i == outcomeIndex ? ResultDisplayMode.OUTCOME : ResultDisplayMode.DEFAULT));
    }
    return marked;
  }

  /**
   * A completed run prefers its last assistant output, then its terminal row. A failed or
   * cancelled run uses its terminal row. Both fall back to the last raw-output row.
   */
  private static int outcomeIndexFor(final @NotNull List<DisplayRow> areas,
                                     final @NotNull RunState state) {
    return switch (state) {
      case RUNNING -> -1;
      case COMPLETED -> findIndexByTypes(areas, TranscriptEntryKind.ASSISTANT_OUTPUT, TranscriptEntryKind.TERMINAL);
      case FAILED, CANCELLED -> findIndexByTypes(areas, TranscriptEntryKind.TERMINAL, null);
    };
  }

  /**
   * Each kind is tried in turn, and a null kind is skipped. Only when neither matches does the
   * raw-output search decide, and it can also yield -1.
   */
  private static int findIndexByTypes(final @NotNull List<DisplayRow> areas,
                                      final @Nullable TranscriptEntryKind firstKind,
                                      final @Nullable TranscriptEntryKind secondKind) {
    if (firstKind != null) {
      final int index = lastIndexWhere(areas, area -> area.kind() == firstKind);
      if (index >= 0) {
        return index;
      }
    }
    if (secondKind != null) {
      final int index = lastIndexWhere(areas, area -> area.kind() == secondKind);
      if (index >= 0) {
        return index;
      }
    }
    return lastIndexWhere(
        areas,
        DisplayModelBuilder::isRawOutputRow
    );
  }

  private static int lastIndexWhere(final @NotNull List<DisplayRow> areas,
                                    final @NotNull Predicate<DisplayRow> predicate) {
    for (int i = areas.size() - 1; i >= 0; i--) {
      if (predicate.test(areas.get(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Matches an id whose last segment is raw-output or that has raw-output as an inner
   * colon-delimited segment.
   */
  private static boolean isRawOutputRow(final @NotNull DisplayRow area) {
    return endsWithTag(area.id(), "raw-output") || area.id().contains(":raw-output:");
  }

  private static boolean endsWithTag(final @NotNull String id, final @NotNull String tag) {
    return id.equals(tag) || id.endsWith(":" + tag);
  }

  /**
   * Returns "promptN:" only when the text before the first colon is "prompt" followed by at least
   * one digit. Examples: "prompt12:tool:a" gives "prompt12:", while "prompt:x", "prompt" and
   * "launcher" give "". An id with no colon, or one starting with a colon, also gives "".
   */
  private static @NotNull String promptPrefixOf(final @NotNull String id) {
    final int promptEnd = id.indexOf(":");
    if (promptEnd <= 0) {
      return "";
    }
    final String tag = id.substring(0, promptEnd);
    if (!tag.startsWith("prompt")) {
      return "";
    }
    final String rest = tag.substring("prompt".length());
    if (!rest.isEmpty() && rest.chars().allMatch(Character::isDigit)) {
      return tag + ":";
    }
    return "";
  }

  private static void addLaunchRow(final @NotNull List<DisplayRow> areas,
                                   final @NotNull AgentRun run,
                                   final @NotNull String promptPrefix,
                                   final @NotNull AgentExtension agentExtension,
                                   final @Nullable String branch) {
    // The builder returns null when there is nothing worth showing, and then no row is added.
    final DisplayRow launchArea = buildLaunchParametersRow(run, promptPrefix, agentExtension, branch);
    if (launchArea != null) {
      areas.add(launchArea);
    }
  }

  private static void addPromptRow(final @NotNull List<DisplayRow> areas,
                                   final @NotNull AgentRun run,
                                   final @NotNull String promptPrefix) {
    final DisplayRow promptArea = buildPromptRow(run, promptPrefix);
    if (promptArea != null) {
      areas.add(promptArea);
    }
  }

  /**
   * Builds mutable DetailRows in display order and converts them at the end. rowsByKey merges
   * repeated sections of the same item into one row. collapsedRows maps each aggregated tool-call
   * id to its group. builders keeps groups in creation order. activeProgressBuilder is the group
   * that consecutive tool calls join, and latestStderrRow is the stderr row that consecutive
   * stderr chunks extend.
   */
  private static @NotNull List<DisplayRow> buildSectionRows(final @NotNull String conversationId,
                                                            final @NotNull AgentRun run,
                                                            final @NotNull String promptPrefix,
                                                            final boolean aggregateToolUses) {
    final List<DetailRow> areas = new ArrayList<>();
    final Map<String, DetailRow> rowsByKey = new LinkedHashMap<>();
    final Map<String, ProgressRowBuilder> collapsedRows = new LinkedHashMap<>();
    final List<ProgressRowBuilder> builders = new ArrayList<>();
    ProgressRowBuilder activeProgressBuilder = null;
    DetailRow latestStderrRow = null;
    DetailRow launcherRow = null;
    boolean hasVisibleOutput = false;
    // The preparation row always comes first. Its status is settled after the loop, once it is
    // known whether anything visible followed.
    final Section launchSection = findSection(run, LogEntryKind.PREPARATION);
    if (launchSection != null) {
      launcherRow = buildPreparationRow(run, launchSection, promptPrefix);
      areas.add(launcherRow);
    }
    // The hidden-output marker counts as visible output, so the launcher row is not left in
    // progress because of it.
    if (run.hasOmittedOutput()) {
      areas.add(buildOmittedOutputRow(promptPrefix));
      hasVisibleOutput = true;
    }

    // Only the listed section kinds produce rows here. Others, such as PREPARATION, PROMPT and
    // TERMINAL, match no case and are handled by the dedicated builders.
    for (final Section section : run.sections()) {
      switch (section.kind()) {
        // Raw output ends both the current tool group and stderr merging, so a later tool call
        // starts a new group.
        case RAW_OUTPUT -> {
          activeProgressBuilder = null;
          latestStderrRow = null;
          areas.add(simpleRow(
              concatId(promptPrefix, "raw-output:" + section.sequence()),
              TranscriptEntryKind.OTHER,
              "Raw Output",
              sectionText(section),
              ExpansionState.COLLAPSED
          ));
          hasVisibleOutput = true;
        }
        // A stream section ends tool grouping. Stderr chunks keep merging until a non-stderr
        // section arrives.
        case STREAM_OUTPUT -> {
          activeProgressBuilder = null;
          final StreamOutput part = (StreamOutput) section.payload();
          final String text = sectionText(section);
          if ("stderr".equals(part.name())) {
            latestStderrRow = appendStderrRow(
                areas,
                latestStderrRow,
                stdStreamId(section.sequence(), part.name(), promptPrefix),
                text,
                run.state().isRunning()
            );
          }
          else {
            latestStderrRow = null;
            areas.add(simpleRow(
                stdStreamId(section.sequence(), part.name(), promptPrefix),
                TranscriptEntryKind.OTHER,
                "Standard Output",
                text,
                ExpansionState.EXPANDED
            ));
          }
          hasVisibleOutput = true;
        }
        case MODEL_OUTPUT, STEERING, TOOL_CALL, ACTIVITY -> {
          latestStderrRow = null;
          final ItemEntry item = toItem(section);
          // Only non-sub-agent tool calls are aggregated. Example: tool A, tool B, a message, an
          // update to A, then tool C. This gives group 1 {A, B} and a message row. The update to A
          // goes back to group 1 through collapsedRows. C opens group 2, because the message
          // cleared the active group.
          if (aggregateToolUses && item.item() instanceof ToolCallItem call
              && call.kind() != EntryKind.SUB_AGENT) {
            ProgressRowBuilder builder = collapsedRows.get(call.id());
            if (builder == null) {
              if (activeProgressBuilder == null) {
                // The group row is added at the current position with an empty title and filled
                // after the loop.
                final DetailRow progressRow = new DetailRow(
                    rowId(item, promptPrefix),
                    TranscriptEntryKind.TOOL_USE,
                    "",
                    TaskStatus.IN_PROGRESS
                );
                activeProgressBuilder = new ProgressRowBuilder(progressRow);
                builders.add(activeProgressBuilder);
                areas.add(progressRow);
              }
              builder = activeProgressBuilder;
              collapsedRows.put(call.id(), builder);
            }
            // A repeat call id replaces its earlier snapshot but keeps its original place, since
            // LinkedHashMap keeps the insertion position on put. The hidden flag accumulates with
            // OR, so once set it stays set.
            builder.entries.put(call.id(), call);
            builder.changed |= section.hasEarlierHidden();
          }
          else {
            activeProgressBuilder = null;
            // The row is created and appended only at an id's first sighting. Later sections with
            // the same id refill that row in place, so it keeps its first position.
            final DetailRow row = rowsByKey.computeIfAbsent(rowId(item, promptPrefix), key -> {
              final DetailRow created = toRow(item, promptPrefix);
              areas.add(created);
              return created;
            });
            fillRow(row, item);
            if (section.hasEarlierHidden()) {
              row.addNote("Earlier tool calls hidden");
            }
          }
          hasVisibleOutput = true;
        }
      }
    }

    // Groups are filled only after the loop, because later sections can still replace entries in a
    // group that is no longer active.
    for (final ProgressRowBuilder builder : builders) {
      fillGroupRow(builder.owner, builder.entries.values(), builder.changed);
    }

    if (launcherRow != null) {
      // The launcher stays in progress only while the run is running and nothing visible has
      // appeared yet.
      launcherRow.status = !hasVisibleOutput && run.state().isRunning()
          ? TaskStatus.IN_PROGRESS
          : TaskStatus.COMPLETED;
    }

    // The working row is always appended last, after all section rows.
    if (run.state().isRunning()) {
      areas.add(buildWorkingRow(promptPrefix, run.elapsedMillis()));
    }
    // The terminal row needs both a finished state and a TERMINAL section. terminalRow relies on
    // this guard, since it throws for RUNNING.
    if (run.state().isFinished() && findSection(run, LogEntryKind.TERMINAL) != null) {
      areas.add(terminalRow(conversationId, run, promptPrefix));
    }

    // The resulting list is unmodifiable, as Stream.toList returns. markOutcomeRow copies it when
    // it changes roles.
    return areas.stream()
        .map(DetailRow::toDisplayRow)
        .toList();
  }

  /**
   * Returns the row that the caller keeps as latestStderrRow. Only the first chunk creates and
   * appends a row, and each later chunk is added to it as another line.
   */
  private static @NotNull DetailRow appendStderrRow(final @NotNull List<DetailRow> areas,
                                                    final @Nullable DetailRow previousRow,
                                                    final @NotNull String rawId,
                                                    final @NotNull String text,
                                                    final boolean expandStderr) {
    DetailRow row = previousRow;
    if (row == null) {
      row = simpleRow(
          rawId,
          TranscriptEntryKind.STDERR,
          "Standard Error",
          text,
          expandStderr ? ExpansionState.EXPANDED : ExpansionState.COLLAPSED
      );
      areas.add(row);
      return row;
    }
    row.addLine(text);
    return row;
  }

  /**
   * Line order: repository, the quoted command, an earlier-hidden marker, the section's own lines,
   * then a later-hidden marker.
   */
  private static @NotNull DetailRow buildPreparationRow(final @NotNull AgentRun run,
                                                        final @NotNull Section section,
                                                        final @NotNull String promptPrefix) {
    final DetailRow row = new DetailRow(
        concatId(promptPrefix, "launcher"),
        TranscriptEntryKind.LAUNCHER,
        "Preparation",
        TaskStatus.COMPLETED
    );
    row.addLine("Repository: " + run.workingTree());
    row.addLine("$ " + ShellQuoter.quote(run.command()));
    if (section.omission() == Omission.EARLIER) {
      row.addLine("Earlier preparation output hidden");
    }
    for (final TranscriptLine part : section.lines()) {
      row.addLine(part.text());
    }
    if (section.omission() == Omission.LATER) {
      row.addLine("Further preparation output hidden");
    }
    return row;
  }

  private static @NotNull DetailRow buildWorkingRow(final @NotNull String promptPrefix,
                                                   final long elapsedMillis) {
    final DetailRow row = new DetailRow(
        concatId(promptPrefix, "working"),
        TranscriptEntryKind.OTHER,
        "Working",
        TaskStatus.IN_PROGRESS
    );
    row.elapsed = elapsedMillis;
    return row;
  }

  /**
   * Has no prompt prefix, so promptPrefixOf treats it like a row of the first run.
   */
  private static @NotNull DisplayRow buildHiddenRunsRow() {
    return new DisplayRow(
        "skipped-runs",
        TranscriptEntryKind.OTHER,
        "Older runs hidden",
        "",
        TaskStatus.COMPLETED,
        ExpansionState.COLLAPSED,
        false
    );
  }

  private static @NotNull DetailRow buildOmittedOutputRow(final @NotNull String promptPrefix) {
    return new DetailRow(
        concatId(promptPrefix, "omitted-output"),
        TranscriptEntryKind.OTHER,
        "Intermediate activity hidden",
        TaskStatus.COMPLETED
    );
  }

  /**
   * Model and effort each come from the per-command value, falling back to the default, and a
   * blank value counts as absent. Returns null when there is no model, effort, local session area
   * or branch.
   */
  private static @Nullable DisplayRow buildLaunchParametersRow(final @NotNull AgentRun run,
                                                               final @NotNull String promptPrefix,
                                                               final @NotNull AgentExtension agentExtension,
                                                               final @Nullable String branch) {
    final String model = firstNonBlank(run.models().modelFor(run.command()), run.models().defaultModel());
    final String effort = firstNonBlank(run.models().effortFor(run.command()), run.models().defaultEffort());
    if (model == null && effort == null && run.localSessionArea() == null && branch == null) {
      return null;
    }

    final DetailRow row = new DetailRow(
        concatId(promptPrefix, "launch-parameters"),
        TranscriptEntryKind.LAUNCH_PARAMETERS,
        "Launch Parameters",
        TaskStatus.COMPLETED
    );
    // If either model or effort is known, both lines are written, and the missing one reads
    // "default". The effort label comes from the extension for the run's backend.
    if (model != null || effort != null) {
      row.addLine("Model: " + orDefault(model));
      row.addLine(
          agentExtension.getEffortLabel(run.backend())
              + ": "
              + orDefault(effort)
      );
    }
    if (branch != null) {
      row.addLine("Branch: " + branch);
    }
    row.addLine("Working Tree: " + run.workingTree());
    if (run.localSessionArea() != null) {
      row.addLine("Local Session Area: " + run.localSessionArea());
    }
    row.addLine("$ " + ShellQuoter.quote(run.command()));
    return row.toDisplayRow();
  }

  /**
   * Returns null when the run has no PROMPT section or it has no lines, so no prompt row appears.
   */
  private static @Nullable DisplayRow buildPromptRow(final @NotNull AgentRun run,
                                                     final @NotNull String promptPrefix) {
    final Section section = findSection(run, LogEntryKind.PROMPT);
    if (section == null || section.lines().isEmpty()) {
      return null;
    }
    final DetailRow row = new DetailRow(
        concatId(promptPrefix, "prompt"),
        TranscriptEntryKind.PROMPT,
        "Prompt",
        TaskStatus.COMPLETED
    );
    row.setText(sectionText(section));
    return row.toDisplayRow();
  }

  /**
   * Returns the first section of the kind, by linear scan. A run may have several sections of a
   * kind, and only the first is used here.
   */
  private static @Nullable Section findSection(final @NotNull AgentRun run, final @NotNull LogEntryKind kind) {
    for (final Section section : run.sections()) {
      if (section.kind() == kind) {
        return section;
      }
    }
    return null;
  }

  /**
   * A message is always COMPLETED, while tool calls and activities in progress become UPDATED. The
   * default branch throws, so every section kind routed here must carry one of these three
   * payloads.
   */
  private static @NotNull ItemEntry toItem(final @NotNull Section section) {
    return switch (section.payload()) {
      case MessageEvent message -> new ItemEntry(
          section.sequence(),
          LifecycleStage.COMPLETED,
          new MessageItem(message.id(), sectionText(section))
      );
      case ToolCallEvent call -> new ItemEntry(
          section.sequence(),
          toItemStatus(call.status()),
          new ToolCallItem(
              call.id(),
              call.kind(),
              call.fallback(),
              call.input(),
              sectionText(section),
              call.exitCode(),
              call.status(),
              call.isError()
          )
      );
      case ActivityEvent activity -> new ItemEntry(
          section.sequence(),
          toItemStatus(activity.status()),
          new IgnoredItem(
              activity.id(),
              activity.kind(),
              activity.title(),
              activity.status(),
              sectionText(section)
          )
      );
      default -> throw new IllegalArgumentException("Section does not represent an item: " + section.kind());
    };
  }

  private static @NotNull LifecycleStage toItemStatus(final @NotNull ItemStatus status) {
    return status == ItemStatus.IN_PROGRESS ? LifecycleStage.UPDATED : LifecycleStage.COMPLETED;
  }

  /**
   * The omission marker sits on its own line before or after the joined text. When the text is
   * empty, the marker alone is returned, without an extra line break.
   */
  private static @NotNull String sectionText(final @NotNull Section section) {
    final String text = TextUtil.join(section.lines().stream()
        .map(TranscriptLine::text)
        .toList());
    return switch (section.omission()) {
      case NONE -> text;
      case EARLIER -> "Older output hidden"
          + (text.isEmpty() ? "" : "\n" + text);
      case LATER -> (text.isEmpty() ? "" : text + "\n")
          + "Further output hidden";
    };
  }

  /**
   * Creates only the row header. The caller always runs fillRow next to set the content.
   */
  private static @NotNull DetailRow toRow(final @NotNull ItemEntry item, final @NotNull String promptPrefix) {
    return switch (item.item()) {
      case MessageItem message -> new DetailRow(
          rowId(item, promptPrefix),
          TranscriptEntryKind.ASSISTANT_OUTPUT,
          "Output",
          TaskStatus.COMPLETED
      );
      case ToolCallItem call -> toolRow(rowId(item, promptPrefix), call);
      case IgnoredItem activity -> new DetailRow(
          rowId(item, promptPrefix),
          toEntryKind(activity.kind()),
          activity.title(),
          toRowStatus(activity.status())
      );
    };
  }

  private static @NotNull DetailRow toolRow(final @NotNull String rowId, final @NotNull ToolCallItem call) {
    final ToolSummary summary = summarizeToolCall(call);
    final DetailRow row = new DetailRow(rowId, summary.kind(), summary.title(), toRowStatus(call.status()));
    row.detail = summary.detail();
    return row;
  }

  /**
   * Overwrites kind, title, status and text each time, so the latest section of an item decides
   * what its row shows.
   */
  private static void fillRow(final @NotNull DetailRow row, final @NotNull ItemEntry item) {
    switch (item.item()) {
      case MessageItem message -> {
        row.title = "Output";
        row.status = TaskStatus.COMPLETED;
        row.setOutput(message.text());
      }
      case ToolCallItem call -> {
        final ToolSummary summary = summarizeToolCall(call);
        row.kind = summary.kind();
        row.title = summary.title();
        row.status = toRowStatus(call.status());
        row.detail = summary.detail();
        row.setText(toolDetailText(call, summary));
      }
      case IgnoredItem activity -> {
        row.kind = toEntryKind(activity.kind());
        row.title = activity.title();
        row.status = toRowStatus(activity.status());
        row.setText(activityText(activity));
      }
    }
  }

  /**
   * The group status follows only the last call in insertion order, not the worst status among the
   * calls.
   */
  private static void fillGroupRow(final @NotNull DetailRow row,
                                   final @NotNull Collection<ToolCallItem> calls,
                                   final boolean earlierHidden) {
    final ToolSummary summary = summarizeGroup(calls);
    row.kind = summary.kind();
    row.title = summary.title();
    row.status = groupStatus(calls);
    row.detail = summary.detail();
    row.setText(groupDetailText(calls, earlierHidden));
  }

  /**
   * Walks to the last element in iteration order. It throws on an empty collection, but a group
   * always holds at least one call, because each group is created just before its first call is
   * added.
   */
  private static @NotNull ToolCallItem lastToolCall(final @NotNull Collection<ToolCallItem> calls) {
    ToolCallItem lastCall = null;
    for (final ToolCallItem call : calls) {
      lastCall = call;
    }
    return Preconditions.checkNotNull(lastCall);
  }

  /**
   * Example: three calls that are all Bash become "Bash:" with "3 commands". Two Bash calls and
   * one other tool become "Tool Uses" with the last call's detail. The command field stays empty
   * for groups.
   */
  private static @NotNull ToolSummary summarizeGroup(final @NotNull Collection<ToolCallItem> calls) {
    if (calls.size() == 1) {
      return summarizeToolCall(calls.iterator().next());
    }
    if (calls.stream()
        .map(DisplayModelBuilder::summarizeToolCall)
        .allMatch(summary -> summary.kind() == TranscriptEntryKind.BASH)) {
      return new ToolSummary(
          TranscriptEntryKind.BASH,
          "Bash:",
          calls.size() + " commands",
          ""
      );
    }
    final ToolSummary last = summarizeToolCall(lastToolCall(calls));
    return new ToolSummary(TranscriptEntryKind.TOOL_USE, "Tool Uses", last.detail(), "");
  }

  /**
   * Sub-agents show their input. COMMAND calls whose input is a bash -c wrapper show the unwrapped
   * command as Bash. Anything else is a plain tool use whose detail falls back to fallbackText
   * when the input is blank, while the command stays the raw input.
   */
  private static @NotNull ToolSummary summarizeToolCall(final @NotNull ToolCallItem call) {
    if (call.kind() == EntryKind.SUB_AGENT) {
      return new ToolSummary(
          TranscriptEntryKind.TOOL_USE,
          "Sub-agent",
          trimText(call.input()).stripTrailing(),
          call.input()
      );
    }

    if (call.kind() == EntryKind.COMMAND) {
      final String bashCommand = matchBashCommand(call.input());
      if (bashCommand != null) {
        return new ToolSummary(
            TranscriptEntryKind.BASH,
            "Bash:",
            trimText(bashCommand).stripTrailing(),
            bashCommand
        );
      }
    }

    final String command = !call.input().isBlank() ? call.input() : call.fallbackText();
    return new ToolSummary(
        TranscriptEntryKind.TOOL_USE,
        "Tool Use:",
        trimText(command).stripTrailing(),
        call.input()
    );
  }

  /**
   * matches() requires the whole input to fit a pattern. Example: /bin/bash -c 'echo hi' yields
   * echo hi. Input that fits no pattern yields null.
   */
  private static @Nullable String matchBashCommand(final @NotNull String command) {
    for (final Pattern pattern : bashCommandPatterns) {
      final Matcher matcher = pattern.matcher(command);
      if (matcher.matches()) {
        return matcher.group("command");
      }
    }
    return null;
  }

  /**
   * The formatted command comes first, then on separate lines the trimmed output, an error notice,
   * and the exit code. The exit code appears only when it is present and non-zero, so a null or 0
   * exit code adds nothing.
   */
  private static @NotNull String toolDetailText(final @NotNull ToolCallItem call,
                                                final @NotNull ToolSummary summary) {
    final StringBuilder detail = new StringBuilder();
    detail.append(trimText(formatToolCommand(call.kind(), summary.command())));

    final String output = trimText(call.output()).stripTrailing();
    if (!output.isEmpty()) {
      detail.append("\n").append(output);
    }
    if (call.isError()) {
      detail.append("\n").append("Tool reported an error.");
    }
    if (call.exitCode() != null && call.exitCode() != 0) {
      detail.append("\n").append("Exit code: ").append(call.exitCode());
    }
    return detail.toString();
  }

  /**
   * Each call's detail becomes one block, with a blank line between blocks. When earlier calls
   * were hidden, the notice is the first block.
   */
  private static @NotNull String groupDetailText(final @NotNull Collection<ToolCallItem> calls,
                                                 final boolean earlierHidden) {
    final StringBuilder detail = new StringBuilder();
    if (earlierHidden) {
      detail.append("Earlier tool calls hidden");
    }
    for (final ToolCallItem call : calls) {
      if (!detail.isEmpty()) {
        detail.append("\n\n");
      }
      detail.append(toolDetailText(call, summarizeToolCall(call)));
    }
    return detail.toString();
  }

  /**
   * A null or blank activity text yields the empty string.
   */
  private static @NotNull String activityText(final @NotNull IgnoredItem activity) {
    if (activity.text() == null || activity.text().isBlank()) {
      return "";
    }
    return trimText(activity.text()).stripTrailing();
  }

  /**
   * Ids are the merge key in buildSectionRows. Messages use "assistant:<id>", tool calls
   * "tool:<id>", and activities "<kind in lower case>:<id>". For an activity with a blank id, the
   * sequence is used instead: prefix "prompt2:", kind PLAN_UPDATE, sequence 7 gives
   * "prompt2:plan_update:7".
   */
  private static @NotNull String rowId(final @NotNull ItemEntry item, final @NotNull String promptPrefix) {
    final String suffix = item.item().id();
    return switch (item.item()) {
      case MessageItem ignored -> concatId(promptPrefix, "assistant:" + suffix);
      case ToolCallItem ignored -> concatId(promptPrefix, "tool:" + suffix);
      case IgnoredItem activity -> concatId(
          promptPrefix,
          activity.kind().name().toLowerCase(Locale.ROOT) + ":"
              + (suffix.isBlank() ? item.sequence() : suffix)
      );
    };
  }

  private static @NotNull String concatId(final @NotNull String promptPrefix, final @NotNull String suffix) {
    return promptPrefix + suffix;
  }

  /**
   * Any stream name other than stderr maps to stdout. The sequence keeps separate chunks of the
   * same stream apart.
   */
  private static @NotNull String stdStreamId(final long sequence,
                                             final @NotNull String streamName,
                                             final @NotNull String promptPrefix) {
    final String stream = "stderr".equals(streamName) ? "stderr" : "stdout";
    return concatId(promptPrefix, stream + ":" + sequence);
  }

  /**
   * Steering items are shown as prompts. Compaction, generic activity and other items all collapse
   * into OTHER.
   */
  private static @NotNull TranscriptEntryKind toEntryKind(final @NotNull ItemKind kind) {
    return switch (kind) {
      case STEERING -> TranscriptEntryKind.PROMPT;
      case REASONING -> TranscriptEntryKind.REASONING;
      case PLAN_UPDATE -> TranscriptEntryKind.PLAN_UPDATE;
      case WEB_SEARCH -> TranscriptEntryKind.WEB_SEARCH;
      case MCP_TOOL -> TranscriptEntryKind.MCP_TOOL;
      case FILE_CHANGE -> TranscriptEntryKind.FILE_CHANGE;
      case CONTEXT_COMPACTION, ACTIVITY, OTHER -> TranscriptEntryKind.OTHER;
    };
  }

  private static @NotNull TaskStatus toRowStatus(final @NotNull ItemStatus status) {
    return switch (status) {
      case IN_PROGRESS -> TaskStatus.IN_PROGRESS;
      case COMPLETED -> TaskStatus.COMPLETED;
      case FAILED -> TaskStatus.FAILED;
    };
  }

  private static @NotNull TaskStatus groupStatus(final @NotNull Collection<ToolCallItem> calls) {
    return toRowStatus(lastToolCall(calls).status());
  }

  /**
   * Simple rows are always COMPLETED and take the given expansion as their initial state.
   */
  private static @NotNull DetailRow simpleRow(final @NotNull String id,
                                              final @NotNull TranscriptEntryKind kind,
                                              final @NotNull String title,
                                              final @NotNull String text,
                                              final @NotNull ExpansionState expansion) {
    final DetailRow row = new DetailRow(id, kind, title, TaskStatus.COMPLETED);
    row.expansion = expansion;
    row.setOutput(text);
    return row;
  }

  /**
   * runStateLabel is evaluated first, so a RUNNING run throws there before the switch below is
   * reached.
   */
  private static @NotNull DetailRow terminalRow(final @NotNull String conversationId,
                                                final @NotNull AgentRun run,
                                                final @NotNull String promptPrefix) {
    final DetailRow row = new DetailRow(
        concatId(promptPrefix, "terminal"),
        TranscriptEntryKind.TERMINAL,
        runStateLabel(run.state()),
        runStateStatus(run.state())
    );
    if (run.finalMessage() != null && !run.finalMessage().isBlank()) {
      row.addLine(run.finalMessage());
    }
    for (final String note : run.notes()) {
      // A note is skipped when it is blank or already appears as a substring of the final message,
      // which avoids repeating it.
      if (!note.isBlank() && (run.finalMessage() == null || !run.finalMessage().contains(note))) {
        row.addLine(note);
      }
    }
    switch (run.state()) {
      case RUNNING -> {
        throw new IllegalStateException("Terminal builder requires terminal state");
      }
      case COMPLETED -> row.addLine("Agent finished successfully.");
      case FAILED -> row.addLine(run.exitCode() != null
          ? "Agent finished with exit code " + run.exitCode()
          + "."
          : "Agent failed.");
      case CANCELLED -> row.addLine("Agent cancelled.");
    }
    if (run.sessionId() != null) {
      row.addLine("Session ID: " + run.sessionId());
    }
    row.addLine("Conversation ID: " + conversationId);
    // Usage is written only when token totals exist, and the cache-write part only when it is
    // above zero.
    if (run.usage() != null && run.usage().tokens() != null) {
      row.addLine("Usage"
          + ": input=" + run.usage().tokens().input()
          + ", cached=" + run.usage().tokens().cached()
          + ", output=" + run.usage().tokens().output()
          + ", reasoning=" + run.usage().tokens().reasoning()
          + cacheWriteSuffix(run.usage().tokens()));
    }
    if (run.usage() != null && run.usage().cost() != null) {
      row.addLine("Cost: USD " + run.usage().cost());
    }
    return row;
  }

  /**
   * Shell commands get a "$ " prefix and sub-agent prompts a "Prompt: " prefix. Plain tool input
   * is shown as it is.
   */
  private static @NotNull String formatToolCommand(final @NotNull EntryKind kind,
                                                   final @NotNull String command) {
    return switch (kind) {
      case COMMAND -> "$ " + command;
      case SUB_AGENT -> "Prompt: " + command;
      case TOOL -> command;
    };
  }

  private static @NotNull String cacheWriteSuffix(final @NotNull UsageTotals tokens) {
    return tokens.cacheWrite() > 0
        ? ", cache-write=" + tokens.cacheWrite()
        : "";
  }

  private static @NotNull String promptPrefixFor(final int index) {
    return "prompt" + index + ":";
  }

  /**
   * Runs with index 1 or lower get no prefix, so the first run's ids stay bare. Later runs get
   * "prompt2:", "prompt3:" and so on.
   */
  private static @NotNull String promptPrefixIfRepeated(final int index) {
    return index > 1 ? promptPrefixFor(index) : "";
  }

  private static @NotNull String runStateLabel(final @NotNull RunState state) {
    return switch (state) {
      case RUNNING -> throw new UncheckedException();
      case COMPLETED -> "Completed";
      case FAILED -> "Failed";
      case CANCELLED -> "Cancelled";
    };
  }

  /**
   * Cancelled runs share the FAILED status, and only the label tells them apart.
   */
  private static @NotNull TaskStatus runStateStatus(final @NotNull RunState state) {
    return switch (state) {
      case RUNNING -> throw new UncheckedException();
      case COMPLETED -> TaskStatus.COMPLETED;
      case FAILED, CANCELLED -> TaskStatus.FAILED;
    };
  }

  private static @NotNull String trimText(final @NotNull String text) {
    return TextUtil.normalize(text);
  }

  /**
   * Null and blank values both display as "default".
   */
  private static @NotNull String orDefault(final @Nullable String value) {
    return value == null || value.isBlank() ? "default" : value;
  }

  /**
   * A blank value counts as missing. A blank first value falls through to second, and null is
   * returned when both are absent.
   */
  private static @Nullable String firstNonBlank(final @Nullable String first, final @Nullable String second) {
    if (first != null && !first.isBlank()) return first;
    return second == null || second.isBlank() ? null : second;
  }
}
