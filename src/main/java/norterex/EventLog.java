/*
 * Records one live run in a conversation's storage. Each output line is appended as JSON to the
 * run's own file. Each update rewrites the shared runs list and the overview under a storage lock.
 * The writer opens at construction, truncating any existing run file, and close must be called to
 * release it.
 */
package norterex;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** Records a live run into its conversation's storage: output lines, the run list and the overview. */
final class EventLog implements Closeable {

    private final @NotNull AgentFileSystem storage;
    private final @NotNull LockGuardFactory lockGuards;
    private final @NotNull ContentKey file;
    private final @NotNull AgentTextWriter writer;
    private @NotNull RunRecord run;

    EventLog(@NotNull AgentFileSystem storage, @NotNull AgentSessionRecord record, @NotNull LockGuardFactory lockGuards) throws IOException {
        this.storage = storage;
        this.lockGuards = lockGuards;
        // The run file name comes from the prompt index, so two logs for the same prompt index
        // write the same file.
        this.file = ContentKey.of(AgentSessionStore.runFileName(record.getPromptIndex()));
        this.run = AgentSessionStore.newRun(file.getPath(), record);
        this.writer = storage.newWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    void append(@NotNull OutputLine line) throws IOException {
        // One JSON object per line, stamped with the line's own millis and written while the
        // storage lock is held.
        StorageLocks.runLocked(storage, () -> writer.writeLine(
                AgentSessionStore.streamLineToJson(line, line.millis()).toJSONString()));
    }

    @SuppressWarnings("unchecked")
    void update(@NotNull AgentSessionRecord record) throws IOException {
        StorageLocks.runLocked(storage, () -> {
            // Does nothing when the storage root is gone or a delete-pending marker exists, so a
            // conversation being deleted gets no new runs or overview files.
            if (!storage.isDirectory(ContentKey.ROOT) || storage.exists(AgentSessionStore.DELETE_PENDING_FILE)) {
                return;
            }
            // The lock guard is taken inside runLocked, and both are held while the runs file and
            // overview are read and rewritten.
            try (LockGuard ignored = lockGuards.lock(storage)) {
                run = AgentSessionStore.updateRun(run, record);
                final JSONArray runs = new JSONArray();
                String prompt = run.getPrompt();
                if (storage.isRegularFile(AgentSessionStore.RUNS_FILE)) {
                    for (Object entry : JsonFields.getRequired(AgentSessionStore.parseJsonObject(
                            storage.readString(AgentSessionStore.RUNS_FILE, StandardCharsets.UTF_8)), "runs", JSONArray.class)) {
                        // Keeps every stored run except the one for this file, and the fresh entry
                        // is appended below. Repeated updates therefore replace this run rather
                        // than duplicate it. Example: [a, this, b] becomes [a, b, this'].
                        if (entry instanceof JSONObject json && !file.getPath().equals(json.get("file"))) {
                            runs.add(json);
                        }
                    }
                }
                // An existing overview's prompt is kept; the run's prompt is used only when no
                // overview file exists yet.
                if (storage.isRegularFile(AgentSessionStore.OVERVIEW_FILE)) {
                    prompt = JsonFields.getRequired(AgentSessionStore.parseJsonObject(
                            storage.readString(AgentSessionStore.OVERVIEW_FILE, StandardCharsets.UTF_8)), "prompt", String.class);
                }
                runs.add(AgentSessionStore.runToJson(run));
                final JSONObject json = new JSONObject();
                json.put("runs", runs);
                storage.writeString(AgentSessionStore.RUNS_FILE, json.toJSONString(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                // The overview takes the conversation id from the record and every other field
                // from the updated run.
                AgentSessionStore.writeConversation(storage, AgentSessionStore.OVERVIEW_FILE, new ConversationRecord(
                        record.getConversationId(), prompt, run.getBackend(), run.getSettings(), run.getSessionId(),
                        run.getExecutionBranch(), run.isManagedWorktree(), run.getTargetCommits(), run.getState(),
                        run.getTimestampMillis()));
            }
        });
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
