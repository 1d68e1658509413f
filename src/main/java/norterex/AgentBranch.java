/*
 * A record holding an optional target commit, which may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record AgentBranch(@Nullable CommitId target) {
}
