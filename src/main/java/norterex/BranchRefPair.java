/*
 * Pairs a local branch with the remote branch it tracks; both references are required and set
 * once.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class BranchRefPair {
  public final RemoteBranchRef trackingRef;
  public final LocalBranchRef localBranch;

  public BranchRefPair(@NotNull RemoteBranchRef trackingRef, @NotNull LocalBranchRef localBranch) {
    this.trackingRef = trackingRef;
    this.localBranch = localBranch;
  }
}
