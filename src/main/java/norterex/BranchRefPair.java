package norterex;

import org.jetbrains.annotations.NotNull;

class BranchRefPair {
  public final RemoteRefTarget trackingRef;
  public final LocalBranchRef localBranch;

  public BranchRefPair(@NotNull RemoteRefTarget trackingRef, @NotNull LocalBranchRef localBranch) {
    this.trackingRef = trackingRef;
    this.localBranch = localBranch;
  }
}
