/*
 * Finds moved code by repeatedly pairing token blocks from the two sides of a comparison.
 * detectMoves asks findBestMove for the strongest candidate over the remaining pairs, records it,
 * and uses replaceBlock to cut the matched parts out of both lists, so later rounds see only what
 * is left. A candidate starts from a RegionMatcher region, is widened to SplitSearcher start and
 * end points, scored against matchSettings and trimmed at its edges. One SearchBudget is shared by
 * all rounds and split searches, so a large input stops early and keeps the moves found so far.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BlockMoveDetector implements MoveDetection {
    static final IntProperty tokenCountProp = new MinTokenCountOption();
    static final IntProperty tokenWeightProp = new MinTokenWeightOption();

    private final MatchSettings matchSettings;
    private final SimilarityScorer scorer;

    BlockMoveDetector() {
        // Both limits are read once here, so a changed option only affects detectors created
        // afterwards.
        matchSettings = new MatchSettings(tokenCountProp.getValue(), tokenWeightProp.getValue());
        scorer = MoveDetector.createScorer();
    }

    @Override
    @NotNull
    public MatchInput detectMoves(@NotNull MatchInput input, @NotNull ProgressMonitor monitor) throws CancelledException {
        List<TokenBlock> a = new ArrayList<>(input.getFirstBlocks());
        List<TokenBlock> b = new ArrayList<>(input.getSecondBlocks());
        List<MoveRecord> records = new ArrayList<>();
        RegionMatcher regionMatcher = new RegionMatcher();
        SplitSearcher splitSearcher = new SplitSearcher();
        SearchContext checker = createChecker(monitor);
        SearchBudget budget = new SearchBudget();

        // The loop ends when either side has no blocks left, the budget is spent, or no pair
        // yields a candidate.
        while (!a.isEmpty() && !b.isEmpty() && !budget.isExhausted()) {
            MoveCandidate candidate = findBestMove(a, b, regionMatcher, splitSearcher, checker, budget, monitor);
            if (candidate == null) break;

            records.add(candidate.match);
            // candidate.first was taken from this list in this round, so replaceBlock can find it
            // and swap in its unmatched pieces.
            replaceBlock(a, candidate.first, candidate.match.left());
            replaceBlock(b, candidate.second, candidate.match.right());
        }

        return input.withMoves(records, a, b);
    }

    @Nullable
    private MoveCandidate findBestMove(@NotNull List a, @NotNull List b, @NotNull RegionMatcher regionMatcher, @NotNull SplitSearcher splitSearcher, @NotNull SearchContext checker, @NotNull SearchBudget budget, @NotNull ProgressMonitor monitor) throws CancelledException {
        MoveCandidate best = null;

        for (TokenBlock first : (List<TokenBlock>) a) {
            monitor.checkCancelled(0);

            for (TokenBlock second : (List<TokenBlock>) b) {
                monitor.checkCancelled(0);
                // pairWeight multiplies the lengths plus one: lengths 999 and 999 give 1,000,000
                // and are searched, while 1000 and 999 give 1,001,000 and are skipped without
                // charging the budget.
                long windowWeight = pairWeight(first.length(), second.length());
                // pairs with a too large search space are skipped
                if (windowWeight <= 1000000L) {
                    // If the budget cannot cover this pair, the round ends with the best candidate
                    // found so far instead of null.
                    if (!budget.tryConsume(windowWeight)) {
                        return best;
                    }

                    SequencePairDiff pair = new SequencePairDiff(first, second);

                    MatchRegion region;
                    try {
                        region = regionMatcher.findRegion(pair, checker);
                    } catch (SearchAbortedException e) {
                        monitor.checkCancelled(0);
                        return best;
                    }

                    if (region != null && isLargeEnough(region)) {
                        MoveCandidate candidate = matchRegion(first, second, pair, region, splitSearcher, checker, budget, monitor);
                        // isBetter prefers the higher region score and compares weights only on
                        // ties.
                        if (candidate != null && isBetter(candidate, best)) {
                            best = candidate;
                        }

                        // matchRegion's split searches also charge the budget, so it is checked
                        // again here.
                        if (budget.isExhausted()) {
                            return best;
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Tries every combination of start and end points that still covers the region and keeps the
     * heaviest match; returns null when none survives computeMatch and trimMatch.
     */
    @Nullable
    private MoveCandidate matchRegion(@NotNull TokenBlock first, @NotNull TokenBlock second, @NotNull SequencePairDiff pair, @NotNull MatchRegion region, @NotNull SplitSearcher splitSearcher, @NotNull SearchContext checker, @NotNull SearchBudget budget, @NotNull ProgressMonitor monitor) throws CancelledException {
        GridPoint startPoint = new GridPoint(region.leftRange().start(), region.rightRange().start());
        GridPoint endPoint = new GridPoint(region.leftRange().end(), region.rightRange().end());
        Set<GridPoint> startPoints = collectStartPoints(first, second, pair, startPoint, splitSearcher, checker, budget, monitor);
        Set<GridPoint> endPoints = collectEndPoints(first, second, pair, endPoint, splitSearcher, checker, budget, monitor);
        // The LinkedHashSet drops range pairs built twice from different points and keeps build
        // order, which settles ties because hasLargerSize replaces the best only on a strictly
        // larger weight.
        Set<RangePair> rangePairs = new LinkedHashSet<>();

        for (GridPoint start : startPoints) {
            for (GridPoint end : endPoints) {
                if (start.x() <= region.leftRange().start() && start.y() <= region.rightRange().start() && end.x() >= region.leftRange().end() && end.y() >= region.rightRange().end()) {
                    rangePairs.add(new RangePair(new Range(start.x(), end.x()), new Range(start.y(), end.y())));
                }
            }
        }

        MoveCandidate best = null;

        for (RangePair rangePair : rangePairs) {
            TokenBlock leftPart = first.subBlockFrom(rangePair.left.start(), rangePair.left.end());
            TokenBlock rightPart = second.subBlockFrom(rangePair.right.start(), rangePair.right.end());
            ResolvedMatch resolved = computeMatch(leftPart, rightPart, monitor);
            if (resolved == null) continue;

            resolved = trimMatch(region, monitor, rangePair, resolved);
            if (resolved == null) continue;

            // The candidate keeps the original blocks for replaceBlock and the region score for
            // isBetter; the record holds the trimmed sub-blocks and their similarity.
            MoveCandidate candidate = new MoveCandidate(new MoveRecord(resolved.left(), resolved.right(), resolved.alignment().getSimilarity()), first, second, region.score());
            if (hasLargerSize(candidate, best)) {
                best = candidate;
            }
        }

        return best;
    }

    // Drops a boundary token beyond the matched region if it does not match on its own.
    @Nullable
    private ResolvedMatch trimMatch(
        @NotNull MatchRegion region,
        @NotNull ProgressMonitor monitor,
        @NotNull RangePair rangePair,
        @NotNull ResolvedMatch match
    ) throws CancelledException {
        // The match's own threshold is reused so a single boundary token is judged by the same
        // cut-off as the whole match.
        double threshold = match.alignment.getThreshold();
        TokenBlock left = match.left;
        TokenBlock right = match.right;
        // Thanks to the short-circuit, the start token is scored only when the range reaches past
        // the region's start.
        if (!extendsLeft(rangePair, region) || matchesAtBoundary(left, right, true, threshold, monitor)) {
            if (extendsRight(rangePair, region) && !matchesAtBoundary(left, right, false, threshold, monitor)) {
                // Trimming needs at least two tokens on each side, e.g. [10,12) becomes [10,11);
                // with one token the match is rejected.
                if (left.start < left.end - 1 && right.start < right.end - 1) {
                    left = left.subBlock(left.start, left.end - 1);
                    right = right.subBlock(right.start, right.end - 1);
                } else {
                    return null;
                }
            }

            // An untouched pair returns the original match; a trimmed pair is scored again and can
            // now fail.
            return left == match.left && right == match.right ? match : computeMatch(left, right, monitor);
        } else if (left.start + 1 < left.end && right.start + 1 < right.end) {
            left = left.subBlock(left.start + 1, left.end);
            right = right.subBlock(right.start + 1, right.end);
            if (extendsRight(rangePair, region) && !matchesAtBoundary(left, right, false, threshold, monitor)) {
                if (left.start < left.end - 1 && right.start < right.end - 1) {
                    left = left.subBlock(left.start, left.end - 1);
                    right = right.subBlock(right.start, right.end - 1);
                } else {
                    return null;
                }
            }

            return left == match.left && right == match.right ? match : computeMatch(left, right, monitor);
        } else {
            return null;
        }
    }

    /**
     * Null when either side misses the token count or weight limits, or the scorer's result is
     * invalid.
     */
    @Nullable
    private ResolvedMatch computeMatch(@NotNull TokenBlock a, @NotNull TokenBlock b, @NotNull ProgressMonitor monitor) throws CancelledException {
        if (!isCompatible(a, b)) {
            return null;
        } else {
            AlignResult result = scorer.compare(a, b, monitor);
            return !result.isValid() ? null : new ResolvedMatch(a, b, result);
        }
    }

    private boolean matchesAtBoundary(@NotNull TokenBlock a, @NotNull TokenBlock b, boolean atStart, double threshold, @NotNull ProgressMonitor monitor) throws CancelledException {
        TokenBlock left = atStart ? a.subBlock(a.start, a.start + 1) : a.subBlock(a.end - 1, a.end);
        TokenBlock right = atStart ? b.subBlock(b.start, b.start + 1) : b.subBlock(b.end - 1, b.end);
        return scorer.compareWithThreshold(left, right, threshold, monitor).isValid();
    }

    private boolean isCompatible(@NotNull TokenBlock a, @NotNull TokenBlock b) {
        return a.measure().meets(matchSettings) && b.measure().meets(matchSettings);
    }

    private static boolean extendsLeft(@NotNull RangePair range, @NotNull MatchRegion region) {
        return range.left.start() < region.leftRange().start() || range.right.start() < region.rightRange().start();
    }

    private static boolean extendsRight(@NotNull RangePair range, @NotNull MatchRegion region) {
        return range.left.end() > region.leftRange().end() || range.right.end() > region.rightRange().end();
    }

    /**
     * An anchor inside both blocks is the only start point. Otherwise two forward searches run,
     * one accepting only points on column leftLimit with y inside b, the other only points on row
     * rightLimit with x inside a, giving zero to two points.
     */
    @NotNull
    private static Set collectStartPoints(@NotNull TokenBlock a, @NotNull TokenBlock b, @NotNull SequencePairDiff pair, @NotNull GridPoint anchor, @NotNull SplitSearcher splitSearcher, @NotNull SearchContext checker, @NotNull SearchBudget budget, @NotNull ProgressMonitor monitor) throws CancelledException {
        Set<GridPoint> points = new LinkedHashSet();
        if (a.containsIndex(anchor.x()) && b.containsIndex(anchor.y())) {
            points.add(anchor);
            return points;
        } else {
            int leftLimit = a.indexBefore(anchor.x());
            addStartSplit(points, pair, anchor, new GridPoint(leftLimit, 0), (x, y) -> x == leftLimit && b.containsIndex(y), splitSearcher, checker, budget, monitor);
            int rightLimit = b.indexBefore(anchor.y());
            addStartSplit(points, pair, anchor, new GridPoint(0, rightLimit), (x, y) -> a.containsIndex(x) && y == rightLimit, splitSearcher, checker, budget, monitor);
            return points;
        }
    }

    /**
     * Mirrors collectStartPoints for the region end, with limits from indexAfter and the pair's
     * far edges.
     */
    @NotNull
    private static Set collectEndPoints(@NotNull TokenBlock a, @NotNull TokenBlock b, @NotNull SequencePairDiff pair, @NotNull GridPoint anchor, @NotNull SplitSearcher splitSearcher, @NotNull SearchContext checker, @NotNull SearchBudget budget, @NotNull ProgressMonitor monitor) throws CancelledException {
        Set<GridPoint> points = new LinkedHashSet();
        if (a.containsIndex(anchor.x()) && b.containsIndex(anchor.y())) {
            points.add(anchor);
            return points;
        } else {
            int leftLimit = a.indexAfter(anchor.x());
            addEndSplit(points, pair, anchor, new GridPoint(leftLimit, pair.lengthB()), (x, y) -> x == leftLimit && b.containsIndex(y), splitSearcher, checker, budget, monitor);
            int rightLimit = b.indexAfter(anchor.y());
            addEndSplit(points, pair, anchor, new GridPoint(pair.lengthA(), rightLimit), (x, y) -> a.containsIndex(x) && y == rightLimit, splitSearcher, checker, budget, monitor);
            return points;
        }
    }

    /**
     * Charges the gap between limit and anchor, e.g. 3 by 4 costs 4*5=20; a refused charge or an
     * aborted, uncancelled search adds no point.
     */
    private static void addStartSplit(@NotNull Set points, @NotNull SequencePairDiff pair, @NotNull GridPoint anchor, @NotNull GridPoint limit, @NotNull PointFilter filter, @NotNull SplitSearcher splitSearcher, @NotNull SearchContext checker, @NotNull SearchBudget budget, @NotNull ProgressMonitor monitor) throws CancelledException {
        if (budget.tryConsume(pairWeight(anchor.x() - limit.x(), anchor.y() - limit.y()))) {
            try {
                SplitPoint point = splitSearcher.searchForward(pair, anchor, limit, filter, checker);
                if (point != null) {
                    points.add(new GridPoint(point.x(), point.y()));
                }
            } catch (SearchAbortedException e) {
                monitor.checkCancelled(0);
            }

        }
    }

    private static void addEndSplit(@NotNull Set points, @NotNull SequencePairDiff pair, @NotNull GridPoint anchor, @NotNull GridPoint limit, @NotNull PointFilter filter, @NotNull SplitSearcher splitSearcher, @NotNull SearchContext checker, @NotNull SearchBudget budget, @NotNull ProgressMonitor monitor) throws CancelledException {
        if (budget.tryConsume(pairWeight(limit.x() - anchor.x(), limit.y() - anchor.y()))) {
            try {
                SplitPoint point = splitSearcher.searchBackward(pair, anchor, limit, filter, checker);
                if (point != null) {
                    points.add(new GridPoint(point.x(), point.y()));
                }
            } catch (SearchAbortedException e) {
                monitor.checkCancelled(0);
            }

        }
    }

    /**
     * Ranges of 5 and 8 tokens fail on length; 6 and 9 with score 17 fail on score; score 18
     * passes.
     */
    private static boolean isLargeEnough(@NotNull MatchRegion region) {
        int minSide = Math.min(region.leftRange().end() - region.leftRange().start(), region.rightRange().end() - region.rightRange().start());
        if (minSide < 6) {
            return false;
        } else {
            return region.score() >= 18;
        }
    }

    private static boolean isBetter(@NotNull MoveCandidate candidate, @Nullable MoveCandidate best) {
        if (best == null) {
            return true;
        } else {
            return candidate.regionScore != best.regionScore ? candidate.regionScore > best.regionScore : hasLargerSize(candidate, best);
        }
    }

    private static boolean hasLargerSize(@NotNull MoveCandidate candidate, @Nullable MoveCandidate best) {
        if (best == null) {
            return true;
        } else {
            return candidate.weight() > best.weight();
        }
    }

    /**
     * Adding one keeps empty sides from costing zero, and the long multiply avoids int overflow
     * for large blocks.
     */
    private static long pairWeight(int a, int b) {
        return (a + 1L) * (b + 1);
    }

    /**
     * Puts the unmatched prefix and suffix at the block's old position, in order: block [0,100)
     * with removed [20,50) becomes [0,20), [50,100); a fully removed block leaves nothing. indexOf
     * uses equals, and a missing block throws.
     */
    private static void replaceBlock(@NotNull List target, @NotNull TokenBlock block, @NotNull TokenBlock removed) {
        int index = target.indexOf(block);
        if (index < 0) {
            throw new IllegalStateException("Missing parent block");
        } else {
            target.remove(index);
            int insertAt = index;
            if (block.start < removed.start) {
                target.add(insertAt++, block.subBlock(block.start, removed.start));
            }

            if (removed.end < block.end) {
                target.add(insertAt, block.subBlock(removed.end, block.end));
            }

        }
    }

    @NotNull
    private static SearchContext createChecker(@NotNull ProgressMonitor monitor) {
        return new ContextChecker(monitor);
    }

}
