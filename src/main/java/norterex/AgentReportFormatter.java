/*
 * Renders one agent run as a Markdown-style report. The record is copied into a ReportSnapshot,
 * and the backend's interpreter parses the output lines into items, each written as one entry;
 * when parsing fails, the raw lines are written instead. A summary follows once the run has
 * finished. All text goes into one StringBuilder through appendLine and appendText, and trailing
 * whitespace is stripped from the result.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the report text of an agent run from its record.
 */
public final class AgentReportFormatter {

  @NotNull
  public static String format(@NotNull AgentSessionRecord record, @NotNull OutputInterpreterFactory interpreters) {
    return formatSnapshot(toSnapshot(record, interpreters));
  }

  @NotNull
  static String formatSnapshot(@NotNull ReportSnapshot snapshot) {
    StringBuilder sb = new StringBuilder();
    // A blank preamble is skipped; otherwise it is written without trailing whitespace, ended, and
    // followed by one empty line.
    if (!snapshot.getPreamble().isBlank()) {
      appendText(sb, snapshot.getPreamble().stripTrailing());
      appendLine(sb, "");
      appendLine(sb, "");
    }
    appendLine(sb, "## User Prompt");
    appendLine(sb, "");
    appendText(sb, snapshot.getPrompt());
    // The prompt is appended without a line break of its own, so one is added only when missing,
    // and then a blank line comes before the next heading.
    if (!snapshot.getPrompt().endsWith("\n")) {
      appendLine(sb, "");
    }
    appendLine(sb, "");
    appendLine(sb, "## Agent Output");
    appendLine(sb, "");
    appendLine(sb, "Repository: " + snapshot.getRepositoryPath());
    appendLine(sb, "$ " + ShellQuoter.quote(snapshot.getCommandLine()));
    appendLine(sb, "");
    // A null result means the interpreter could not parse the output, so raw lines are written and
    // the summary shows no usage or cost.
    AgentResponse result = interpret(snapshot.getInterpreter(), snapshot.getOutputLines());
    if (result != null) {
      for (AgentItem entry : (List<AgentItem>) result.getItems()) {
        appendEntry(sb, entry);
      }
    } else {
      appendLines(sb, snapshot.getOutputLines());
    }
    appendSummary(sb, snapshot, result);
    return sb.toString().stripTrailing();
  }

  @NotNull
  private static ReportSnapshot toSnapshot(@NotNull AgentSessionRecord record, @NotNull OutputInterpreterFactory interpreters) {
    return new ReportSnapshot(
        interpreters.create(record.getBackend()),
        record.getPreamble(),
        record.getPrompt(),
        record.getRepositoryPath(),
        record.getCommandLine(),
        record.getOutputLines(),
        record.getSessionId(),
        record.getStatus(),
        record.getExitCode(),
        record.getConversationId(),
        record.getErrorOutput()
    );
  }

  @Nullable
  private static AgentResponse interpret(@NotNull AgentOutputInterpreter interpreter, @NotNull List outputLines) {
    // Only IOException and UnsupportedOperationException become null; any other runtime exception
    // from the interpreter propagates out of format.
    try {
      return interpreter.interpret(outputLines);
    } catch (java.io.IOException | UnsupportedOperationException exception) {
      return null;
    }
  }

  private static void appendEntry(@NotNull StringBuilder sb, @NotNull AgentItem entry) {
    // Types not listed here fall to default and add nothing to the report.
    switch (entry) {
      case TextEntry item -> appendLine(sb, item.getText());
      case ErrorEntry item -> appendLine(sb, "[stderr] " + normalizeNewlines(item.getMessage()));
      // Only a stream named exactly "stderr" gets the prefix; any other name, including a
      // differently cased one, is written bare.
      case StreamEntry item -> {
        String prefix = "stderr".equals(item.getStreamName()) ? "[stderr] " : "";
        appendLine(sb, prefix + normalizeNewlines(item.getText()));
      }
      case ItemEntry item -> appendItem(sb, item);
      case MessageEntry message -> {
        if (!message.getText().isEmpty()) {
          appendText(sb, message.getText());
          if (!message.getText().endsWith("\n")) {
            appendLine(sb, "");
          }
        }
      }
      default -> {
      }
    }
  }

  private static void appendItem(@NotNull StringBuilder sb, @NotNull ItemEntry item) {
    switch (item.getItem()) {
      case MessageItem message -> {
        // Messages appear only at their completed stage, and each is followed by a blank line;
        // earlier stages are dropped.
        if (item.getStage() != LifecycleStage.COMPLETED) {
          return;
        }
        appendText(sb, message.getText());
        if (!message.getText().endsWith("\n")) {
          appendLine(sb, "");
        }
        appendLine(sb, "");
      }
      case ToolCallItem tool -> {
        // A running call shows only its input, prefixed by kind, so a COMMAND with input ls
        // becomes "$ ls"; finished calls show their output, the error note and the exit code
        // instead.
        if (tool.getStatus() == ItemStatus.IN_PROGRESS) {
          appendLine(sb, prefixFor(tool.getKind(), tool.getInput()));
          return;
        }
        if (!tool.getOutput().isEmpty()) {
          appendText(sb, tool.getOutput());
          if (!tool.getOutput().endsWith("\n")) {
            appendLine(sb, "");
          }
        }
        if (tool.isError()) {
          appendLine(sb, "Tool reported an error.");
        }
        // A null or zero exit code adds nothing; exit code 2 adds "Command exit code: 2".
        if (tool.getExitCode() != null && tool.getExitCode().intValue() != 0) {
          appendLine(sb, "Command exit code: " + tool.getExitCode());
        }
      }
      case IgnoredItem ignoredItem -> {
      }
    }
  }

  /**
   * Used when interpretation fails: each raw line is written in order, and stderr lines are
   * marked.
   */
  private static void appendLines(@NotNull StringBuilder sb, @NotNull List entries) {
    for (OutputLine entry : (List<OutputLine>) entries) {
      String prefix = entry.getStream() == StreamKind.STDERR ? "[stderr] " : "";
      appendLine(sb, prefix + normalizeNewlines(entry.getText()));
    }
  }

  private static void appendSummary(
      @NotNull StringBuilder sb,
      @NotNull ReportSnapshot snapshot,
      @Nullable AgentResponse result
  ) {
    // Nothing is summarized while the run is still going, so the report of a live run ends with
    // its output.
    if (!snapshot.getState().isFinished()) {
      return;
    }
    String summary = switch (snapshot.getState()) {
      // Reaching RUNNING throws, so this switch relies on isFinished having returned false for
      // that state.
      case RUNNING -> throw new IllegalStateException("Unexpected running snapshot");
      case COMPLETED -> "Agent finished successfully.";
      // With exit code 2 this reads "Agent finished with exit code 2."; without one, it reports a
      // failure to run, followed by the error output or an empty string.
      case FAILED -> snapshot.getExitCode() != null
          ? "Agent finished with exit code " + snapshot.getExitCode() + "."
          : "Failed to run Agent: " + nonNull(snapshot.getErrorOutput());
      case CANCELLED -> "Agent cancelled.";
    };
    appendLine(sb, summary);
    if (snapshot.getSessionId() != null) {
      appendLine(sb, "Session ID: " + snapshot.getSessionId());
    }
    appendLine(sb, "Conversation ID: " + snapshot.getConversationId());
    // Printed only when totals exist, for example "Usage: input=100, cached=20, output=5,
    // reasoning=0", plus ", cache-write=12" when 12 cache-write tokens are counted; cost is
    // checked separately below.
    if (result != null && result.getUsage() != null && result.getUsage().getTotals() != null) {
      appendLine(sb, "Usage: input=" + result.getUsage().getTotals().getInputTokens()
          + ", cached=" + result.getUsage().getTotals().getCachedTokens()
          + ", output=" + result.getUsage().getTotals().getOutputTokens()
          + ", reasoning=" + result.getUsage().getTotals().getReasoningTokens()
          + cacheWriteSuffix(result.getUsage().getTotals()));
    }
    if (result != null && result.getUsage() != null && result.getUsage().getCostUsd() != null) {
      appendLine(sb, "Cost: USD " + result.getUsage().getCostUsd());
    }
  }

  private static void appendLine(@NotNull StringBuilder sb, @NotNull String text) {
    sb.append(text);
    sb.append("\n");
  }

  /**
   * Adds no newline, unlike appendLine, so callers check the text's last character to decide
   * whether to end the line.
   */
  private static void appendText(@NotNull StringBuilder sb, @NotNull String text) {
    sb.append(normalizeNewlines(text));
  }

  @NotNull
  private static String normalizeNewlines(@NotNull String text) {
    // CRLF pairs are replaced before lone CRs, so "a", CR, LF, "b" yields a single newline rather
    // than two.
    return text.replace("\r\n", "\n").replace('\r', '\n');
  }

  @NotNull
  private static String prefixFor(@NotNull EntryKind kind, @NotNull String text) {
    return switch (kind) {
      case COMMAND -> "$ " + text;
      case TOOL -> text;
      case SUB_AGENT -> "Prompt: " + text;
    };
  }

  @NotNull
  private static String cacheWriteSuffix(@NotNull UsageTotals totals) {
    return totals.getCacheWriteTokens() > 0
        ? ", cache-write=" + totals.getCacheWriteTokens()
        : "";
  }

  @NotNull
  private static String nonNull(@Nullable String value) {
    return value != null ? value : "";
  }
}
