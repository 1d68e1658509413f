/*
 * Tests how DisplayModelBuilder turns a conversation into display rows, and how CommitLinks
 * handles commit hashes in markdown. Each conversation is built by hand with one run. Its sections
 * start with a preparation and a prompt section, followed by the sections a test passes, each with
 * a rising sequence number. The tests check row order and ids, grouping of tool calls that follow
 * one another, collapsing of long growing rows past a line limit, and that a user's expansion
 * survives a rebuild.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DisplayModelTest {
	private static final AgentRegistry AGENTS = AgentRegistry.defaults();
	/**
	 * Counter giving each section built in one test a unique, increasing sequence number.
	 */
	private long sequence;

	@Test
	void ordersRowsAndGroupsToolUses() {
		final Conversation conversation = conversation(RunState.COMPLETED,
				section(LogEntryKind.TOOL_CALL, tool("t1", "bash -lc 'ls'"), "a.txt"),
				section(LogEntryKind.TOOL_CALL, tool("t2", "bash -lc 'pwd'"), "/repo"),
				section(LogEntryKind.MODEL_OUTPUT, new MessageEvent("m1"), "Done."),
				section(LogEntryKind.TERMINAL, new PlainEvent()));
		// No previous model, a line limit of 10 and grouping on.
		final DisplayModel grouped = DisplayModelBuilder.buildModelWithOptions(conversation, null, 10, true);
		// With grouping on, t2 is merged into t1's row, whose command then reads "2 commands". The
		// first three rows come from the preparation and prompt sections.
		assertEquals(List.of("launch-parameters", "prompt", "launcher", "tool:t1", "assistant:m1", "terminal"), ids(grouped));
		assertEquals("2 commands", grouped.rows().get(3).command());
		// The final model output is expanded and counts as the outcome row, while the terminal row
		// stays collapsed.
		assertTrue(grouped.rows().get(4).isExpanded());
		assertTrue(DisplayModelBuilder.isOutcomeRow(grouped.rows().get(4)));
		assertFalse(grouped.rows().get(5).isExpanded());
		final DisplayModel separate = DisplayModelBuilder.buildModelWithOptions(conversation, null, 10, false);
		assertEquals(List.of("launch-parameters", "prompt", "launcher", "tool:t1", "tool:t2", "assistant:m1", "terminal"), ids(separate));
	}

	@Test
	void collapsesAGrowingRowPastTheLimitAndKeepsUserExpansion() {
		final String twelveLines = String.join("\n", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12");
		final Conversation running = conversation(RunState.RUNNING,
				section(LogEntryKind.ACTIVITY, new ActivityEvent("r1", ItemKind.REASONING, "Reasoning", ItemStatus.IN_PROGRESS), twelveLines));
		final DisplayModel limited = DisplayModelBuilder.buildModelWithOptions(running, null, 10, true);
		// A running conversation ends with a "working" row after its sections.
		assertEquals(List.of("launch-parameters", "prompt", "launcher", "reasoning:r1", "working"), ids(limited));
		// Twelve lines exceed the limit of 10, so the row is collapsed; with a limit of 0 it stays
		// expanded.
		assertFalse(limited.rows().get(3).isExpanded());
		assertTrue(DisplayModelBuilder.buildModelWithOptions(running, null, 0, true).rows().get(3).isExpanded());

		final List<DisplayRow> rows = new ArrayList<>(limited.rows());
		// The prompt row is marked expanded and the old model is passed back, so the rebuild must
		// keep that choice.
		rows.set(1, rows.get(1).withExpansion(ExpansionState.EXPANDED, false));
		final DisplayModel rebuilt = DisplayModelBuilder.buildModelWithOptions(running, new DisplayModel(rows, 10), 10, true);
		assertTrue(rebuilt.rows().get(1).isExpanded());
	}

	@Test
	void linksCommitHashesOutsideCodeAndUrls() {
		// A bare run of eight hex digits is linked. A code span holding a hash and a word becomes
		// a link with that text.
		assertEquals("see [abcdef12](norterex://selectCommit?abcdef12) now", CommitLinks.linkifyMarkdown("see abcdef12 now"));
		assertEquals("[abcdef12 fix](norterex://selectCommit?abcdef12)", CommitLinks.linkifyMarkdown("`abcdef12 fix`"));
		// Hashes inside fenced code, bare URLs and link targets stay untouched, and so do runs of
		// seven and of fourteen digits.
		for (String untouched : List.of("```\nabcdef12\n```", "https://host/abcdef12", "[x](https://h/abcdef12)", "abcdef1", "abcdef12345678")) {
			assertEquals(untouched, CommitLinks.linkifyMarkdown(untouched));
		}
		assertEquals("abcdef12", CommitLinks.extractCommitHash("norterex://selectCommit?abcdef12"));
		assertNull(CommitLinks.extractCommitHash("https://example.org"));
	}

	private Conversation conversation(RunState state, Section... sections) {
		final AgentBackend agent = (AgentBackend) AGENTS.getBackends().getFirst();
		final List<Section> all = new ArrayList<>(List.of(section(LogEntryKind.PREPARATION, new PlainEvent()),
				section(LogEntryKind.PROMPT, new PlainEvent(), "Do it")));
		all.addAll(Arrays.asList(sections));
		final AgentRun run = new AgentRun(1, state, all, false, 0, null, List.of(), null, null, null, "/repo", List.of("agent"),
				null, agent, new RunModels("model", "high"));
		return new Conversation(new ConversationData("c1", List.of(run), false), AGENTS, "agent/x");
	}

	private Section section(LogEntryKind kind, SessionEvent payload, String... lines) {
		// The counter is incremented before use, so the first section gets sequence 1.
		return new Section(kind, ++sequence, payload, Arrays.stream(lines).map(TranscriptLine::new).toList(), Omission.NONE, false);
	}

	private static ToolCallEvent tool(String id, String command) {
		return new ToolCallEvent(id, EntryKind.COMMAND, "", command, 0, ItemStatus.COMPLETED, false);
	}

	private static List<String> ids(DisplayModel model) {
		return model.rows().stream().map(DisplayRow::id).toList();
	}
}
