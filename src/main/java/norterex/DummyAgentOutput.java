/*
 * Parses the agent's stdout lines into an AgentResponse. prefixOf finds the matching prefix, and
 * interpret walks the lines in order while keeping the session id, the last error, the open
 * command with its collected output, and the message text being built. Consecutive message lines
 * join into one message item, which is closed when any other prefixed line arrives or at the end.
 * getHandler and describe use the same prefix test to mark lines as handled and to give a short
 * display text.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the Dummy agent's output: stdout lines starting with one of the prefixes below; other lines are
 * not part of the answer.
 */
final class DummyAgentOutput {
	static final String SESSION = "session ";
	static final String COMMAND = "command ";
	static final String OUTPUT = "output ";
	static final String EXIT = "exit ";
	static final String MESSAGE = "message ";
	static final String ERROR = "error ";
	private static final List<String> PREFIXES = List.of(SESSION, COMMAND, OUTPUT, EXIT, MESSAGE, ERROR);

	private DummyAgentOutput() {
	}

	@NotNull
	static AgentResponse interpret(@NotNull List lines) {
		List<AgentItem> items = new ArrayList<>();
		String sessionId = null;
		String error = null;
		MessageItem lastMessage = null;
		StringBuilder message = null;
		ToolCallItem command = null;
		StringBuilder output = new StringBuilder();
		// Sequence of the latest prefixed line; it goes into item ids and is reused for a message
		// still open at the end.
		long sequence = 0;
		for (OutputLine line : (List<OutputLine>) lines) {
			String prefix = prefixOf(line);
			if (prefix == null) {
				continue;
			}
			// Text after the prefix; e.g. "exit 0" gives "0".
			String text = line.getText().substring(prefix.length());
			sequence = line.getSequence();
			// A non-message line closes the message built so far, so a message interrupted by a
			// command becomes two items.
			if (message != null && !prefix.equals(MESSAGE)) {
				lastMessage = addMessage(items, sequence, message);
				message = null;
			}
			switch (prefix) {
				case SESSION -> sessionId = text;
				case COMMAND -> {
					// A command is reported as in progress at once, and its output buffer is reset
					// so that later output lines belong to the latest command.
					command = new ToolCallItem("command-" + sequence, EntryKind.COMMAND, text, text, "", null, ItemStatus.IN_PROGRESS, false);
					output.setLength(0);
					items.add(new ItemEntry(sequence, LifecycleStage.UPDATED, command));
				}
				case OUTPUT -> output.append(text).append('\n');
				case EXIT -> {
					// An exit line with no open command is dropped.
					if (command != null) {
						int exitCode = parseExitCode(text);
						// The completed item keeps the command's id, so both entries refer to the
						// same call; a non-zero or unreadable exit code marks it failed.
						items.add(new ItemEntry(sequence, LifecycleStage.COMPLETED, new ToolCallItem(command.id(), command.kind(), command.fallbackText(), command.input(),
								output.toString(), exitCode, exitCode == 0 ? ItemStatus.COMPLETED : ItemStatus.FAILED, exitCode != 0)));
						command = null;
					}
				}
				case MESSAGE -> message = message == null ? new StringBuilder(text) : message.append('\n').append(text);
				// Only ERROR reaches this branch; a later error line replaces an earlier one.
				default -> error = text;
			}
		}
		if (message != null) {
			lastMessage = addMessage(items, sequence, message);
		}
		// The error flag in the metadata is set whenever an error line was seen.
		return new AgentResponse(sessionId, new AgentResponse.Metadata(null, error, error != null, lastMessage, null), items);
	}

	@NotNull
	static LineHandler getHandler() {
		return line -> prefixOf(line) != null ? LineResult.HANDLED : LineResult.SKIPPED;
	}

	@Nullable
	static String describe(@NotNull OutputLine line) {
		String prefix = prefixOf(line);
		if (MESSAGE.equals(prefix) || ERROR.equals(prefix)) {
			return line.getText().substring(prefix.length());
		}
		// Commands are shown with a "$ " prefix; session, output and exit lines have no
		// description.
		return COMMAND.equals(prefix) ? "$ " + line.getText().substring(prefix.length()) : null;
	}

	@Nullable
	private static String prefixOf(@NotNull OutputLine line) {
		// Lines on other streams never count, whatever their text.
		if (line.getStream() != StreamKind.STDOUT) {
			return null;
		}
		for (String prefix : PREFIXES) {
			if (line.getText().startsWith(prefix)) {
				return prefix;
			}
		}
		return null;
	}

	@NotNull
	private static MessageItem addMessage(@NotNull List<AgentItem> items, long sequence, @NotNull StringBuilder text) {
		MessageItem message = new MessageItem("message-" + sequence, text.toString());
		items.add(new ItemEntry(sequence, LifecycleStage.COMPLETED, message));
		return message;
	}

	private static int parseExitCode(@NotNull String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			// An unparsable exit code becomes -1, which interpret treats as a failure.
			return -1;
		}
	}
}
