/*
 * computeMoves tokenizes both sides with one shared dictionary, turns each change block's line
 * ranges into token blocks, runs the two detectors in order and maps each match back to line
 * ranges. An identity map ties each token block to its change block so matches inside one change
 * block are dropped, and a match is kept only if its line ranges overlap no move kept before.
 * Cancellation crosses the detectors as unchecked exceptions and leaves as CancelCheckException.
 */
package norterex;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

// Moves of a comparison: whole moved blocks (MoveDetector), then moved parts of the rest (BlockMoveDetector),
// on the tokens of both sides' lines.
final class TokenMoveComputer implements MoveComputer {
  @NotNull
  @Override
  public List<Move> computeMoves(@NotNull Object taskKey, @NotNull ChangeSet changes, @NotNull CancelChecker cancel)
    throws CancelCheckException {
    final TokenDictionary dictionary = new TokenDictionary();
    final SideTokens left = tokenize(changes.left.lines, dictionary);
    final SideTokens right = tokenize(changes.right.lines, dictionary);
    // Keys on the block object itself, so two blocks with equal ranges stay distinct.
    final Map<DiffBlock, SequenceBlock> owners = new IdentityHashMap<>();
    final List<TokenBlock> firstBlocks = new ArrayList<>();
    final List<TokenBlock> secondBlocks = new ArrayList<>();
    for (SequenceBlock block : changes.getBlocks()) {
      addBlock(firstBlocks, owners, block, left, block.getLeftFrom(), block.getLeftTo());
      addBlock(secondBlocks, owners, block, right, block.getRightFrom(), block.getRightTo());
    }

    // Turns the checked CancelCheckException into the unchecked DiffCancelledException so it can
    // escape the detectors' monitor callback.
    final ProgressMonitor monitor = step -> {
      try {
        cancel.check(step);
      }
      catch (CancelCheckException ex) {
        throw new DiffCancelledException();
      }
    };
    // Starts with no matches; each detector's result feeds the next.
    MatchInput input = new MatchInput(firstBlocks, secondBlocks, List.of());
    try {
      input = new MoveDetector().detectMoves(input, monitor);
      input = new BlockMoveDetector().detectMoves(input, monitor);
    }
    catch (CancelledException ex) {
      // Cancellation inside the detectors becomes the checked exception again.
      throw new CancelCheckException();
    }

    final List<Move> moves = new ArrayList<>();
    for (BlockMatch match : input.getMatches()) {
      final DiffBlock first = match.getFirstBlock();
      final DiffBlock second = match.getSecondBlock();
      // A match with both halves from the same change block is not a move; when both owners are
      // null the match is kept.
      if (owners.get(first) == owners.get(second) && owners.get(first) != null) {
        continue;
      }
      // findBoundary maps a token index to its line; the end uses the last token, end - 1, and
      // adds 1 for an exclusive line end.
      final int leftFrom = left.findBoundary(first.getStart());
      final int leftTo = left.findBoundary(first.getEnd() - 1) + 1;
      final int rightFrom = right.findBoundary(second.getStart());
      final int rightTo = right.findBoundary(second.getEnd() - 1) + 1;
      // A match is dropped if its left or right line range overlaps any kept move, so earlier
      // matches win: kept left 3..6 and candidate 5..8 overlap since 3 < 8 and 5 < 6.
      if (moves.stream().noneMatch(m -> m.getLeftFrom() < leftTo && leftFrom < m.getLeftTo()
                                        || m.getRightFrom() < rightTo && rightFrom < m.getRightTo())) {
        // moves.size() gives each move its index in the list.
        moves.add(new Move(leftFrom, leftTo, rightFrom, rightTo, moves.size(),
                           detail(changes, leftFrom, leftTo, rightFrom, rightTo, cancel)));
      }
    }
    return moves;
  }

  private static void addBlock(List<TokenBlock> blocks, Map<DiffBlock, SequenceBlock> owners, SequenceBlock owner,
                               SideTokens tokens, int fromLine, int toLine) {
    // toLine is inclusive (boundaries[toLine + 1] is the end), so toLine < fromLine means the side
    // has no lines.
    if (toLine < fromLine) {
      return;
    }
    final TokenBlock block = new TokenBlock(tokens, tokens.boundaries[fromLine], tokens.boundaries[toLine + 1]);
    // Lines without tokens give an empty block, which is not added.
    if (block.length() > 0) {
      blocks.add(block);
      owners.put(block, owner);
    }
  }

  @NotNull
  private static MoveDetail detail(@NotNull ChangeSet changes, int leftFrom, int leftTo, int rightFrom, int rightTo,
                                   @NotNull CancelChecker cancel) throws CancelCheckException {
    final List[] leftMarkers = new List[leftTo - leftFrom];
    final List[] rightMarkers = new List[rightTo - rightFrom];
    // Only the first min(left, right) line pairs are compared, by offset; 3 left and 5 right lines
    // fill rightMarkers[0..2] and leave the rest null.
    for (int i = 0; i < Math.min(leftMarkers.length, rightMarkers.length); i++) {
      final List<int[]>[] markers = Differ.wordChanges(changes.left.lines.get(leftFrom + i),
                                                       changes.right.lines.get(rightFrom + i), WhitespaceMode.None, cancel);
      leftMarkers[i] = markers[0];
      rightMarkers[i] = markers[1];
    }
    return new MoveDetail(leftMarkers, rightMarkers);
  }

  @NotNull
  private static SideTokens tokenize(@NotNull TextLines lines, @NotNull TokenDictionary dictionary) {
    final IntList starts = new IntList(256);
    final IntList ends = new IntList(256);
    final IntList blanks = new IntList(16);
    int offset = 0;
    int count = 0;
    for (String line : lines.asList()) {
      for (int[] token : Differ.tokens(line)) {
        // The index of each token that starts with whitespace is recorded in blanks.
        if (Character.isWhitespace(line.charAt(token[0]))) {
          blanks.add(count);
        }
        starts.add(offset + token[0]);
        // Offsets are into the concatenated lines and ends are inclusive: after a 10-char line,
        // token [2,5) gives start 12 and end 14.
        ends.add(offset + token[1] - 1);
        count++;
      }
      // Lines are concatenated without separators, matching the String.join("", ...) below.
      offset += line.length();
    }
    final SideTokens tokens = SideTokens.create(new LineDocument(lines),
      new Pair(new TokenList(String.join("", lines.asList()), starts.toArray(), ends.toArray()), blanks.toArray()));
    tokens.setDictionary(dictionary);
    return tokens;
  }
}
