/*
 * Stores an agent session as JSON files under one storage root: the pending or recorded prompt
 * request, a list of steering prompts, a conversation overview, a run manifest and one JSON-lines
 * output file per run. Each reader first checks the root and the delete-pending marker without a
 * lock. It then repeats the marker check inside StorageLocks, calls StorageRecovery.recover and
 * only then parses a file, returning null or an empty list when something is absent. Writers
 * overwrite a whole file with CREATE and TRUNCATE_EXISTING. Each ...ToJson method and its matching
 * ...FromJson or parse method share the same key names, so a record written here can be read back
 * here.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class AgentSessionStore {
    private static final Logger log = LoggerFactory.getLogger("norterex.agent.store");

    private static final ContentKey ROOT_DIR = ContentKey.ROOT;
    /**
     * Conversation summary that loadConversation reads; loadSession falls back to the newest run
     * when this file is absent or unusable.
     */
    static final ContentKey OVERVIEW_FILE = ContentKey.of("overview.json");
    /**
     * Run manifest in the form {"runs":[...]}, written by writeRunList and read by
     * readRunManifest.
     */
    static final ContentKey RUNS_FILE = ContentKey.of("runs.json");
    private static final ContentKey PROMPT_FILE = ContentKey.of("prompt.json");
    private static final ContentKey STEERING_FILE = ContentKey.of("steering.json");
    /**
     * Marker file. While it exists, the session readers return null or an empty list, and
     * saveRequest and addSteeringPrompt write nothing.
     */
    static final ContentKey DELETE_PENDING_FILE = ContentKey.of("_DELETE_PENDING");

    /**
     * Fails with IOException when the record has no storage directory. The root is created before
     * the EventLog is built, so the log always starts over an existing directory.
     */
    public static @NotNull EventLog openEventLog(@NotNull AgentSessionRecord record,
                                                 @NotNull LockGuardFactory lockGuards) throws IOException {
        Path storageDirectory = record.getStorageDirectory();
        if (storageDirectory == null) {
            throw new IOException("Agent event log requires a session root path.");
        }
        AgentFileSystem fs = AgentPaths.openStorageFromPath(storageDirectory);
        fs.ensureRootExists();
        return new EventLog(fs, record, lockGuards);
    }


    /**
     * A null commonRoot means there is no shared storage, so null comes back without touching
     * disk. Otherwise the prompt file is read from the backend's pending directory.
     */
    public static @Nullable PromptRequest readRequest(@Nullable Path commonRoot, @NotNull String backendId) throws IOException {
        return commonRoot != null ? readRequestFile(AgentPaths.openPending(commonRoot, backendId)) : null;
    }

    /**
     * A non-null request must carry the same backend id as the argument, or the precondition
     * fails. A null request removes the pending prompt file instead of writing one.
     */
    public static void writeRequest(@Nullable Path commonRoot, @NotNull String backendId, @Nullable PromptRequest request) throws IOException {
        if (request != null) {
            Preconditions.check(backendId.equals(request.getBackendId()));
        }

        if (commonRoot != null) {
            saveRequestInternal(AgentPaths.openPending(commonRoot, backendId), request);
        }
    }

    /**
     * Reads the same prompt file name as readRequest, but from the conversation's agent directory
     * instead of the per-backend pending directory.
     */
    public static @Nullable PromptRequest readRecordedRequest(@Nullable Path commonRoot,
                                                              @NotNull String conversationId) throws IOException {
        return commonRoot != null ? readRequestFile(AgentPaths.openAgent(commonRoot, conversationId)) : null;
    }

    /**
     * Returns the prompts in stored order, which is newest first because addSteeringPrompt
     * prepends.
     */
    public static @NotNull List listSteeringPrompts(@Nullable Path commonRoot,
                                                                             @NotNull String conversationId) throws IOException {
        return commonRoot != null ? readSteeringFile(AgentPaths.openAgent(commonRoot, conversationId)) : List.of();
    }

    /**
     * There are three cases. With no stored request, the result is an empty prompt with default
     * settings. When the stored backend differs from the current one, only the prompt is kept. For
     * example, stored "a" and current "b" gives the stored text with defaults. When the backends
     * match, a null model falls back to the default model, effort and tier go through the
     * configuration resolvers, and the context window is copied as is, even if null.
     */
    public static @NotNull PromptRequest mergeRequest(@Nullable PromptRequest storedRequest,
                                               @NotNull AgentBackend backend,
                                               @NotNull AgentProviderConfig configuration) {
        if (storedRequest == null) {
            return new PromptRequest("", backend.getProviderId(), configuration.getDefaultSettings());
        }
        if (!storedRequest.getBackendId().equals(backend.getProviderId())) {
            return new PromptRequest(storedRequest.getPrompt(), backend.getProviderId(), configuration.getDefaultSettings());
        }
        return new PromptRequest(storedRequest.getPrompt(), backend.getProviderId(), new CodexSettingsValues(
                Objects.requireNonNullElse(storedRequest.getSettings().getModel(), configuration.getDefaultModel()),
                configuration.resolveReasoningEffort(storedRequest.getSettings().getReasoningEffort()),
                configuration.resolveServiceTier(storedRequest.getSettings().getServiceTier()),
                storedRequest.getSettings().getContextWindow()
        ));
    }

    /**
     * Unlike saveRequestInternal, this never creates the root: a missing root directory means
     * nothing is written. A null request deletes the prompt file.
     */
    public static void saveRequest(@NotNull AgentFileSystem storage, @Nullable PromptRequest request) throws IOException {
        if (!storage.isDirectory(ROOT_DIR)) {
            return;
        }
        LockGuardFactory lockGuards = new LockGuardFactory();
        StorageLocks.runLocked(storage, () -> {
            // The marker is checked again inside the locked block, so a marker created after any
            // earlier check is still honoured before writing.
            if (storage.exists(DELETE_PENDING_FILE)) {
                return;
            }
            // When there is nothing to delete, the method returns before taking the guard.
            if (request == null && !storage.exists(PROMPT_FILE)) {
                return;
            }
            try (LockGuard guard = lockGuards.lock(storage)) {
                if (request == null) {
                    storage.deleteIfExists(PROMPT_FILE);
                } else {
                    writeRequestFile(storage, request);
                }
            }
        });
    }

    /**
     * A blank prompt fails the precondition even when the root is missing. The whole list is read,
     * changed and written back under the guard, so two additions cannot both start from the same
     * old list.
     */
    public static void addSteeringPrompt(@NotNull AgentFileSystem storage,
                                         @NotNull String prompt) throws IOException {
        Preconditions.check(!prompt.isBlank());
        if (!storage.isDirectory(ROOT_DIR)) {
            return;
        }
        LockGuardFactory lockGuards = new LockGuardFactory();
        StorageLocks.runLocked(storage, () -> {
            if (storage.exists(DELETE_PENDING_FILE)) {
                return;
            }
            try (LockGuard guard = lockGuards.lock(storage)) {
                // parseSteeringPrompts returns an immutable copy, so it is copied into an
                // ArrayList before adding. A malformed file makes the parse throw, and then the
                // file is left unchanged.
                List prompts = storage.isRegularFile(STEERING_FILE)
                        ? new ArrayList<>(parseSteeringPrompts(parseJsonObject(storage.readString(STEERING_FILE, StandardCharsets.UTF_8))))
                        : new ArrayList<>();
                // Prepending keeps the newest prompt first. For example, ["b","a"] plus "c"
                // becomes ["c","b","a"].
                prompts.addFirst(prompt);
                writeSteeringFile(storage, prompts);
            }
        });
    }

    /**
     * Returns null when the root is missing, deletion is pending, the manifest is absent or the
     * manifest lists no runs. Malformed JSON or an unknown backend in any run makes the call throw
     * instead.
     */
    static @Nullable SessionState loadSession(@NotNull AgentFileSystem storage,
                                              @NotNull BackendRegistry backendRegistry) throws IOException {
        if (!storage.exists(ROOT_DIR) || storage.exists(DELETE_PENDING_FILE)) {
            return null;
        }
        return StorageLocks.callLocked(storage, () -> {
            if (storage.exists(DELETE_PENDING_FILE)) {
                return null;
            }
            // Recovery runs before any file is checked, so the manifest and the overview are read
            // only after it.
            StorageRecovery.recover(storage);
            if (!storage.isRegularFile(RUNS_FILE)) {
                return null;
            }
            List runs = readRunManifest(storage, RUNS_FILE, backendRegistry);
            if (runs.isEmpty()) {
                return null;
            }
            ConversationRecord conversation = loadConversation(storage, backendRegistry);
            // When there is no usable overview, the conversation is built from the last manifest
            // entry. Its id is decoded from the root directory's name, and its timestamp is that
            // run's timestamp.
            return new SessionState(conversation != null ? conversation : toConversation(conversationIdOf(storage.getRoot()), (RunRecord) runs.getLast()), runs);
        });
    }

    /**
     * Streams the run's JSON-lines file one line at a time. Each record becomes an OutputLine and
     * goes to the filter, which keeps it or drops it by returning null. The result is immutable,
     * and a null from callLocked becomes an empty list.
     */
    static @NotNull List readOutputLines(@NotNull AgentFileSystem storage,
                                                             @NotNull RunRecord run,
                                                             @NotNull LineFilter filter) throws IOException {
        if (!storage.exists(ROOT_DIR) || storage.exists(DELETE_PENDING_FILE)) {
            return List.of();
        }
        return Objects.requireNonNullElse(StorageLocks.callLocked(storage, () -> {
            if (storage.exists(DELETE_PENDING_FILE)) {
                return List.of();
            }
            StorageRecovery.recover(storage);
            // The run's file name is used as a key relative to the storage root, matching the name
            // that runFileName produces.
            ContentKey file = ContentKey.of(run.getFile());
            if (!storage.isRegularFile(file)) {
                return List.of();
            }
            long started = OperationTimer.startTimer();
            List retainedLines = new ArrayList<>();
            int storedLineCount = 0;
            // Counts characters without line terminators, since readLine strips them. The count
            // only feeds the timing log.
            long storedCharacterCount = 0L;
            try (BufferedReader reader = storage.newReader(file, StandardCharsets.UTF_8)) {
                String rawLine = reader.readLine();
                while (rawLine != null) {
                    storedLineCount++;
                    storedCharacterCount += rawLine.length();
                    // A line that fails to parse is tolerated only when every line after it is
                    // blank, so it is treated as a cut-off tail. For example, two valid records
                    // followed by "{\"type\":" and end of file return the two records. A bad line
                    // followed by any real record, including a blank line in the middle, makes the
                    // whole read fail.
                    try {
                        JSONObject json = parseJsonObject(rawLine);
                        OutputLine line = filter.filter(streamLineFromJson(json, rawLine));
                        if (line != null) {
                            retainedLines.add(line);
                        }
                    } catch (IOException ex) {
                        // only a malformed trailing record is skipped
                        if (hasNonBlankLine(reader)) {
                            throw ex;
                        }
                        log.warn("Ignoring malformed Agent output record in " + file + " at line " + storedLineCount, ex);
                        // hasNonBlankLine has already consumed the rest of the reader, so the loop
                        // has to stop here.
                        break;
                    }
                    rawLine = reader.readLine();
                }
            }
            // Logs the elapsed time together with stored and retained counts, which shows how much
            // the filter dropped.
            OperationTimer.logElapsed(
                    started,
                    "store.load-output-lines",
                    "file=" + file.getPath()
                            + " storedLines=" + storedLineCount
                            + " retainedLines=" + retainedLines.size()
                            + " storedCharacters=" + storedCharacterCount
            );
            return List.copyOf(retainedLines);
        }), List.of());
    }

    /**
     * The run's own timestamp becomes the conversation's update time, so a synthesized overview
     * does not look newer than its run.
     */
    static @NotNull ConversationRecord toConversation( @NotNull String conversationId,
                                            @NotNull RunRecord initialRun) {
        return buildConversation(conversationId, initialRun, initialRun.getTimestampMillis());
    }

    /**
     * Leading whitespace is stripped, and anything not starting with '{' is rejected before the
     * parser runs, so empty or blank lines fail too. A valid array or scalar still fails the
     * instanceof check. The IOException is thrown without a throws clause because of SneakyThrows,
     * which is why readOutputLines can still catch it.
     */
    @SneakyThrows
    static @NotNull JSONObject parseJsonObject(@NotNull String line) {
        String normalized = line.stripLeading();
        if (normalized.isEmpty() || normalized.charAt(0) != '{') {
            throw new IOException("Unexpected event log line (JSON object expected): " + line);
        }
        Object parsed;
        try {
            parsed = new JSONParser().parse(normalized);
        } catch (ParseException ex) {
            throw new IOException("Failed to parse event log JSON: " + line, ex);
        }

        if (parsed instanceof JSONObject json) {
            return json;
        }
        throw new IOException("Unexpected event log object (JSON object expected): " + line);
    }

    static @NotNull String runFileName(int promptIndex) {
        // Locale.ROOT keeps the digits ASCII under any default locale. Four is only a minimum
        // width: 7 gives "run-0007.jsonl", and 12345 gives "run-12345.jsonl".
        return "run-" + String.format(Locale.ROOT, "%04d", promptIndex) + ".jsonl";
    }

    /**
     * Replaces the file completely. It does not take a lock or check the delete marker itself.
     */
    static void writeConversation(@NotNull AgentFileSystem storage,
                                  @NotNull ContentKey file,
                                  @NotNull ConversationRecord conversation) {
        String json = conversationToJson(conversation).toJSONString();
        storage.writeString(file, json, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Writes the {"runs":[...]} shape that readRunManifest requires. Like writeConversation, it
     * takes no lock and does not check the marker.
     */
    static void writeRunList(@NotNull AgentFileSystem storage,
                             @NotNull ContentKey file,
                             @NotNull List runs) {
        String json = runsToJson(runs).toJSONString();
        storage.writeString(file, json, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Returns null when the overview file is missing or names an unknown backend. Missing required
     * fields or malformed JSON throw instead.
     */
    static @Nullable ConversationRecord loadConversation(@NotNull AgentFileSystem storage,
                                                         @NotNull BackendRegistry backendRegistry) throws IOException {
        if (!storage.exists(ROOT_DIR) || storage.exists(DELETE_PENDING_FILE)) {
            return null;
        }
        return StorageLocks.callLocked(storage, () -> {
            if (storage.exists(DELETE_PENDING_FILE)) {
                return null;
            }
            StorageRecovery.recover(storage);
            if (!storage.isRegularFile(OVERVIEW_FILE)) {
                return null;
            }
            JSONObject json = parseJsonObject(storage.readString(OVERVIEW_FILE, StandardCharsets.UTF_8));
            return conversationFromJson(json, backendRegistry);
        });
    }

    /**
     * Differs from saveRequest in three ways: a non-null request creates the root first, the block
     * runs through runExclusive, and the delete marker is not checked. A null request with no root
     * does nothing.
     */
    private static void saveRequestInternal(@NotNull AgentFileSystem storage,
                                            @Nullable PromptRequest request) throws IOException {
        if (request == null && !storage.isDirectory(ROOT_DIR)) {
            return;
        }
        if (request != null) {
            storage.ensureRootExists();
        }
        LockGuardFactory lockGuards = new LockGuardFactory();
        StorageLocks.runExclusive(storage, () -> {
            if (request == null && !storage.exists(PROMPT_FILE)) {
                return;
            }
            try (LockGuard guard = lockGuards.lock(storage)) {
                if (request == null) {
                    storage.deleteIfExists(PROMPT_FILE);
                } else {
                    writeRequestFile(storage, request);
                }
            }
        });
    }

    /**
     * The update time is passed separately, so callers decide whether it comes from the run or
     * from somewhere else.
     */
    private static @NotNull ConversationRecord buildConversation(@NotNull String conversationId,
                                                                 @NotNull RunRecord run,
                                                                 long updatedAtMillis) {
        return new ConversationRecord(
                conversationId,
                run.getPrompt(),
                run.getBackend(),
                run.getSettings(),
                run.getSessionId(),
                run.getExecutionBranch(),
                run.isManagedWorktree(),
                run.getTargetCommits(),
                run.getState(),
                updatedAtMillis
        );
    }

    /**
     * Returns null when the root is not a directory, deletion is pending, the prompt file is
     * absent, or parseRequest finds no prompt or backend.
     */
    private static @Nullable PromptRequest readRequestFile(@NotNull AgentFileSystem storage) throws IOException {
        if (!storage.isDirectory(ROOT_DIR) || storage.exists(DELETE_PENDING_FILE)) {
            return null;
        }
        return StorageLocks.callLocked(storage, () -> {
            if (storage.exists(DELETE_PENDING_FILE)) {
                return null;
            }
            StorageRecovery.recover(storage);
            if (!storage.isRegularFile(PROMPT_FILE)) {
                return null;
            }
            JSONObject json = parseJsonObject(storage.readString(PROMPT_FILE, StandardCharsets.UTF_8));
            return parseRequest(json);
        });
    }

    private static @NotNull List readSteeringFile(@NotNull AgentFileSystem storage) throws IOException {
        if (!storage.isDirectory(ROOT_DIR) || storage.exists(DELETE_PENDING_FILE)) {
            return List.of();
        }
        // callLocked may yield null, which is turned into an empty list on return.
        List prompts = StorageLocks.callLocked(storage, () -> {
            if (storage.exists(DELETE_PENDING_FILE)) {
                return List.of();
            }
            StorageRecovery.recover(storage);
            if (!storage.isRegularFile(STEERING_FILE)) {
                return List.of();
            }
            JSONObject json = parseJsonObject(storage.readString(STEERING_FILE, StandardCharsets.UTF_8));
            return parseSteeringPrompts(json);
        });
        return Objects.requireNonNullElse(prompts, List.of());
    }

    private static @NotNull String conversationIdOf(@NotNull Path path) {
        // The root directory's name is stored in encoded form, and decoding it gives back the
        // conversation id.
        return FileNameEncoder.decode(path.getFileName().toString()).toString();
    }

    @SneakyThrows
    private static @NotNull List readRunManifest(@NotNull AgentFileSystem storage,
                                                               @NotNull ContentKey file,
                                                               @NotNull BackendRegistry backendRegistry) {
        JSONObject root = parseJsonObject(storage.readString(file, StandardCharsets.UTF_8));
        JSONArray array = JsonFields.getRequired(root, "runs", JSONArray.class);
        List runs = new ArrayList<>(array.size());
        for (Object element : array) {
            if (element instanceof JSONObject json) {
                runs.add(runFromJson(json, backendRegistry));
            } else {
                throw new IOException("Invalid run manifest entry: " + element);
            }
        }
        return List.copyOf(runs);
    }

    /**
     * Reads ahead until it finds a non-blank line or reaches the end. The consumed lines are gone,
     * so the reader cannot be used for records afterwards.
     */
    private static boolean hasNonBlankLine(@NotNull BufferedReader reader) throws IOException {
        String line = reader.readLine();
        while (line != null) {
            if (!line.isBlank()) {
                return true;
            }
            line = reader.readLine();
        }
        return false;
    }

    /**
     * A missing prompt or backend gives null instead of an exception. Settings are all optional,
     * and context_window passes through readOptionalInt.
     */
    private static @Nullable PromptRequest parseRequest(@NotNull JSONObject json) {
        String prompt = JsonFields.getOptional(json, "prompt", String.class);
        String backendType = JsonFields.getOptional(json, "backend", String.class);
        if (prompt == null || backendType == null) {
            return null;
        }
        return new PromptRequest(
                prompt,
                backendType,
                new CodexSettingsValues(
                        JsonFields.getOptional(json, "model", String.class),
                        JsonFields.getOptional(json, "reasoning_effort", String.class),
                        JsonFields.getOptional(json, "service_tier", String.class),
                        readOptionalInt(json, "context_window")
                )
        );
    }

    @SneakyThrows
    private static @NotNull List parseSteeringPrompts(@NotNull JSONObject json) {
        JSONArray array = JsonFields.getOptional(json, "prompts", JSONArray.class);
        if (array == null) {
            return List.of();
        }

        List prompts = new ArrayList<>(array.size());
        for (Object element : array) {
            if (element instanceof String prompt) {
                prompts.add(prompt);
            } else {
                throw new IOException("Invalid steering prompt: " + element);
            }
        }
        return List.copyOf(prompts);
    }

    /**
     * Writes the record shape that streamLineFromJson checks. Any stream other than STDOUT is
     * written as "stderr". The timestamp comes from the argument, not from the line.
     */
    static @NotNull JSONObject streamLineToJson(@NotNull OutputLine line, long recordedAtMillis) {
        JSONObject json = new JSONObject();
        json.put("type", "stream.line");
        json.put("seq", line.getSequence());
        json.put("prompt_index", line.getPromptIndex());
        json.put("stream", line.getStream() == StreamKind.STDOUT ? "stdout" : "stderr");
        json.put("line", line.getText());
        json.put("timestamp_millis", recordedAtMillis);
        return json;
    }

    /**
     * Keys match parseRequest, so a request written here reads back with the same prompt, backend
     * and settings.
     */
    private static @NotNull JSONObject requestToJson(@NotNull PromptRequest request) {
        JSONObject json = new JSONObject();
        json.put("prompt", request.getPrompt());
        json.put("backend", request.getBackendId());
        json.put("model", request.getSettings().getModel());
        json.put("reasoning_effort", request.getSettings().getReasoningEffort());
        json.put("service_tier", request.getSettings().getServiceTier());
        json.put("context_window", request.getSettings().getContextWindow());
        return json;
    }

    private static @NotNull JSONObject steeringToJson(@NotNull List prompts) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.addAll(prompts);
        json.put("prompts", array);
        return json;
    }

    private static void writeRequestFile(@NotNull AgentFileSystem storage, @NotNull PromptRequest request) {
        String json = requestToJson(request).toJSONString();
        storage.writeString(PROMPT_FILE, json, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static void writeSteeringFile(@NotNull AgentFileSystem storage,
                                          @NotNull List prompts) {
        String json = steeringToJson(prompts).toJSONString();
        storage.writeString(STEERING_FILE, json, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Commits are stored as strings from CommitId::asString and parsed back by parseTargetCommit.
     * The backend is stored as its provider id under "agent_type", and the branch is stored by
     * name for RefName.parse.
     */
    private static @NotNull JSONObject conversationToJson(@NotNull ConversationRecord conversation) {
        JSONObject json = new JSONObject();
        JSONArray commitsArray = new JSONArray();
        commitsArray.addAll(conversation.getTargetCommits().stream().map(CommitId::asString).toList());
        json.put("conversation_id", conversation.getConversationId());
        json.put("prompt", conversation.getPrompt());
        json.put("agent_type", conversation.getBackend().getProviderId());
        json.put("model", conversation.getSettings().getModel());
        json.put("reasoning_effort", conversation.getSettings().getReasoningEffort());
        json.put("service_tier", conversation.getSettings().getServiceTier());
        json.put("context_window", conversation.getSettings().getContextWindow());
        json.put("session_id", conversation.getSessionId());
        json.put("agent_execution_branch", conversation.getExecutionBranch().getName());
        json.put("managed_worktree", conversation.isManagedWorktree());
        json.put("target_commits", commitsArray);
        json.put("state", runStateToString(conversation.getState()));
        json.put("timestamp_millis", conversation.getTimestampMillis());
        return json;
    }

    private static @NotNull JSONObject runsToJson(@NotNull List<RunRecord> runs) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.addAll(runs.stream().map(AgentSessionStore::runToJson).toList());
        json.put("runs", array);
        return json;
    }

    /**
     * process_exit_code is left out when there is no exit code, so readOptionalInt later yields
     * null. The execution root is stored through toString and read back with Path.of.
     */
    static @NotNull JSONObject runToJson(@NotNull RunRecord run) {
        JSONObject json = new JSONObject();
        JSONArray commandLineArray = new JSONArray();
        commandLineArray.addAll(run.getCommandLine());
        JSONArray commitsArray = new JSONArray();
        commitsArray.addAll(run.getTargetCommits().stream().map(CommitId::asString).toList());
        json.put("file", run.getFile());
        json.put("prompt_index", run.getPromptIndex());
        json.put("prompt", run.getPrompt());
        json.put("rendered_prompt", run.getRenderedPrompt());
        json.put("execution_root_path", run.getExecutionRootPath().toString());
        json.put("command_line", commandLineArray);
        json.put("agent_type", run.getBackend().getProviderId());
        json.put("model", run.getSettings().getModel());
        json.put("reasoning_effort", run.getSettings().getReasoningEffort());
        json.put("service_tier", run.getSettings().getServiceTier());
        json.put("context_window", run.getSettings().getContextWindow());
        json.put("session_id", run.getSessionId());
        json.put("agent_execution_branch", run.getExecutionBranch().getName());
        json.put("managed_worktree", run.isManagedWorktree());
        json.put("target_commits", commitsArray);
        json.put("state", runStateToString(run.getState()));
        json.put("error_message", run.getErrorMessage());
        if (run.getExitCode() != null) {
            json.put("process_exit_code", run.getExitCode());
        }
        json.put("timestamp_millis", run.getTimestampMillis());
        return json;
    }

    /**
     * Keeps the existing entry's file name, takes every other field from the current record and
     * stamps the current time. It differs from newRun only in where the file name comes from.
     */
    static @NotNull RunRecord updateRun(@NotNull RunRecord entry, @NotNull AgentSessionRecord record) {
        return new RunRecord(
                entry.getFile(),
                record.getPromptIndex(),
                record.getPrompt(),
                record.getRenderedPrompt(),
                record.getExecutionRootPath(),
                record.getCommandLine(),
                record.getBackend(),
                record.getSettings(),
                record.getSessionId(),
                record.getExecutionBranch(),
                record.isManagedWorktree(),
                record.getTargetCommits(),
                record.getState(),
                record.getErrorMessage(),
                record.getExitCode(),
                System.currentTimeMillis()
        );
    }

    /**
     * The caller supplies the file name, for example from runFileName, and the timestamp is the
     * moment the record is created.
     */
    static @NotNull RunRecord newRun(@NotNull String file, @NotNull AgentSessionRecord record) {
        return new RunRecord(
                file,
                record.getPromptIndex(),
                record.getPrompt(),
                record.getRenderedPrompt(),
                record.getExecutionRootPath(),
                record.getCommandLine(),
                record.getBackend(),
                record.getSettings(),
                record.getSessionId(),
                record.getExecutionBranch(),
                record.isManagedWorktree(),
                record.getTargetCommits(),
                record.getState(),
                record.getErrorMessage(),
                record.getExitCode(),
                System.currentTimeMillis()
        );
    }

    /**
     * An unknown backend throws IOException, which fails the whole manifest. Integer fields pass
     * through readInt or readOptionalInt, so values outside int range throw ArithmeticException.
     */
    private static @NotNull RunRecord runFromJson( @NotNull JSONObject json,
                                            @NotNull BackendRegistry backendRegistry) throws IOException {
        String backendType = JsonFields.getOptional(json, "agent_type", String.class);
        AgentBackend agentBackend = backendRegistry.findBackend(backendType);
        if (agentBackend == null) {
            throw new IOException("Unknown agent backend '" + backendType + "'.");
        }
        return new RunRecord(
                JsonFields.getRequired(json, "file", String.class),
                readInt(json, "prompt_index"),
                JsonFields.getRequired(json, "prompt", String.class),
                JsonFields.getRequired(json, "rendered_prompt", String.class),
                Path.of(JsonFields.getRequired(json, "execution_root_path", String.class)),
                readCommandLine(json),
                agentBackend,
                new CodexSettingsValues(
                        JsonFields.getOptional(json, "model", String.class),
                        JsonFields.getOptional(json, "reasoning_effort", String.class),
                        JsonFields.getOptional(json, "service_tier", String.class),
                        readOptionalInt(json, "context_window")
                ),
                JsonFields.getOptional(json, "session_id", String.class),
                readRefName(json, "agent_execution_branch"),
                JsonFields.getRequired(json, "managed_worktree", Boolean.class),
                readTargetCommits(json),
                parseRunState(JsonFields.getRequired(json, "state", String.class)),
                JsonFields.getOptional(json, "error_message", String.class),
                readOptionalInt(json, "process_exit_code"),
                JsonFields.getRequired(json, "timestamp_millis", Long.class)
        );
    }

    /**
     * An unknown backend is only logged and gives null, which lets loadSession fall back to the
     * last run.
     */
    private static @Nullable ConversationRecord conversationFromJson(@NotNull JSONObject json,
                                                                     @NotNull BackendRegistry backendRegistry) throws IOException {
        String backendType = JsonFields.getOptional(json, "agent_type", String.class);
        AgentBackend agentBackend = backendRegistry.findBackend(backendType);
        if (agentBackend == null) {
            log.warn("Unknown agent backend '" + backendType + "'.");
            return null;
        }
        return new ConversationRecord(
                JsonFields.getRequired(json, "conversation_id", String.class),
                JsonFields.getRequired(json, "prompt", String.class),
                agentBackend,
                new CodexSettingsValues(
                        JsonFields.getOptional(json, "model", String.class),
                        JsonFields.getOptional(json, "reasoning_effort", String.class),
                        JsonFields.getOptional(json, "service_tier", String.class),
                        readOptionalInt(json, "context_window")
                ),
                JsonFields.getOptional(json, "session_id", String.class),
                readRefName(json, "agent_execution_branch"),
                JsonFields.getRequired(json, "managed_worktree", Boolean.class),
                readTargetCommits(json),
                parseRunState(JsonFields.getRequired(json, "state", String.class)),
                JsonFields.getRequired(json, "timestamp_millis", Long.class)
        );
    }

    private static @NotNull RefName readRefName( @NotNull JSONObject json,  @NotNull String key) {
        return RefName.parse(JsonFields.getRequired(json, key, String.class));
    }

    /**
     * The record type must be "stream.line". Only the exact value "stderr" maps to STDERR, so
     * "stdout" or any other string becomes STDOUT.
     */
    private static @NotNull OutputLine streamLineFromJson(@NotNull JSONObject json,
                                                          @NotNull String line) throws IOException {
        if (!"stream.line".equals(JsonFields.getRequired(json, "type", String.class))) {
            throw new IOException("Unexpected event log line type in segmented run file: " + line);
        }
        long recordedAtMillis = JsonFields.getRequired(json, "timestamp_millis", Long.class);
        long sequence = JsonFields.getRequired(json, "seq", Long.class);
        int promptIndex = readInt(json, "prompt_index");
        String rawStream = JsonFields.getRequired(json, "stream", String.class);
        return new OutputLine(sequence, promptIndex, "stderr".equals(rawStream) ? StreamKind.STDERR : StreamKind.STDOUT,
                JsonFields.getRequired(json, "line", String.class), recordedAtMillis);
    }

    @SneakyThrows
    private static @NotNull List readCommandLine(@NotNull JSONObject json) {
        JSONArray array = JsonFields.getRequired(json, "command_line", JSONArray.class);
        List commandLine = new ArrayList<>(array.size());
        for (Object element : array) {
            if (element instanceof String value) {
                commandLine.add(value);
            } else {
                throw new IOException("Invalid command_line entry: " + element);
            }
        }
        return commandLine;
    }

    @SneakyThrows
    private static @NotNull List readTargetCommits(@NotNull JSONObject json) {
        JSONArray array = JsonFields.getRequired(json, "target_commits", JSONArray.class);
        List commits = new ArrayList<>(array.size());
        for (Object element : array) {
            if (element instanceof String value) {
                commits.add(parseTargetCommit(value));
            } else {
                throw new IOException("Invalid target_commits entry: " + element);
            }
        }
        return commits;
    }

    /**
     * The SHA-1 format is tried before SHA-256. A string matching neither throws IOException.
     */
    private static @NotNull CommitId parseTargetCommit(@NotNull String value) throws IOException {
        if (CommitParsers.SHA1_FORMAT.matches(value)) {
            return CommitParsers.SHA1_FORMAT.parse(value);
        }
        if (CommitParsers.SHA256_FORMAT.matches(value)) {
            return CommitParsers.SHA256_FORMAT.parse(value);
        }
        throw new IOException("Invalid target commit: " + value);
    }

    /**
     * Accepts exactly the lowercase names that runStateToString writes. Any other spelling,
     * including "Running", throws IOException.
     */
    private static @NotNull RunState parseRunState(@NotNull String value) throws IOException {
        return switch (value) {
            case "running" -> RunState.RUNNING;
            case "completed" -> RunState.COMPLETED;
            case "failed" -> RunState.FAILED;
            case "cancelled" -> RunState.CANCELLED;
            default -> throw new IOException("Unsupported run state: " + value);
        };
    }

    private static @NotNull String runStateToString( @NotNull RunState state) {
        // This switch expression covers all four RunState constants. Adding a constant fails
        // compilation until a case is added here and in parseRunState.
        return switch (state) {
            case RUNNING -> "running";
            case COMPLETED -> "completed";
            case FAILED -> "failed";
            case CANCELLED -> "cancelled";
        };
    }

    private static int readInt( @NotNull JSONObject json,  @NotNull String key) {
        // json-simple yields whole numbers as Long, and toIntExact throws ArithmeticException
        // outside int range, for example 3000000000.
        return Math.toIntExact(JsonFields.getRequired(json, key, Long.class));
    }

    private static @Nullable Integer readOptionalInt( @NotNull JSONObject json,  @NotNull String key) {
        // A missing key gives null instead of an exception, and a present value is range-checked
        // like readInt.
        Long value = JsonFields.getOptional(json, key, Long.class);
        return value != null ? Math.toIntExact(value) : null;
    }
}
