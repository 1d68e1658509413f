/*
 * Turns the lines of one Codex run into an AgentResponse. Only stdout lines that parse as JSON
 * objects count, and each is dispatched on its method field. Item notifications become entries
 * stamped with the line's sequence, token usage keeps the latest totals, and errors come from
 * error replies or failed turns. The helpers replace missing or mistyped JSON values with empty
 * objects, arrays or strings, or with zero, so lookups on partial messages do not fail.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Reads what {@code codex app-server} wrote to stdout: the thread id, the items it reported started and
 * completed (agent messages, command executions, file changes with their diffs, ...), the token usage and
 * how the turn ended.
 */
final class CodexOutputParser {
	private CodexOutputParser() {
	}

	@NotNull
	static AgentResponse parseResponse(@NotNull List<OutputLine> lines) {
		List<AgentItem> items = new ArrayList<>();
		String threadId = null;
		String error = null;
		MessageItem result = null;
		AgentUsage usage = null;
		Object promptId = null;
		for (OutputLine line : lines) {
			JSONObject message = parse(line);
			if (message == null) {
				continue;
			}
			JSONObject params = object(message.get("params"));
			// A reply carrying result.thread.id sets the thread id; later ones replace earlier
			// ones.
			JSONObject thread = object(object(message.get("result")).get("thread"));
			if (thread.get("id") instanceof String id) {
				threadId = id;
			}
			if (message.get("error") instanceof JSONObject failure) {
				// An error object without a message still counts: error becomes "" and the
				// response is marked failed, since only null means no error.
				error = text(failure.get("message"));
			}
			String method = text(message.get("method"));
			switch (method) {
				case "item/started", "item/completed" -> {
					JSONObject item = object(params.get("item"));
					// The first userMessage item is taken as the prompt and its id is remembered,
					// so both its started and completed notifications are skipped. User messages
					// with any other id go on as steering entries.
					if ("userMessage".equals(item.get("type")) && (promptId == null || promptId.equals(item.get("id")))) {
						promptId = item.get("id");
						continue;
					}
					ResponseItem converted = convert(item);
					// Agent messages are recorded only when completed, and the last completed one
					// becomes the result.
					if (converted instanceof MessageItem && method.equals("item/started")) {
						continue;
					}
					if (converted instanceof MessageItem agentMessage) {
						result = agentMessage;
					}
					// A started item is stored as an update and a completed one as final.
					items.add(new ItemEntry(line.getSequence(), method.equals("item/started") ? LifecycleStage.UPDATED : LifecycleStage.COMPLETED, converted));
				}
				case "thread/tokenUsage/updated" -> {
					JSONObject total = object(object(params.get("tokenUsage")).get("total"));
					// Each notification replaces the previous totals; missing counts read as 0.
					usage = new AgentUsage(new UsageTotals(number(total.get("inputTokens")), number(total.get("cachedInputTokens")),
							number(total.get("outputTokens")), number(total.get("reasoningOutputTokens")),
							number(total.get("cacheWriteInputTokens"))), null);
				}
				case "turn/completed" -> {
					JSONObject turn = object(params.get("turn"));
					if ("failed".equals(turn.get("status"))) {
						error = text(object(turn.get("error")).get("message"));
					}
				}
				default -> {
				}
			}
		}
		return new AgentResponse(threadId, new AgentResponse.Metadata(null, error, error != null, result, usage), items);
	}

	@NotNull
	static LineHandler createLineHandler() {
		// Every stdout line holding a JSON object is handled, whatever its method.
		return line -> parse(line) != null ? LineResult.HANDLED : LineResult.SKIPPED;
	}

	/** A line's text for a reader: an agent message or the command Codex runs; null for others. */
	@Nullable
	static String describeLine(@NotNull OutputLine line) {
		JSONObject message = parse(line);
		if (message == null || !"item/completed".equals(message.get("method")) && !"item/started".equals(message.get("method"))) {
			return null;
		}
		JSONObject item = object(object(message.get("params")).get("item"));
		return switch (text(item.get("type"))) {
			// Agent text is shown once, on completion, and a command once, at its start, prefixed
			// with "$ ".
			case "agentMessage" -> "item/completed".equals(message.get("method")) ? text(item.get("text")) : null;
			case "commandExecution" -> "item/started".equals(message.get("method")) ? "$ " + text(item.get("command")) : null;
			default -> null;
		};
	}

	@NotNull
	private static ResponseItem convert(@NotNull JSONObject item) {
		String id = text(item.get("id"));
		// Failed and declined both count as failure; any other or missing status counts as
		// completed.
		ItemStatus status = switch (text(item.get("status"))) {
			case "inProgress" -> ItemStatus.IN_PROGRESS;
			case "failed", "declined" -> ItemStatus.FAILED;
			default -> ItemStatus.COMPLETED;
		};
		return switch (text(item.get("type"))) {
			case "agentMessage" -> new MessageItem(id, text(item.get("text")));
			case "commandExecution" -> {
				String command = text(item.get("command"));
				Integer exitCode = item.get("exitCode") instanceof Number code ? code.intValue() : null;
				// The failure flag is set for a failed status or a non-zero exit code. So exit
				// code 2 with status completed is still marked failed, while a missing exit code
				// alone is not.
				yield new ToolCallItem(id, EntryKind.COMMAND, command, command, text(item.get("aggregatedOutput")), exitCode, status,
						status == ItemStatus.FAILED || exitCode != null && exitCode != 0);
			}
			case "fileChange" -> {
				StringBuilder changes = new StringBuilder();
				for (Object change : array(item.get("changes"))) {
					// One line per change: the kind's type, a space and the path, so kind type X
					// at path p gives "X p\n".
					changes.append(text(object(object(change).get("kind")).get("type"))).append(' ').append(text(object(change).get("path"))).append('\n');
				}
				yield new IgnoredItem(id, ItemKind.FILE_CHANGE, "Edited", status, changes.toString());
			}
			case "userMessage" -> new IgnoredItem(id, ItemKind.STEERING, "Steering", ItemStatus.COMPLETED, joinTexts(item.get("content")));
			case "reasoning" -> new IgnoredItem(id, ItemKind.REASONING, "Reasoning", status, joinTexts(item.get("summary")));
			case "plan" -> new IgnoredItem(id, ItemKind.PLAN_UPDATE, "Plan", status, text(item.get("text")));
			case "webSearch" -> new IgnoredItem(id, ItemKind.WEB_SEARCH, "Web search", status, text(item.get("query")));
			case "mcpToolCall" -> new IgnoredItem(id, ItemKind.MCP_TOOL, text(item.get("server")) + ": " + text(item.get("tool")), status, null);
			case "contextCompaction" -> new IgnoredItem(id, ItemKind.CONTEXT_COMPACTION, "Context compacted", status, null);
			default -> new IgnoredItem(id, ItemKind.OTHER, text(item.get("type")), status, null);
		};
	}

	@Nullable
	private static JSONObject parse(@NotNull OutputLine line) {
		// Stderr lines, and stdout text that is not a JSON object, both yield null.
		return line.getStream() == StreamKind.STDOUT && JSONValue.parse(line.getText()) instanceof JSONObject message ? message : null;
	}

	@NotNull
	private static String joinTexts(@Nullable Object values) {
		StringBuilder text = new StringBuilder();
		for (Object value : array(values)) {
			// Parts are joined with newlines; object parts give their text field, and other parts
			// their string form.
			text.append(text.isEmpty() ? "" : "\n").append(value instanceof JSONObject part ? text(part.get("text")) : text(value));
		}
		return text.toString();
	}

	@NotNull
	private static JSONObject object(@Nullable Object value) {
		return value instanceof JSONObject object ? object : new JSONObject();
	}

	@NotNull
	private static JSONArray array(@Nullable Object value) {
		return value instanceof JSONArray array ? array : new JSONArray();
	}

	@NotNull
	private static String text(@Nullable Object value) {
		// Never null, so the string switches above cannot throw on a missing field.
		return value != null ? value.toString() : "";
	}

	private static long number(@Nullable Object value) {
		return value instanceof Number number ? number.longValue() : 0L;
	}
}
