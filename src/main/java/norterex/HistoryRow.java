/*
 * One table row of exactly one of three kinds, ref, tracking pair or commit, built only through
 * the three factory methods. Badge and marker are set only for ref rows, and the filter term only
 * for ref and commit rows. sortKey, which HistoryPanel uses to carry a selection across rebuilds,
 * is the commit timestamp, or else the ref name, taking the tracking ref's name for a pair.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryRow {
  public final Ref ref;
  public final BranchRefPair refPair;
  public final @Nullable RefBadge badge;
  public final Commit commit;
  public final @Nullable RefStatus status;
  public final @Nullable RefMarker marker;
  public final @Nullable FilterTerm filterTerm;

  final Object sortKey;

  public static HistoryRow ofRef(final @NotNull Ref ref, final @Nullable RefBadge badge, final @Nullable RefStatus status, final @Nullable RefMarker marker, final @NotNull FilterTerm filterTerm) {
    return new HistoryRow(ref, null, badge, null, status, marker, filterTerm);
  }

  public static HistoryRow ofCommit(final @NotNull Commit commit, final @Nullable RefStatus status, final @NotNull FilterTerm filterTerm) {
    return new HistoryRow(null, null, null, commit, status, null, filterTerm);
  }

  public static HistoryRow ofPair(final @NotNull BranchRefPair pair, final @Nullable RefStatus status) {
    return new HistoryRow(null, pair, null, null, status, null, null);
  }

  private HistoryRow(
      final @Nullable Ref ref,
      final @Nullable BranchRefPair pair,
      final @Nullable RefBadge badge,
      final @Nullable Commit commit,
      final @Nullable RefStatus status,
      final @Nullable RefMarker marker,
      final @Nullable FilterTerm filterTerm) {

    // A commit row counts only when its filter term is also present; each factory supplies just
    // one of ref, pair, or commit with filter term.
    Preconditions.check((ref != null ^ pair != null ^ (commit != null && filterTerm != null)));
    this.ref = ref;
    this.refPair = pair;
    this.badge = badge;
    this.commit = commit;
    this.status = status;
    this.marker = marker;
    this.filterTerm = filterTerm;
    this.sortKey = sortKeyOf(ref, pair, commit);
  }

  @Override
  public String toString() {
    // A commit row prints its commit, a pair row its tracking ref, and a ref row its ref.
    if (commit != null) {
      return commit.toString();
    }
    if (refPair != null) {
      return refPair.trackingRef.toString();
    } else {
      return ref.toString();
    }
  }

  /**
   * Checked in the same order as toString; a row with neither commit nor pair must have a ref,
   * which checkNotNull enforces.
   */
  private static @NotNull Object sortKeyOf(final @Nullable Ref ref, final @Nullable BranchRefPair pair, final @Nullable Commit commit) {
    if (commit != null) {
      return commit.timestamp();
    }
    if (pair != null) {
      return pair.trackingRef.refName();
    }
    return Preconditions.checkNotNull(ref).refName();
  }
}
