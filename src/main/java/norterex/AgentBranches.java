package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Agent branch handling for conversations with one primary branch.
 */
public final class AgentBranches {

  /**
   * Builds the prompt-derived branch and its first target for a new conversation.
   */
  @NotNull
  static SessionBranches createSessionBranches (@NotNull List targets, @NotNull String prompt, boolean isNew) throws IOException {
    // Existing conversations get neither a branch nor a target, so both fields are null.
    if (!isNew) {
      return new SessionBranches(null, null);
    }
    return new SessionBranches(branchFor(prompt), firstTarget(targets));
  }

  /** Resolves stored agent branches for a new or existing conversation. */
  @NotNull
  static AgentBranch createAgentBranch (@NotNull List targets, @Nullable RefName branch, boolean isNew) throws IOException {
    if (!isNew) {
      return new AgentBranch(null);
    }
    // A new conversation must already have a stored branch name.
    if (branch == null) {
      throw new IOException("Agent launcher branch is missing for this conversation.");
    }
    return new AgentBranch(firstTarget(targets));
  }

  /** Plans branch updates after one execution. */
  @NotNull
  static UpdatePlan planUpdate (@NotNull List targets, @Nullable RefName branch, @Nullable CommitId commitId, boolean allowedUpdate, @Nullable CommitId head) {
    // If the branch, the final commit or the branch head is missing, there is nothing to compare,
    // so the targets stay as they are.
    if (branch == null || commitId == null || head == null) {
      return UpdatePlan.unchanged(targets);
    }
    // The branch head has moved away from the final commit, so the branch is kept and its current
    // head becomes the only target.
    if (!Objects.equals(commitId, head)) {
      return new UpdatePlan(false, List.of(head));
    }
    return allowedUpdate ? new UpdatePlan(true, targets) : UpdatePlan.unchanged(targets);
  }

  @NotNull
  private static RefName branchFor(@NotNull String prompt) {
    // The same prompt always yields the same branch name, because the UUID is name-based.
    return RefName.of("agent/" + hashPrefix(prompt));
  }

  @NotNull
  private static String hashPrefix(@NotNull String prompt) {
    return FileNameEncoder.encode(nameToUuid(prompt)).substring(0, 16);
  }

  @NotNull
  private static UUID nameToUuid(@NotNull String prompt) {
    return UUID.nameUUIDFromBytes(prompt.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads the one target used for managed worktree and branch ownership.
   */
  @NotNull
  private static CommitId firstTarget(@NotNull List targets) throws IOException {
    // Only the first element is used, and it is cast to CommitId, so a list that starts with
    // anything else fails at the cast.
    if (targets.isEmpty()) {
      throw new IOException("Agent launcher branch requires at least one target commit.");
    }
    return (CommitId) targets.getFirst();
  }
}
