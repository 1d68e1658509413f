/*
 * Tests the detection of moved blocks between two texts. The moves helper runs Differ over two
 * TextLines in line mode with no cancellation and hands the resulting ChangeSet to
 * TokenMoveComputer; one test instead goes through WorkingTreeChangesModel on a real git working
 * tree. The cases pin down the size-dependent similarity threshold, that a block is matched only
 * once even when it is copied twice, and that a moved part needs enough tokens. lines appends a
 * newline to each text, and words builds count space-separated tokens such as "w0 w1 w2".
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class MoveDetectionTest {
  private static void git(Path repo, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t", "-C", repo.toString()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, process.waitFor(), out);
  }

  private static TextLines lines(String... texts) {
    List<String> list = new ArrayList<>();
    for (String t : texts) {
      list.add(t + "\n");
    }
    return TextLines.of(list);
  }

  private static List<Move> moves(TextLines left, TextLines right) throws Exception {
    ChangeSet changes = Differ.compute(left, right, WhitespaceMode.None, DiffModes.LINES, Comparison.DEFAULT, false, CancelChecker.NONE);
    return new TokenMoveComputer().computeMoves("key", changes, CancelChecker.NONE);
  }

  private static String words(String prefix, int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append(prefix).append(i).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  void changesViewShowsMovedBlock(@TempDir Path repo) throws Exception {
    git(repo, "init", "-q");
    String alpha = "int alpha(int value) {\n  return value * 2 + offset;\n}\n";
    String beta = "void beta() {\n  call(one, two, three);\n}\n";
    Files.writeString(repo.resolve("f.c"), alpha + "\n" + beta);
    git(repo, "add", "f.c");
    git(repo, "commit", "-q", "-m", "one");
    // Swaps the two functions in the working tree without committing, so the model compares HEAD
    // against the file on disk.
    Files.writeString(repo.resolve("f.c"), beta + "\n" + alpha);

    DiffTools tools = new DiffTools();
    WorkingTreeChangesModel model = new WorkingTreeChangesModel(tools.moveComputer, tools.comparison, ThreadChecker.NONE);
    assertTrue(model.load(repo, "f.c", false, CancelToken.NONE));
    List<Move> moves = model.getCurrentContents().moves;
    assertEquals(1, moves.size());
    assertEquals(0, moves.get(0).getLeftFrom());
    assertTrue(moves.get(0).getRightFrom() <= 4 && moves.get(0).getRightTo() >= 6);
  }

  @Test
  void similarityThresholdDependsOnBlockSize() throws Exception {
    // The threshold falls as blocks grow: 0.95 at 4 tokens, 0.75 at 16 and 0.6 at 1000.
    assertEquals(0.95, MoveDetector.createScorer().thresholdFor(4));
    assertEquals(0.75, MoveDetector.createScorer().thresholdFor(16));
    assertEquals(0.6, MoveDetector.createScorer().thresholdFor(1000));
    // 4 tokens, one changed: 75% similar, below the 95% small blocks need
    assertEquals(List.of(), moves(lines("a b c d", "keep1", "keep2"), lines("keep1", "keep2", "a b c e")));
    // 40 tokens, one changed: far above 60%
    String big = words("w", 40);
    // Replacing "w7 " leaves 39 of the 40 tokens equal, which is 97.5% similar.
    String edited = big.replace("w7 ", "changed ");
    List<Move> moves = moves(lines(big, "keep1", "keep2"), lines("keep1", "keep2", edited));
    assertEquals(1, moves.size());
    // the moved line shows the changed word
    int[] marker = (int[])moves.get(0).getDetail().getRightMarkers()[0].get(0);
    assertEquals("changed", edited.substring(marker[0], marker[1]));
  }

  @Test
  void eachBlockIsMatchedOnce() throws Exception {
    String block = words("x", 10);
    // The block appears once on the left and twice on the right, but only one move is reported.
    List<Move> moves = moves(lines(block, "keep1", "keep2", "keep3"), lines("keep1", block, "keep2", "keep3", block));
    assertEquals(1, moves.size());
  }

  @Test
  void movedPartsNeedEnoughTokens() throws Exception {
    String part = "moved(alpha, beta, gamma, delta, epsilon, zeta);";
    TextLines left = lines(part, words("oldjunk", 30), "keep1", "keep2");
    TextLines right = lines("keep1", "keep2", words("newjunk", 30), part, words("morejunk", 30));
    List<Move> moves = moves(left, right);
    assertEquals(1, moves.size());
    assertEquals(0, moves.get(0).getLeftFrom());
    assertEquals(1, moves.get(0).getLeftTo());
    assertEquals(3, moves.get(0).getRightFrom());
    assertEquals(4, moves.get(0).getRightTo());

    // The same layout with a short call yields no move, so too few tokens prevent a match even for
    // an identical line.
    String small = "f(a, b);";
    assertEquals(List.of(), moves(lines(small, words("oldjunk", 30), "keep1", "keep2"),
                                  lines("keep1", "keep2", words("newjunk", 30), small, words("morejunk", 30))));
  }
}
