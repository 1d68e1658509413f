/*
 * Builds the line history of a new file snapshot by comparing it with the file's previous
 * snapshot. computeDiff reads the new content as line elements, creates and links the new
 * snapshot, and then either marks every line new or diffs against the nearest earlier regular-file
 * snapshot. For text it runs Myers on line hashes, and when either side is binary it uses one
 * whole-file block. applyChanges then fills the new snapshot in order. Unchanged lines reuse the
 * old HistoryLine objects, changed and inserted lines point at a range of old lines, and deleted
 * old lines are reattached under a surviving new line.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DiffEngine {
    /**
     * Names of each available charset whose decoder averages exactly one char per byte, collected
     * once when the class loads.
     */
    private static final Set<String> singleByteCharsets = new HashSet<>();

    static {
        for (Charset c : Charset.availableCharsets().values()) {
            if (FloatComparison.isEqual(c.newDecoder().averageCharsPerByte(), 1d))
                singleByteCharsets.add(c.name());
        }
    }

    private final SnapshotStore snapshots;
    private final ContentStore contentStore;
    private final LineSplitter lineSplitter;

    public DiffEngine(@NotNull SnapshotStore snapshots, @NotNull ContentStore contentStore,
                      @NotNull LineSplitter lineSplitter) {
        this.snapshots = snapshots;
        this.contentStore = contentStore;
        this.lineSplitter = lineSplitter;
    }

    /**
     * Each path that completes returns null; results are recorded through the snapshot store, and
     * I/O failures surface as DiffException.
     */
    @Nullable
    public CommitId computeDiff(@Nullable DiffTarget oldTarget, @NotNull DiffTarget newTarget, boolean premergeMerge) throws DiffException {
        Snapshot oldSnapshot = oldTarget != null ? snapshots.findSnapshot(oldTarget.repository) : null;

        List<Element> oldElements = null;
        boolean oldTruncated = false;
        if (oldSnapshot != null) {
            oldElements = new ArrayList<>();
            oldTruncated = oldSnapshot.isBinary();
            for (HistoryLine line : oldSnapshot.getLines())
                oldElements.add(new Element(line.getContent(), line.getHash()));
        }

        // The new target must not have a snapshot yet, so a second call for the same repository
        // fails here.
        Preconditions.check(snapshots.findSnapshot(newTarget.repository) == null);

        CommitFile commitFile = contentStore.getFile(newTarget.repository.getId());

        // The store's charset is used unless the data starts with a byte order mark; then UTF-8 is
        // used, and the BOM length is passed as a prefix for the splitter to skip.
        Charset charset = snapshots.charset();
        boolean treatAsBinary;
        List<Element> newElements;
        Snapshot newSnapshot;
        try {
            ContentKey contentKey = newTarget.repository.contentKey();
            byte[] data = readBytes(newTarget);
            treatAsBinary = data != null && ContentStore.isBinary(data);
            // Binary content and non-regular files, for which readBytes gives null, are read as
            // text lines and wrapped; a non-regular file thus yields the single line "No file".
            if (treatAsBinary) {
                newElements = wrapStrings(readLines(newTarget, contentStore));
            } else {
                boolean hasBom = false;
                if (data != null && (BomDetector.bomLength(data) > 0 || BomDetector.hasUtf8Bom(data))) {
                    charset = StandardCharsets.UTF_8;
                    hasBom = true;
                }
                if (data != null) {
                    int prefix = hasBom ? BomDetector.bomLength(data) : 0;
                    newElements = lineSplitter.split(data, prefix);
                } else {
                    newElements = wrapStrings(readLines(newTarget, contentStore));
                }
            }

            newSnapshot = snapshots.createSnapshot(new ContentId(commitFile, contentKey),
                    treatAsBinary, isRegularFile(newTarget));
        } catch (IOException e) {
            throw new DiffException(e);
        }
        snapshots.linkSnapshots(newSnapshot, oldSnapshot, premergeMerge);

        // Without an older version every line is new.
        if (oldSnapshot == null) {
            for (Element e : newElements) {
                // With no old snapshot, each line is its own origin, has no matched old lines and
                // is not marked changed.
                HistoryLine nl = newSnapshot.createLine(e.bytes(), e.hash(), null, charset);
                nl.attach(newSnapshot.getOwner(), newSnapshot);
                nl.setChanged(false);
                nl.setLinks(nl, newSnapshot, null, null, null, false);
            }
            return null;
        }

        // Follow the chain to the first snapshot of a regular file (or to the last one in the chain).
        Snapshot prevSnapshot = oldSnapshot;
        while (!prevSnapshot.isRegularFile()) {
            Snapshot next = prevSnapshot.nextSnapshot(true);
            if (next == null)
                break;
            prevSnapshot = next;
        }
        List<Element> prevElements;
        boolean prevTruncated;
        // If the walk moved, the compared elements and binary flag come from the snapshot it
        // reached, not from oldSnapshot.
        if (prevSnapshot != oldSnapshot) {
            prevElements = new ArrayList<>();
            for (HistoryLine line : prevSnapshot.getLines())
                prevElements.add(new Element(line.getContent(), line.getHash()));
            prevTruncated = prevSnapshot.isBinary();
        } else {
            prevElements = oldElements;
            prevTruncated = oldTruncated;
        }

        List<LineBlock> diff;
        // When either side is binary there is no line-level diff: one block covers both files
        // whole, e.g. 5 old and 3 new lines give old 0..4 and new 0..2.
        if (prevTruncated || treatAsBinary) {
            diff = Collections.singletonList(new LineBlock("different", 0, prevElements.size() - 1, 0, newElements.size() - 1));
        } else {
            // Lines compare by hash alone here.
            diff = MyersDiff.diff(toSequence(prevElements), toSequence(newElements));
        }
        applyChanges(diff, prevElements, newElements, prevSnapshot, newSnapshot, charset);
        return null;
    }

    @Nullable
    private byte[] readBytes(DiffTarget target) throws DiffException {
        // A null result tells computeDiff to fall back to readLines.
        if (!isRegularFile(target)) return null;
        return ContentStore.load(contentStore, target.blob, StreamUtil::readAll);
    }

    // For each line of the new block, the range of the matching lines of the old block.
    private static int[][] buildRanges(int newStart, int newEnd, int oldStart, int oldEnd) {
        int newLength = newEnd - newStart + 1;
        int oldLength = oldEnd - oldStart + 1;
        int[][] ranges = new int[newLength][2];
        // A new block at least as long as the old block maps each new line to one old index.
        // Otherwise the old block is split into consecutive ranges: each new line takes old lines
        // from its own mapped index up to just before the next line's index, and the last one
        // takes the rest up to oldEnd. For example, mapped indexes 0 and 2 over old 0..4 give
        // [0,1] and [2,4].
        if (newLength == 0 || newLength >= oldLength) {
            for (int i = 0; i < newLength; i++)
                ranges[i][0] = ranges[i][1] = DiffUtil.mapIndex(newStart, newEnd, newStart + i, oldStart, oldEnd);
        } else {
            for (int i = 0; i < newLength; i++) {
                ranges[i][0] = DiffUtil.mapIndex(newStart, newEnd, newStart + i, oldStart, oldEnd);
                if (i > 0)
                    ranges[i - 1][1] = ranges[i][0] - 1;
            }
            ranges[newLength - 1][1] = oldEnd;
        }
        // Every range must be non-empty; debug builds also check that the ranges cover every old
        // index of the block.
        Set<Integer> covered = BuildFlags.isDebug() ? new HashSet<>() : null;
        for (int[] r : ranges) {
            Preconditions.checkArg(r[0] <= r[1], "monotonic");
            if (covered != null) {
                for (int i = r[0]; i <= r[1]; i++) {
                    covered.add(i);
                }
            }
        }
        if (covered != null && ranges.length > 0) {
            for (int i = oldStart; i <= oldEnd; i++) {
                Preconditions.check(covered.contains(i));
            }
        }
        return ranges;
    }

    private static LineSequence toSequence(List<Element> elements) {
        LineSequence sequence = new LineSequence();
        for (Element element : elements)
            sequence.add(element.hash());
        return sequence;
    }

    @NotNull
    private static List<String> readLines(@NotNull DiffTarget target, @NotNull ContentStore contentStore) throws IOException {
        final ArrayList<String> lines = new ArrayList<>();
        if (!isRegularFile(target)) return Collections.singletonList("No file");
        ErrorHolder errors = new ErrorHolder();
        LoadedText.readLines(new BinaryContentLines(), lines, new ContentReader(contentStore, target, errors));
        // Errors are collected by the holder during reading and rethrown as one IOException
        // afterward.
        DiffException error = errors.value();
        if (error != null)
            throw new IOException(error);
        return lines;
    }

    private static boolean isRegularFile(DiffTarget target) {
        return target.fileMode == FileMode.REGULAR_FILE || target.fileMode == FileMode.EXECUTABLE_FILE;
    }

    private static List<Element> wrapStrings(@NotNull List<String> data) {
        List<Element> elements = new ArrayList<>();
        for (String s : data) {
            // Each line is encoded as UTF-8 and hashed with Hash64 from 0L and those bytes, so
            // equal text gives equal hashes.
            byte[] raw = s.getBytes(StandardCharsets.UTF_8);
            elements.add(new Element(raw, new Hash64(0L, raw)));
        }
        return elements;
    }

    private static void applyChanges(List<LineBlock> diff, List<Element> oldElements, List<Element> newElements,
                                     Snapshot previousSnapshot, Snapshot snapshot, @Nullable Charset charset) {
        // Between blocks, oldPos and newPos advance together because lines outside blocks pair
        // one-to-one; this needs blocks in increasing order.
        int oldPos = 0;
        int newPos = 0;
        List<LineBlock> deletions = new ArrayList<>();

        for (LineBlock b : diff) {
            // Unchanged lines before the block.
            while (oldPos < b.oldStart()) {
                applyUnchangedLine(newElements.get(newPos), oldElements.get(oldPos), snapshot, previousSnapshot, charset, oldPos);
                ++oldPos;
                ++newPos;
            }

            int[][] map = buildRanges(b.newStart(), b.newEnd(), b.oldStart(), b.oldEnd());
            for (int i = b.newStart(); i <= b.newEnd(); i++) {
                // Replace with the new line.
                Element e = newElements.get(i);
                HistoryLine nl = snapshot.createLine(e.bytes(), e.hash(), null, charset);
                nl.attach(snapshot.getOwner(), snapshot);
                // A new line counts as changed only when its block replaces the same number of old
                // lines.
                nl.setChanged(b.oldCount() == b.newCount());
                int[] match = map[i - b.newStart()];
                int ms = match[0];
                int me = match[1];
                HistoryLine firstMatch = null;
                HistoryLine lastMatch = null;
                Snapshot ps = null;
                int last = previousSnapshot.size();
                // Matched indexes must lie inside the previous snapshot, unless it has no lines;
                // then the new line gets no neighbors or matches.
                Preconditions.check(ms < last && me < last || last == 0);
                if (last > 0) {
                    firstMatch = Preconditions.checkNotNull(previousSnapshot.lineAt(ms));
                    lastMatch = Preconditions.checkNotNull(previousSnapshot.lineAt(me));
                    ps = previousSnapshot;
                    nl.setNeighbors(firstMatch, lastMatch, previousSnapshot);
                }
                // The last argument flags a pure insertion, a block with no old lines.
                nl.setLinks(nl, snapshot, firstMatch, lastMatch, ps, b.oldCount() == 0);
            }

            Preconditions.check(b.newCount() == map.length);
            // Blocks with no new lines are pure deletions, handled once all new lines exist.
            if (b.newCount() == 0) {
                deletions.add(b);
            }

            // Move past the end of the block.
            oldPos = b.oldEnd() + 1;
            newPos = b.newEnd() + 1;
        }

        while (oldPos < oldElements.size()) {
            applyUnchangedLine(newElements.get(newPos), oldElements.get(oldPos), snapshot, previousSnapshot, charset, oldPos);
            ++oldPos;
            ++newPos;
        }

        // Skipped when the new snapshot has no lines, since there is no line to hang deleted lines
        // on.
        if (snapshot.size() > 0) {
            // Carry over the lines deleted before.
            for (LineBlock b : deletions) {
                int begin = b.newStart();
                if (begin >= snapshot.size())
                    begin = b.newEnd();
                Preconditions.check(begin >= 0 && begin <= snapshot.size());
                HistoryLine topLine = snapshot.lineAt(begin);
                for (int younger = b.oldStart(); younger <= b.oldEnd(); younger++) {
                    HistoryLine line = previousSnapshot.lineAt(younger);
                    line.setSnapshot(snapshot);
                    topLine.addChild(line);
                }
            }
        }

        Preconditions.check(newElements.size() == snapshot.size());

        // The diff is kept as the source only when both snapshots are regular non-binary files and
        // the previous one is the new one's direct next snapshot.
        if (snapshot.isRegularFile() && !snapshot.isBinary() &&
                previousSnapshot.isRegularFile() && !previousSnapshot.isBinary() &&
                previousSnapshot == snapshot.nextSnapshot(true)) {
            snapshot.setSource(diff);
        }
    }

    private static void applyUnchangedLine(Element newEl, Element oldEl, Snapshot newSnapshot,
                                           Snapshot oldSnapshot, @Nullable Charset charset, int oldPos) {
        // The diff paired these lines by hash alone, so the bytes are compared; equal bytes put
        // the old HistoryLine object itself into the new snapshot.
        HistoryLine oldLine = oldSnapshot.lineAt(oldPos);
        if (Arrays.equals(newEl.bytes(), oldEl.bytes())) {
            newSnapshot.addLine(oldLine);
        } else {
            // Differing bytes give a new changed line that keeps the old line's origin and matches
            // and has the old line as both neighbors.
            HistoryLine newLine = newSnapshot.createLine(newEl.bytes(), newEl.hash(), null, charset);
            newLine.attach(newSnapshot.getOwner(), newSnapshot);
            newLine.setChanged(true);
            newLine.setNeighbors(oldLine, oldLine, oldSnapshot);
            newLine.setLinks(oldLine.getOrigin(), oldLine.getOriginSnapshot(), oldLine.getFirstMatch(), oldLine.getLastMatch(), oldLine.getMatchSnapshot(), false);
        }
    }

}
