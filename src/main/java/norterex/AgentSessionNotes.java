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
    private static final @NotNull String agentNotesRefPrefix = ("refs/notes/" + agentNamespace.getPath()) + "/";

    public static @NotNull NotesRefSet listAgents(@NotNull RefSnapshot importManager)
    {
        LinkedHashMap<ContentKey, NotesRefDescriptor> allAgents = new LinkedHashMap<>();
        for (RefName o : (List<RefName>) importManager.getRefs().stream().sorted(Comparator.comparing(entry -> entry.getName())).toList()) {
            if (o.getName().startsWith(agentNotesRefPrefix)) {
                ContentKey ref = ContentKey.of(o.getName().substring("refs/notes/".length()));
                allAgents.putIfAbsent(ref, new NotesRefDescriptor("Agent", ref, null, null));
            }
        }
        NotesRefSet bhtA = NotesRefSet.of(allAgents);
        return bhtA;
    }

    public static @NotNull ContentKey parseAgentRef(@NotNull String agentName)
    {
        ContentKey contentKeyD = agentNamespace.resolve(agentName);
        return contentKeyD;
    }

    public static @NotNull HashUtil2 toNoteEntry(@NotNull AgentSessionRecord session, @NotNull ContextFactory controlFactory)
    {
        HashUtil2 entryA = HashUtil2.of(describeResult(session, controlFactory)).withKind("Agent").withAttribute("agent-session-id", session.isFinished() ? session.getSessionId() : null).withAttribute("agent-conversation-id", session.getConversationId()).withAttribute("agent-type", session.getBackend().getProviderId()).withAttribute("agent-execution-branch", session.getExecution().getBranch()).withAttribute("agent-managed-worktree", String.valueOf(session.isManagedWorktree())).withAttribute("agent-target-commits", joinLines(session.getTargetCommits()));
        return entryA;
    }

    public static @Nullable RestoredAgentSession restoreAgent(@NotNull NoteCommit note, @NotNull BackendRegistry backendRegistry) throws IOException
    {
        HashUtil2 entry = note.getNote().getEntry();
        String type = findNoteValue(entry, "agent-type");
        AgentBackend backend = backendRegistry.findBackend(type);
        if (backend == null) {
            log.warn("Unknown agent backend '" + type + "'.");
            return null;
        }
        return new RestoredAgentSession(findNoteValue(entry, "agent-session-id"), requireNoteValue(entry, "agent-conversation-id"), backend, requireNoteValue(entry, "agent-execution-branch"), parseBoolean(requireNoteValue(entry, "agent-managed-worktree"), "agent-managed-worktree"), parseTargetCommits(requireNoteValue(entry, "agent-target-commits")));
    }

    static @NotNull List<Note> buildNoteEntries(@NotNull AgentSessionRecord session)
    {
        return toCommitNotes(parseAgentRef(session.getConversationId()), session.getTargetCommits(), uuidFor(session.getConversationId()));
    }

    private static @NotNull UUID uuidFor(@NotNull String key)
    {
        UUID uUIDA = FileNameEncoder.toUuid(key);
        return uUIDA;
    }

    private static @NotNull List<Note> toCommitNotes(@NotNull ContentKey notesRef, @NotNull List<CommitId> targetCommits, @NotNull UUID noteUuid)
    {
        List<Note> listStream = targetCommits.stream().map(commit -> NoteWriter.create(notesRef, commit, "agent", noteUuid)).toList();
        return listStream;
    }

    private static @NotNull String describeResult(@NotNull AgentSessionRecord session, @NotNull ContextFactory controlFactory)
    {
        if (!session.isFinished()) {
            return normalizeNewlines(session.getStatusText());
        }
        String strA = (String) switch (session.getStatus()) {
            case RUNNING -> throw new IllegalStateException("Unexpected running snapshot");
            case COMPLETED -> extractOutput(session, controlFactory);
            case FAILED -> describeFailure(session, "Agent failed.");
            case CANCELLED -> describeFailure(session, "Agent cancelled.");
        };
        return strA;
    }

    private static @NotNull String extractOutput(@NotNull AgentSessionRecord session, @NotNull ContextFactory controlFactory)
    {
        String reply = lastAgentReply(session.getBackend(), controlFactory, session.getOutput());
        if (reply != null) {
            return reply;
        }
        // Fall back to the last non-blank standard output line.
        for (int i = session.getOutput().size() - 1; i >= 0; i--) {
            OutputLine output = (OutputLine) session.getOutput().get(i);
            if (output.getStream() == StreamKind.STDOUT) {
                String strNormalizeNewlines = normalizeNewlines(output.getText());
                if (!strNormalizeNewlines.isBlank()) {
                    return strNormalizeNewlines;
                }
            }
        }
        return "Agent finished successfully.";
    }

    private static @NotNull String describeFailure(@NotNull AgentSessionRecord session, @NotNull String fallback)
    {
        String strH = session.getErrorMessage();
        if (strH != null && !strH.isBlank()) {
            return normalizeNewlines(strH);
        }
        if (session.getExitCode() != null) {
            String str = "Agent finished with exit code " + session.getExitCode() + ".";
            return str;
        }
        return fallback;
    }

    private static @Nullable String lastAgentReply(@NotNull AgentBackend backend, @NotNull ContextFactory controlFactory, @NotNull List output)
    {
        try {
            AgentResponse response = controlFactory.create(backend).execute(output);
            // Prefer the last completed message item, then the final result text.
            for (int i = response.getItems().size() - 1; i >= 0; i--) {
                if ((response.getItems().get(i) instanceof ItemEntry entry) && entry.getStage() == LifecycleStage.COMPLETED && (entry.getItem() instanceof MessageItem message)) {
                    String strNormalizeNewlines = normalizeNewlines(message.getText());
                    if (!strNormalizeNewlines.isBlank()) {
                        return strNormalizeNewlines;
                    }
                }
            }
            if (response.getResult() == null || response.getResult().getText() == null) {
                return null;
            }
            String strNormalizeNewlines2 = normalizeNewlines(response.getResult().getText());
            if (strNormalizeNewlines2.isBlank()) {
                return null;
            }
            return strNormalizeNewlines2;
        } catch (IOException | UnsupportedOperationException e) {
            return null;
        }
    }

    private static @NotNull String requireNoteValue(@NotNull HashUtil2 entry, @NotNull String key) throws IOException
    {
        String value = findNoteValue(entry, key);
        if (value == null) {
            throw new IOException("Missing " + key);
        }
        return value;
    }

    private static @Nullable String findNoteValue(@NotNull HashUtil2 entry, @NotNull String key) throws IOException
    {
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
        String strA = (String) values.stream().map(CommitId::asString).reduce((left, right) -> {
            return left + "\n" + right;
        }).orElse("");
        return strA;
    }

    private static @NotNull List parseTargetCommits(@NotNull String note) throws IOException
    {
        LinkedHashMap<String, CommitId> commitIdMap = new LinkedHashMap<>();
        String[] strArrSplit = note.split("\n");
        for (String str : strArrSplit) {
            String valueTrim = str.trim();
            if (!valueTrim.isEmpty()) {
                commitIdMap.putIfAbsent(valueTrim, parseTargetCommit(valueTrim));
            }
        }
        if (commitIdMap.isEmpty()) {
            throw new IOException("Missing target commits");
        }
        List listCopyOf = List.copyOf(commitIdMap.values());
        return listCopyOf;
    }

    private static @NotNull CommitId parseTargetCommit(@NotNull String note) throws IOException
    {
        if (CommitParsers.PRIMARY_FORMAT.matches(note)) {
            CommitId commitIdA_2 = CommitParsers.PRIMARY_FORMAT.parse(note);
            return commitIdA_2;
        }
        if (CommitParsers.ALTERNATE_FORMAT.matches(note)) {
            CommitId commitIdA_22 = CommitParsers.ALTERNATE_FORMAT.parse(note);
            return commitIdA_22;
        }
        throw new IOException("Invalid target commit: " + note);
    }

    private static boolean parseBoolean(@NotNull String note, @NotNull String key) throws IOException
    {
        if ("true".equals(note)) {
            return true;
        }
        if ("false".equals(note)) {
            return false;
        }
        throw new IOException("Invalid " + key + ": " + note);
    }

    private static @NotNull String normalizeNewlines(@NotNull String output)
    {
        String strStripTrailing = output.replace("\r\n", "\n").replace('\r', '\n').stripTrailing();
        return strStripTrailing;
    }
}
