package norterex;

import org.jetbrains.annotations.NotNull;

/** The changes an agent made in its managed worktree since the conversation's base commit, as a patch to apply. */
record AgentBlock(@NotNull String patch) {
}
