/*
 * Holds one file version's history lines in insertion order, its binary and regular-file flags and
 * an optional list of source blocks. Snapshots form a chain from newer to older through link.
 * nextSnapshot walks that chain but stops at a link marked as a pre-merge merge unless the caller
 * asks to go through merges.
 */
package norterex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The lines of one file version in a line history; older versions follow through nextSnapshot.
final class Snapshot {
  @NotNull
  private final ContentId owner;
  private final boolean binary;
  private final boolean regularFile;
  private final List<HistoryLine> lines = new ArrayList<>();
  @Nullable
  private Snapshot older;
  private boolean premergeMerge;
  @Nullable
  private List<LineBlock> source;

  Snapshot(@NotNull ContentId owner, boolean binary, boolean regularFile) {
    this.owner = owner;
    this.binary = binary;
    this.regularFile = regularFile;
  }

  boolean isBinary() {
    return binary;
  }

  boolean isRegularFile() {
    return regularFile;
  }

  @NotNull
  List<HistoryLine> getLines() {
    return lines;
  }

  @Nullable
  Snapshot nextSnapshot(boolean throughMerges) {
    // With premergeMerge set and throughMerges false this returns null even when older is set, so
    // a walk ends here.
    return premergeMerge && !throughMerges ? null : older;
  }

  void link(@Nullable Snapshot older, boolean premergeMerge) {
    this.older = older;
    this.premergeMerge = premergeMerge;
  }

  @NotNull
  HistoryLine createLine(byte @NotNull [] bytes, @NotNull Hash64 hash, @Nullable String text, @Nullable Charset charset) {
    // Prefers the given text; otherwise decodes the bytes with the given charset, or with UTF-8
    // when that is null. The new line is only returned, not added to lines; addLine does that.
    return new HistoryLine(bytes, hash, text != null ? text : new String(bytes, charset != null ? charset : StandardCharsets.UTF_8));
  }

  @NotNull
  ContentId getOwner() {
    return owner;
  }

  int size() {
    return lines.size();
  }

  @NotNull
  HistoryLine lineAt(int index) {
    // index must lie in 0..size()-1, or List.get throws.
    return lines.get(index);
  }

  void addLine(@NotNull HistoryLine line) {
    lines.add(line);
  }

  void setSource(@NotNull List<LineBlock> source) {
    this.source = source;
  }

  @Nullable
  List<LineBlock> getSource() {
    return source;
  }
}
