package norterex;

import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A live agent run as the registry tracks it. */
public interface LiveAgentRun {

    /**
     * The UUID key identifies this run within the registry.
     */
    @NotNull UUID getKey();

    @NotNull AgentLocation getLocation();

    /**
     * Run data, base commit and target commit may be absent; callers must handle null.
     */
    @Nullable AgentRunData getRunData();

    @NotNull AgentSessionRecord getRecord();

    @NotNull AgentOutputInterpreter getSession();

    @NotNull SteeringBinder getRunContext();

    @NotNull CancelToken getCancelToken();

    @Nullable CommitId getBaseCommit();

    @Nullable CommitId getTargetCommit();

    boolean isBranchFixed();

    boolean isUpdateAllowed();

    void cancel();

    /** Hands a steering prompt to the running turn and records it. */
    void steer(@NotNull String prompt) throws IOException;

    void addListener(@NotNull ChangeHandler listener);

    void removeListener(@NotNull ChangeHandler listener);
}
