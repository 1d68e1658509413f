/*
 * Turns one agent run into an AgentRun with a list of transcript sections. toRun adds a
 * preparation and a prompt section, then either the interpreted output items or, when
 * interpretation throws or gives no response on non-empty output, the raw output lines, and a
 * terminal section once the state is finished. Each section takes the next number of a per-builder
 * counter, starting at 1.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TranscriptBuilder {
	private final List<Section> sections = new ArrayList<>();
	private long sequence;

	private TranscriptBuilder() {
	}

	@NotNull
	static AgentRun toRun(int index, @NotNull RunState state, @NotNull String prompt, @NotNull List<String> command,
	                      @NotNull Path workingTree, @NotNull List<OutputLine> output, @NotNull AgentOutputInterpreter session,
	                      @Nullable Integer exitCode, @Nullable String sessionId, @Nullable String errorMessage,
	                      @NotNull AgentBackend backend, @NotNull CodexSettingsValues settings, long elapsedMillis) {
		final TranscriptBuilder builder = new TranscriptBuilder();
		builder.add(LogEntryKind.PREPARATION, new PlainEvent(), List.of());
		builder.add(LogEntryKind.PROMPT, new PlainEvent(), lines(prompt));
		AgentResponse response;
		try {
			// Empty output skips interpretation; otherwise the interpreted output is passed with
			// the state to finishRunningItems.
			response = output.isEmpty() ? null : session.finishRunningItems(session.interpret(output), state);
		}
		catch (IOException | UnsupportedOperationException e) {
			// Only IOException and UnsupportedOperationException fall back to raw lines; other
			// runtime exceptions propagate.
			response = null;
		}
		if (response != null) {
			for (Object item : response.getItems()) {
				// Each item is cast to AgentItem, so any other object would throw
				// ClassCastException.
				builder.addItem((AgentItem) item);
			}
		}
		else if (!output.isEmpty()) {
			builder.add(LogEntryKind.RAW_OUTPUT, new PlainEvent(), output.stream().map(line -> new TranscriptLine(line.getText())).toList());
		}
		if (state.isFinished()) {
			builder.add(LogEntryKind.TERMINAL, new PlainEvent(), List.of());
		}
		// The error message, if any, becomes the run's only note.
		final List<String> notes = errorMessage != null ? List.of(errorMessage) : List.of();
		return new AgentRun(index, state, builder.sections, false, elapsedMillis, response != null ? response.getSummary() : null,
				notes, exitCode, sessionId, response != null ? response.getUsage() : null, workingTree.toString(), command, null,
				backend, new RunModels(settings.getModel(), settings.getReasoningEffort()));
	}

	private void addItem(@NotNull AgentItem item) {
		switch (item) {
			case ItemEntry entry -> addEntry(entry);
			case TextEntry text -> add(LogEntryKind.STREAM_OUTPUT, new StreamEvent("stdout"), lines(text.getText()));
			case ErrorEntry error -> add(LogEntryKind.STREAM_OUTPUT, new StreamEvent("stderr"), lines(error.getMessage()));
			case StreamEntry stream -> add(LogEntryKind.STREAM_OUTPUT, new StreamEvent(stream.getStreamName()), lines(stream.getText()));
			// Uses the current counter, the previous section's number, since add increments it
			// afterwards: after preparation and prompt the first such message is message-2 in
			// section 3.
			case MessageEntry message -> add(LogEntryKind.MODEL_OUTPUT, new MessageEvent("message-" + sequence), lines(message.getText()));
			// Other item kinds add no section.
			default -> {
			}
		}
	}

	private void addEntry(@NotNull ItemEntry entry) {
		switch (entry.item()) {
			case MessageItem message -> add(LogEntryKind.MODEL_OUTPUT, new MessageEvent(message.id()), lines(message.text()));
			case ToolCallItem call -> add(LogEntryKind.TOOL_CALL,
					new ToolCallEvent(call.id(), call.kind(), call.fallbackText(), call.input(), call.exitCode(), call.status(), call.isError()),
					lines(call.output()));
			// Steering activities get their own section kind, all other ignored items become
			// activity sections, and null text is read as empty.
			case IgnoredItem activity -> add(activity.kind() == ItemKind.STEERING ? LogEntryKind.STEERING : LogEntryKind.ACTIVITY,
					new ActivityEvent(activity.id(), activity.kind(), activity.title(), activity.status()),
					lines(activity.text() != null ? activity.text() : ""));
			default -> {
			}
		}
	}

	private void add(@NotNull LogEntryKind kind, @NotNull SessionEvent payload, @NotNull List<TranscriptLine> lines) {
		// Pre-increment numbers sections from 1.
		sections.add(new Section(kind, ++sequence, payload, lines, Omission.NONE, false));
	}

	@NotNull
	private static List<TranscriptLine> lines(@NotNull String text) {
		// Empty text gives no lines; otherwise endings are normalized and split with limit -1 so
		// trailing empty lines stay, e.g. "a\n" gives "a" and "".
		return text.isEmpty() ? List.of() : Arrays.stream(TextUtil.normalize(text).split("\n", -1)).map(TranscriptLine::new).toList();
	}
}
