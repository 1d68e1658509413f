/*
 * Holds a line's bytes, hash and text, which are fixed at construction. Its mutable links are
 * filled in later by callers while the history is built: the owner and its snapshot, a changed
 * flag, an origin line with its snapshot, the first and last matching line with their snapshot, an
 * inserted flag and a list of children. Nothing here computes those links; they arrive through
 * attach, setNeighbors, setLinks, setSnapshot and addChild.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// A line of a line history: the version that introduced it (owner), and its links to the matching older lines.
final class HistoryLine {
  private final byte[] content;
  @NotNull
  private final Hash64 hash;
  @NotNull
  private final String text;
  /**
   * Null until attach runs.
   */
  private ContentId owner;
  private Snapshot snapshot;
  private boolean changed;
  /**
   * Null until setLinks runs.
   */
  private HistoryLine origin;
  private Snapshot originSnapshot;
  @Nullable
  private HistoryLine firstMatch;
  @Nullable
  private HistoryLine lastMatch;
  @Nullable
  private Snapshot matchSnapshot;
  private boolean inserted;
  /**
   * Grows only through addChild, in call order.
   */
  private final List<HistoryLine> children = new ArrayList<>();

  HistoryLine(byte @NotNull [] content, @NotNull Hash64 hash, @NotNull String text) {
    this.content = content;
    this.hash = hash;
    this.text = text;
  }

  byte @NotNull [] getContent() {
    return content;
  }

  @NotNull
  Hash64 getHash() {
    return hash;
  }

  @NotNull
  String getText() {
    return text;
  }

  ContentId getOwner() {
    return owner;
  }

  /**
   * Besides storing both fields, this registers the line with the snapshot on every call.
   * setSnapshot, by contrast, only changes the field and registers nothing.
   */
  void attach(@NotNull ContentId owner, @NotNull Snapshot snapshot) {
    this.owner = owner;
    this.snapshot = snapshot;
    snapshot.addLine(this);
  }

  boolean isChanged() {
    return changed;
  }

  void setChanged(boolean changed) {
    this.changed = changed;
  }

  /**
   * Replaces only the three match fields. The origin, its snapshot and the inserted flag keep
   * their earlier values.
   */
  void setNeighbors(@NotNull HistoryLine first, @NotNull HistoryLine last, @NotNull Snapshot snapshot) {
    firstMatch = first;
    lastMatch = last;
    matchSnapshot = snapshot;
  }

  /**
   * Overwrites every link at once. Unlike in setNeighbors, the match fields may be set to null
   * here.
   */
  void setLinks(HistoryLine origin, Snapshot originSnapshot, @Nullable HistoryLine firstMatch, @Nullable HistoryLine lastMatch,
                @Nullable Snapshot matchSnapshot, boolean inserted) {
    this.origin = origin;
    this.originSnapshot = originSnapshot;
    this.firstMatch = firstMatch;
    this.lastMatch = lastMatch;
    this.matchSnapshot = matchSnapshot;
    this.inserted = inserted;
  }

  HistoryLine getOrigin() {
    return origin;
  }

  Snapshot getOriginSnapshot() {
    return originSnapshot;
  }

  @Nullable
  HistoryLine getFirstMatch() {
    return firstMatch;
  }

  @Nullable
  HistoryLine getLastMatch() {
    return lastMatch;
  }

  @Nullable
  Snapshot getMatchSnapshot() {
    return matchSnapshot;
  }

  boolean isInserted() {
    return inserted;
  }

  void setSnapshot(@NotNull Snapshot snapshot) {
    this.snapshot = snapshot;
  }

  void addChild(@NotNull HistoryLine line) {
    children.add(line);
  }

  /**
   * Returns the internal list itself, so a caller that changes it changes this line's children.
   */
  @NotNull
  List<HistoryLine> getChildren() {
    return children;
  }
}
