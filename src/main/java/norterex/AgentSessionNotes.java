/*
 * Converts agent session records to and from git-notes entries stored under refs/notes/ followed
 * by the agent namespace path and the conversation id. On the writing side, toNoteEntry summarises
 * the session's outcome and stores its identifiers, backend, branch, worktree flag and target
 * commits as string attributes. buildNoteEntries creates one note per target commit on the
 * conversation's ref. restoreAgent parses those attributes back and rejects missing or malformed
 * values with IOException. listAgents finds existing conversation refs in a ref snapshot.
 */
package norterex;

import java.io.IOException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentSessionNotes
{
    private static final @NotNull Logger log = LoggerFactory.getLogger("norterex.agent.notes");
    private static final @NotNull ContentKey agentNamespace = ContentKey.of("norterex/ai/agent");
    /**
     * The trailing slash means only refs nested below the namespace match, not a sibling whose
     * name merely starts with the same text.
     */
    private static final @NotNull String agentNotesRefPrefix = ("refs/notes/" + agentNamespace.getPath()) + "/";

    public static @NotNull NotesRefSet listAgents(@NotNull RefSnapshot refs)
    {
        LinkedHashMap<ContentKey, NotesRefDescriptor> allAgents = new LinkedHashMap<>();
        // Sorting by name makes the map's insertion order alphabetical, and putIfAbsent keeps the
        // first descriptor if two refs yield the same key.
        for (RefName name : refs.getRefs().stream().sorted(Comparator.comparing(entry -> entry.getName())).toList()) {
            if (name.getName().startsWith(agentNotesRefPrefix)) {
                // Strips "refs/notes/" so the key is the notes path relative to that root, the
                // same form notesRefOf produces.
                ContentKey ref = ContentKey.of(name.getName().substring("refs/notes/".length()));
                allAgents.putIfAbsent(ref, new NotesRefDescriptor("Agent", ref, null, null));
            }
        }
        return NotesRefSet.of(allAgents);
    }

    public static @NotNull ContentKey notesRefOf(@NotNull String conversationId)
    {
        return agentNamespace.resolve(conversationId);
    }

    public static @NotNull NoteEntry toNoteEntry(@NotNull AgentSessionRecord session, @NotNull OutputInterpreterFactory interpreters)
    {
        // The session id is written only once the session is finished, and null is passed
        // otherwise. Target commits are stored as one newline-joined string.
        return NoteEntry.of(describeResult(session, interpreters)).withKind("Agent").withAttribute("agent-session-id", session.isFinished() ? session.getSessionId() : null).withAttribute("agent-conversation-id", session.getConversationId()).withAttribute("agent-type", session.getBackend().getProviderId()).withAttribute("agent-execution-branch", session.getExecution().getBranch()).withAttribute("agent-managed-worktree", String.valueOf(session.isManagedWorktree())).withAttribute("agent-target-commits", joinLines(session.getTargetCommits()));
    }

    public static @Nullable RestoredAgentSession restoreAgent(@NotNull NoteCommit note, @NotNull BackendRegistry backendRegistry) throws IOException
    {
        NoteEntry entry = note.getNote().getEntry();
        String type = findNoteValue(entry, "agent-type");
        AgentBackend backend = backendRegistry.findBackend(type);
        // An unrecognised agent-type yields null rather than an exception, so callers must handle
        // the absent session.
        if (backend == null) {
            log.warn("Unknown agent backend '" + type + "'.");
            return null;
        }
        // The session id is optional because unfinished sessions do not write one. Every other
        // attribute is required and throws IOException when absent.
        return new RestoredAgentSession(findNoteValue(entry, "agent-session-id"), requireNoteValue(entry, "agent-conversation-id"), backend, requireNoteValue(entry, "agent-execution-branch"), parseBoolean(requireNoteValue(entry, "agent-managed-worktree"), "agent-managed-worktree"), parseTargetCommits(requireNoteValue(entry, "agent-target-commits")));
    }

    static @NotNull List<Note> buildNoteEntries(@NotNull AgentSessionRecord session)
    {
        // All notes for one conversation share a single UUID derived from the conversation id.
        return toCommitNotes(notesRefOf(session.getConversationId()), session.getTargetCommits(), uuidFor(session.getConversationId()));
    }

    private static @NotNull UUID uuidFor(@NotNull String key)
    {
        return FileNameEncoder.toUuid(key);
    }

    private static @NotNull List<Note> toCommitNotes(@NotNull ContentKey notesRef, @NotNull List<CommitId> targetCommits, @NotNull UUID noteUuid)
    {
        return targetCommits.stream().map(commit -> NoteWriter.create(notesRef, commit, "agent", noteUuid)).toList();
    }

    private static @NotNull String describeResult(@NotNull AgentSessionRecord session, @NotNull OutputInterpreterFactory interpreters)
    {
        // Unfinished sessions report their current status text; only finished ones are summarised
        // by their final status.
        if (!session.isFinished()) {
            return normalizeNewlines(session.getStatusText());
        }
        return switch (session.getStatus()) {
            // A finished session still marked RUNNING breaks the record's invariant and is
            // reported as an error.
            case RUNNING -> throw new IllegalStateException("Unexpected running snapshot");
            case COMPLETED -> extractOutput(session, interpreters);
            case FAILED -> describeFailure(session, "Agent failed.");
            case CANCELLED -> describeFailure(session, "Agent cancelled.");
        };
    }

    private static @NotNull String extractOutput(@NotNull AgentSessionRecord session, @NotNull OutputInterpreterFactory interpreters)
    {
        String reply = lastAgentReply(session.getBackend(), interpreters, session.getOutput());
        if (reply != null) {
            return reply;
        }
        // Fall back to the last non-blank standard output line.
        for (int i = session.getOutput().size() - 1; i >= 0; i--) {
            OutputLine output = session.getOutput().get(i);
            if (output.getStream() == StreamKind.STDOUT) {
                String text = normalizeNewlines(output.getText());
                if (!text.isBlank()) {
                    return text;
                }
            }
        }
        // Used only when neither the interpreted reply nor any STDOUT line has visible text.
        return "Agent finished successfully.";
    }

    private static @NotNull String describeFailure(@NotNull AgentSessionRecord session, @NotNull String fallback)
    {
        String errorMessage = session.getErrorMessage();
        if (errorMessage != null && !errorMessage.isBlank()) {
            return normalizeNewlines(errorMessage);
        }
        // Reached when there is no non-blank error message. For example, exit code 2 gives "Agent
        // finished with exit code 2.".
        if (session.getExitCode() != null) {
            return "Agent finished with exit code " + session.getExitCode() + ".";
        }
        return fallback;
    }

    private static @Nullable String lastAgentReply(@NotNull AgentBackend backend, @NotNull OutputInterpreterFactory interpreters, @NotNull List output)
    {
        try {
            // An IOException or UnsupportedOperationException while interpreting yields null,
            // which sends the caller to the raw STDOUT fallback.
            AgentResponse response = interpreters.create(backend).interpret(output);
            // Prefer the last completed message item, then the final result text.
            for (int i = response.getItems().size() - 1; i >= 0; i--) {
                if ((response.getItems().get(i) instanceof ItemEntry entry) && entry.getStage() == LifecycleStage.COMPLETED && (entry.getItem() instanceof MessageItem message)) {
                    String text = normalizeNewlines(message.getText());
                    if (!text.isBlank()) {
                        return text;
                    }
                }
            }
            // A missing result, or one without text, counts as no reply.
            if (response.getResult() == null || response.getResult().getText() == null) {
                return null;
            }
            String text = normalizeNewlines(response.getResult().getText());
            if (text.isBlank()) {
                return null;
            }
            return text;
        } catch (IOException | UnsupportedOperationException e) {
            return null;
        }
    }

    private static @NotNull String requireNoteValue(@NotNull NoteEntry entry, @NotNull String key) throws IOException
    {
        String value = findNoteValue(entry, key);
        if (value == null) {
            throw new IOException("Missing " + key);
        }
        return value;
    }

    private static @Nullable String findNoteValue(@NotNull NoteEntry entry, @NotNull String key) throws IOException
    {
        // An absent attribute is treated as missing but optional and yields null, while a present
        // but empty one is rejected as malformed.
        String value = entry.getAttribute(key);
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            throw new IOException("Missing " + key);
        }
        return value;
    }

    private static @NotNull String joinLines(@NotNull List<CommitId> values)
    {
        // For commits a and b this yields "a\nb". An empty list yields "", which restoreAgent
        // later rejects through findNoteValue.
        return values.stream().map(CommitId::asString).reduce((left, right) -> {
            return left + "\n" + right;
        }).orElse("");
    }

    private static @NotNull List parseTargetCommits(@NotNull String text) throws IOException
    {
        LinkedHashMap<String, CommitId> commitIdMap = new LinkedHashMap<>();
        // Blank lines are skipped and duplicate ids collapse to their first occurrence, keeping
        // the original order. Input containing no ids at all is an error.
        for (String line : text.split("\n")) {
            String value = line.trim();
            if (!value.isEmpty()) {
                commitIdMap.putIfAbsent(value, parseTargetCommit(value));
            }
        }
        if (commitIdMap.isEmpty()) {
            throw new IOException("Missing target commits");
        }
        return List.copyOf(commitIdMap.values());
    }

    private static @NotNull CommitId parseTargetCommit(@NotNull String value) throws IOException
    {
        // SHA-1 is tried before SHA-256, and a value matching neither format is rejected.
        if (CommitParsers.SHA1_FORMAT.matches(value)) {
            return CommitParsers.SHA1_FORMAT.parse(value);
        }
        if (CommitParsers.SHA256_FORMAT.matches(value)) {
            return CommitParsers.SHA256_FORMAT.parse(value);
        }
        throw new IOException("Invalid target commit: " + value);
    }

    private static boolean parseBoolean(@NotNull String value, @NotNull String key) throws IOException
    {
        // Only the exact lowercase strings produced by String.valueOf in toNoteEntry are accepted,
        // so "TRUE" or " true" fails.
        if ("true".equals(value)) {
            return true;
        }
        if ("false".equals(value)) {
            return false;
        }
        throw new IOException("Invalid " + key + ": " + value);
    }

    private static @NotNull String normalizeNewlines(@NotNull String output)
    {
        // CRLF is converted first so that it becomes one newline rather than two, then any lone CR
        // is converted, then trailing whitespace is trimmed. For example, "a\r\nb\r\n" becomes
        // "a\nb".
        return output.replace("\r\n", "\n").replace('\r', '\n').stripTrailing();
    }
}
